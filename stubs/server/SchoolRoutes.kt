// Stand-in for the school's HTTP backend: the manager routes under api05/scmanage/ (login, the Home
// bootstrap, classes, lessons, students, score lists, exams, report cards, disciplines, news,
// invoices). Each answers the JSON shape the app's request code parses (shared/ref/api.md §4).
package ir.cyleto.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.random.Random

// E01
internal fun login(r: Req): JsonObject {
    val u = r.q["u"] ?: ""
    val m = t("managers").find { u.isNotEmpty() && it.s("userName") == u && it.s("password") == (r.q["p"] ?: "") }
        ?: return obj("school" to JsonArray())
    m.addProperty("device", r.q["d"] ?: "")
    m.addProperty("lastLogin", now())
    val row = (t("school").find { it.i("schoolID") == m.i("schoolID") } ?: JsonObject()).deepCopy()
    for (k in listOf("firstName", "lastName", "official", "level", "device")) row.add(k, m[k])
    return obj("school" to listOf(row))
}

// E02: a new 5-digit password for a manager found by username or phone.
internal fun newPassRequest(r: Req): JsonObject {
    val key = r.q["r"] ?: ""
    val m = t("managers").find { key.isNotEmpty() && (it.s("userName") == key || it.s("phone") == key) }
        ?: return obj("user" to JsonArray())
    val pass = Random.nextInt(10000, 100000).toString()
    m.addProperty("password", pass)
    println("stub server: new password for ${m.s("userName")} is $pass")
    return obj("user" to listOf(m.pick("userName", "phone")), "pass" to pass)
}

// The change-password dialog: Profile.toParams() ({id, passWord, firstName, lastName, official, level, device}).
internal fun saveProfile(r: Req): JsonObject {
    val b = r.obj()
    val m = manager(b.s("id")) ?: return obj("result" to "not found")
    if (b.s("passWord").isNotEmpty()) m.addProperty("password", b.s("passWord"))
    for (k in listOf("firstName", "lastName", "official")) if (b.s(k).isNotEmpty()) m.addProperty(k, b.s(k))
    return obj("result" to "ok")
}

/** Distinct partners of [me] in direct messages: who sent to me, and whom I sent to (newest first). */
private fun partners(me: String): Pair<List<String>, List<String>> {
    val direct = t("messages").filter { it.s("receiver") != "0" }.sortedByDescending { it.s("sendDate") }
    return direct.filter { it.s("receiver") == me }.map { it.s("sender") }.distinct() to
        direct.filter { it.s("sender") == me }.map { it.s("receiver") }.distinct()
}

private fun channelOut(c: JsonObject) = c.pick("id", "chName", "pakage")

// E03: everything Home lists.
internal fun homeData(r: Req): JsonObject {
    val sc = r.i("sc_id")
    val me = r.q["id"] ?: ""
    val classes = t("classes").filter { it.i("schoolID") == sc }
    val ids = classes.map { it.i("id") }.toSet()
    val schedule = t("schedule").filter { it.i("classroomID") in ids }
    val inSchedule = { l: JsonObject -> schedule.any { it.i("classroomID") == l.i("classID") && it.i("lessonID") == l.i("lessonID") } }
    val (senders, receivers) = partners(me)
    return obj(
        "classes" to classes.map { c -> c.pick("id", "className", "gradeID").also { it.addProperty("stCount", classStudents(c.i("id")).size) } },
        "grades" to t("grades").map { it.pick("id", "gradeName") },
        "lessons" to t("lessons").map { it.pick("id", "lessonName", "gradeID") },
        "teachers" to t("teachers").filter { tc -> tc.i("schoolID") == sc || schedule.any { it.s("teacherID") == tc.s("teacherID") } }
            .map { it.pick("teacherID", "firstName", "lastName", "device", "phone") },
        "schedule" to schedule.map { it.pick("id", "classroomID", "lessonID", "teacherID", "dayNum", "timeNum") },
        "scoreLists" to t("scoreLists").filter(inSchedule).map { scoreListOut(it) },
        "finalExams" to t("finalExams").filter { it.i("schoolID") == sc }.sortedBy { it.s("exDate") }.map { finalExamOut(it) },
        "news" to t("news").filter { it.i("schoolID") == sc }.sortedByDescending { it.s("newsDate") }.map { it.pick("id", "newsDate", "title", "sumery") },
        "newmessages" to t("messages").count { it.s("receiver") == me && it.i("statuse") == 0 && it.i("rHide") == 0 },
        "senders" to senders.map { chat(it) },
        "receivers" to receivers.map { chat(it) },
        "channels" to t("channels").filter { it.i("schoolID") == sc }.map { channelOut(it) },
        "invoices" to t("invoices").filter { it.i("schoolID") == sc }.sortedByDescending { it.s("date") }
            .map { it.pick("code", "descripte", "date").also { o -> o.addProperty("price", it.s("price").toDoubleOrNull()?.toLong() ?: 0L) } },
    )
}

// E04: id 0 creates a class, otherwise renames it.
internal fun saveClass(r: Req): JsonObject {
    val b = r.obj()
    val c = byId("classes", b.i("id")) ?: insert("classes", obj("id" to nextId("classes"), "schoolID" to b.i("schoolID")))
    c.addProperty("className", b.s("className"))
    c.addProperty("gradeID", b.i("gradeID"))
    return obj("result" to "ok", "id" to c.i("id"))
}

// E05: exact teacher id first, then names or phone containing the text.
internal fun findTeachers(r: Req): JsonObject {
    val q = (r.q["id"] ?: "").trim()
    val all = t("teachers")
    val found = all.filter { it.s("teacherID") == q } + all.filter {
        it.s("teacherID") != q && listOf(it.s("firstName"), it.s("lastName"), it.s("firstName") + " " + it.s("lastName"), it.s("phone")).any { v -> v.contains(q) }
    }
    return obj("teachers" to found.map { it.pick("teacherID", "firstName", "lastName", "device", "phone") })
}

// E06: every schedule row of (class, lesson) and its open score lists go to the given teacher.
internal fun changeTeacher(r: Req): JsonObject {
    val b = r.obj()
    val tid = b.s("teacherID")
    if (teacher(tid) == null) return obj("result" to "unknown teacher")
    t("schedule").filter { it.i("classroomID") == b.i("classroomID") && it.i("lessonID") == b.i("lessonID") }.forEach { it.addProperty("teacherID", tid) }
    t("scoreLists").filter { it.i("classID") == b.i("classroomID") && it.i("lessonID") == b.i("lessonID") && it.i("statuse") < 2 }.forEach { it.addProperty("teacherID", tid) }
    return obj("result" to "ok")
}

/** A row of rollcalls/absences matches when each of its keys present equals the session's (a row without "date" recurs weekly). */
private fun matches(row: JsonObject, session: Map<String, String>) = session.all { (k, v) -> !row.has(k) || row.s(k) == v }

// E07: one lesson session of one class.
internal fun lessonSession(r: Req): JsonObject {
    val cl = r.i("cl_id")
    val l = r.i("l")
    val date = ymd(r.q["date"] ?: "")
    val session = mapOf("classroomID" to "$cl", "lessonID" to "$l", "timeNum" to "${r.i("t")}", "date" to fmt(date), "dayNum" to "${dayNum(date)}")
    val students = classStudents(cl)
    val ids = students.map { it.s("userName") }.toSet()
    val pair = { x: JsonObject -> x.i("classroomID") == cl && x.i("lessonID") == l }
    return obj(
        "students" to students.map { stFull(it) },
        "absents" to t("absences").filter { it.s("studentID") in ids && matches(it, session - "lessonID") }.map { it.s("studentID") }.distinct().map { obj("studentID" to it) },
        "hm" to t("homeworks").filter(pair),
        "exam" to t("exams").filter(pair),
        "descipline" to t("disciplines").filter(pair).map { disciplineOut(it) },
        "rollcall" to if (t("rollcalls").any { matches(it, session) }) 1 else 0,
    )
}

/** Students of the class of row [id] of [table] (E08/E09 rows must name students the lesson screen lists). */
private fun classOf(table: String, id: Int) = classStudents(byId(table, id)?.i("classroomID") ?: -1).map { it.s("userName") }.toSet()

// E08, E09
internal fun homeworkMisses(r: Req) = obj("t_hmr" to t("hmMisses").filter { it.i("homeworkID") == r.i("i") && it.s("studentID") in classOf("homeworks", r.i("i")) }
    .map { it.pick("id", "studentID", "descripte") })
internal fun examResults(r: Req) = obj("t_exr" to t("examResults").filter { it.i("examID") == r.i("i") && it.s("studentID") in classOf("exams", r.i("i")) }
    .map { it.pick("id", "studentID", "score", "descripte") })

// E10: one student's record in one class; "0" = 0-based rank, "1" = class average.
internal fun studentStatus(r: Req): JsonObject {
    val cl = r.i("cl_id")
    val st = r.q["st"] ?: ""
    val mates = classStudents(cl).map { it.s("userName") }
    val lessons = t("schedule").filter { it.i("classroomID") == cl }.distinctBy { it.i("lessonID") }.map { s ->
        val l = s.i("lessonID")
        val tc = teacher(s.s("teacherID"))
        val avgs = mates.associateWith { studentAvg(it, cl, l) }
        val mine = avgs[st] ?: studentAvg(st, cl, l)
        obj("lessonID" to l, "lessonName" to (byId("lessons", l)?.s("lessonName") ?: ""), "teacherID" to s.s("teacherID"),
            "tlName" to (tc?.s("lastName") ?: ""), "tfName" to (tc?.s("firstName") ?: ""), "0" to avgs.values.count { it > mine }, "avg" to mine)
    }
    val exams = t("exams").filter { it.i("classroomID") == cl }
    val examIds = exams.map { it.i("id") }.toSet()
    val exr = t("examResults").filter { it.s("studentID") == st && it.i("examID") in examIds }.map { res ->
        val all = t("examResults").filter { it.i("examID") == res.i("examID") && it.d("score") >= 0 }.map { it.d("score") }
        obj("examID" to res.i("examID"), "score" to res.d("score"), "resultDate" to res.s("resultDate"), "descripte" to res.s("descripte"),
            "0" to all.count { it > res.d("score") }, "1" to if (all.isEmpty()) 0.0 else round2(all.average()))
    }
    val hms = t("homeworks").filter { it.i("classroomID") == cl }
    val hmIds = hms.map { it.i("id") }.toSet()
    return obj(
        "lessons" to lessons,
        "exams" to exams,
        "exr" to exr,
        "hms" to hms,
        "hmr" to t("hmMisses").filter { it.s("studentID") == st && it.i("homeworkID") in hmIds }.map { it.pick("homeworkID", "descripte", "hmvDate") },
        "discipline" to t("disciplines").filter { it.s("studentID") == st }.map { d -> d.deepCopy().also { it.addProperty("teacherID", d.i("teacherID")) } },
    )
}

private val studentFields = listOf("firstName", "lastName", "father", "passportNumber", "birthLocation", "address", "phone", "healthy", "studentCode")

// E11: an object edits one student (maybe moving or renaming them); an array upserts many.
internal fun saveStudent(r: Req): Any {
    if (r.body?.isJsonArray == true) return jarr(r.items().map { b ->
        val s = student(b.s("userName")) ?: insert("students", obj("userName" to b.s("userName"), "schoolID" to (b.i("schoolID").takeIf { it > 0 } ?: 1)))
        studentFields.forEach { k -> if (b.has(k)) s.addProperty(k, b.s(k)) }
        if (b.has("birthDate")) s.addProperty("birthDate", toD(b.s("birthDate")))
        if (byId("classes", b.i("classroomID")) != null) s.addProperty("classroomID", b.i("classroomID"))
        obj("userName" to s.s("userName"))
    })
    val b = r.obj()
    val s = student(b.s("userName")) ?: return obj("result" to "not found")
    studentFields.forEach { k -> if (b.has(k)) s.addProperty(k, b.s(k)) }
    if (b.has("birthDate")) s.addProperty("birthDate", toD(b.s("birthDate")))
    if (b.s("classID") != "false" && byId("classes", b.i("classID")) != null) s.addProperty("classroomID", b.i("classID"))
    val nu = b.s("NuserName")
    if (nu.isNotEmpty() && nu != "false" && student(nu) == null) renameUser(b.s("userName"), nu)
    return obj("result" to "ok")
}

private fun renameUser(old: String, new: String) {
    for (rows in StubServer.data.values) for (row in rows) for (k in listOf("userName", "studentID", "sender", "receiver"))
        if (row.s(k) == old) row.addProperty(k, new)
    StubServer.files.remove("users/$old.jpg")?.let { StubServer.files["users/$new.jpg"] = it }
}

// E13: new score lists; an existing (class, lesson, name) is not added twice.
internal fun addScoreLists(r: Req) = jarr(r.items().map { b ->
    val l = t("scoreLists").find { it.i("classID") == b.i("classID") && it.i("lessonID") == b.i("lessonID") && it.s("listName") == b.s("listName") }
        ?: insert("scoreLists", obj("id" to nextId("scoreLists"), "listName" to b.s("listName"), "classID" to b.i("classID"), "lessonID" to b.i("lessonID"),
            "teacherID" to b.s("teacherID"), "schoolID" to b.i("schoolID"), "descripte" to "", "statuse" to 0))
    scoreListOut(l)
})

// E14
internal fun deleteScoreList(r: Req): JsonObject {
    t("scoreLists").removeIf { it.i("id") == r.i("i") }
    t("finalScores").removeIf { it.i("scoreListID") == r.i("i") }
    return obj("result" to "ok")
}

// E15: the class's students with their scores in the lesson, and the scores of list s.
internal fun scoreListScores(r: Req): JsonObject {
    val cl = r.i("cl_id")
    val lists = t("scoreLists").filter { it.i("classID") == cl && it.i("lessonID") == r.i("l") }.associateBy { it.i("id") }
    return obj(
        "students" to classStudents(cl).map { s ->
            val u = s.s("userName")
            stShort(s).also {
                it.addProperty("avg", studentAvg(u, cl, r.i("l")))
                it.add("Fscore", jarr(t("finalScores").filter { f -> f.s("studentID") == u && f.i("scoreListID") in lists }
                    .map { f -> obj("score" to f.d("score"), "listName" to lists[f.i("scoreListID")]!!.s("listName")) }))
            }
        },
        "finalScores" to t("finalScores").filter { it.i("scoreListID") == r.i("s") }.map { it.pick("id", "studentID", "score") },
    )
}

// E16: an exam timetable for a grade (new, or edited rows by id); answers with all the school's final exams.
// Rows marked "delete" go first, so a lesson deleted and added again in one edit is stored anew.
internal fun addFinalExams(r: Req): JsonArray {
    var school = 0
    for (b in r.items().sortedBy { it.s("descripte") != "delete" }) {
        school = b.i("schoolID")
        val old = if (b.i("id") > 0) byId("finalExams", b.i("id")) else null
        if (old != null) { // an edited timetable sends its stored rows back: update them, drop the ones marked "delete"
            if (b.s("descripte") == "delete") t("finalExams").remove(old)
            else { old.addProperty("exDate", toD(b.s("exDate"))); old.addProperty("exTime", toTime(b.s("exTime"))) }
        } else if (t("finalExams").none { it.i("schoolID") == school && it.i("gradeID") == b.i("gradeID") && it.s("name") == b.s("name") && it.s("lessonName") == b.s("lessonName") })
            insert("finalExams", obj("id" to nextId("finalExams"), "schoolID" to school, "name" to b.s("name"), "gradeID" to b.i("gradeID"),
                "lessonName" to b.s("lessonName"), "exDate" to toD(b.s("exDate")), "exTime" to toTime(b.s("exTime")), "descripte" to b.s("descripte")))
    }
    return jarr(t("finalExams").filter { school == 0 || it.i("schoolID") == school }.sortedBy { it.s("exDate") }.map { finalExamOut(it) })
}

/** Exam-term spinner positions (the app's wb_exams array) as score-list names. */
private val terms = listOf("میان ترم اول", "نوبت اول", "میان ترم دوم", "نوبت دوم")

// E17: score lists of one term in one grade, their classes' students and scores.
internal fun workbook(r: Req): JsonObject {
    val raw = r.q["l"] ?: ""
    val name = raw.trim().toIntOrNull()?.let { terms.getOrNull(it) } ?: raw.trim().trim('\'').trim()
    val classes = t("classes").filter { it.i("gradeID") == r.i("g") && (r.i("s") == 0 || it.i("schoolID") == r.i("s")) }.associateBy { it.i("id") }
    val lists = t("scoreLists").filter { it.i("classID") in classes && it.s("listName") == name }
    val students = t("students").filter { s -> lists.any { it.i("classID") == s.i("classroomID") } }
    val ids = students.map { it.s("userName") }.toSet()
    val byList = lists.associateBy { it.i("id") }
    return obj(
        "scorelist" to lists.map { scoreListOut(it) },
        "students" to students.map { s -> stShort(s).also { it.addProperty("classroomID", s.i("classroomID")); it.addProperty("className", classes[s.i("classroomID")]!!.s("className")) } },
        "finalScores" to t("finalScores").filter { it.i("scoreListID") in byList && it.s("studentID") in ids }.map { f ->
            val l = byList[f.i("scoreListID")]!!.i("lessonID")
            obj("studentID" to f.s("studentID"), "lessonID" to l, "lessonName" to (byId("lessons", l)?.s("lessonName") ?: ""), "score" to f.d("score"))
        },
    )
}

// E18: report cards made; the lists are closed.
internal fun closeScoreLists(r: Req): JsonArray {
    r.items().forEach { b -> byId("scoreLists", b.i("id"))?.addProperty("statuse", 2) }
    return JsonArray()
}

// E19: class "c" (or "cl_id") and lesson "l", 0 = any; newest first.
internal fun disciplines(r: Req): JsonObject {
    val c = if (r.q.containsKey("c")) r.i("c") else r.i("cl_id")
    val l = r.i("l")
    return obj("t_d" to t("disciplines").filter { (c == 0 || it.i("classroomID") == c) && (l == 0 || it.i("lessonID") == l) }
        .sortedWith(compareByDescending<JsonObject> { it.s("ddate") }.thenByDescending { it.i("id") }).map { disciplineOut(it) })
}

// E20
internal fun searchStudents(r: Req): JsonObject {
    val q = (r.q["q"] ?: "").trim()
    return obj("students" to t("students").filter { s ->
        s.i("schoolID") == r.i("i") && listOf(s.s("firstName"), s.s("lastName"), s.s("firstName") + " " + s.s("lastName"), s.s("userName"), s.s("studentCode")).any { it.contains(q) }
    }.take(50).map { stShort(it) })
}

// E21: records entered by the manager (id 0 = new).
internal fun saveDisciplines(r: Req) = jarr(r.items().map { b ->
    val row = byId("disciplines", b.i("id")).takeIf { b.i("id") > 0 } ?: insert("disciplines", obj("id" to nextId("disciplines")))
    row.addProperty("schoolID", b.i("schoolID"))
    row.addProperty("classroomID", b.i("classID"))
    row.addProperty("lessonID", b.i("lessonID"))
    row.addProperty("studentID", b.s("studentID"))
    row.addProperty("teacherID", b.s("teacherID"))
    row.addProperty("ddate", toD(b.s("ddate")))
    row.addProperty("isdiscipline", b.i("isdiscipline"))
    row.addProperty("subject", b.s("subject"))
    row.addProperty("descripte", b.s("descripte"))
    row.addProperty("point", b.i("point"))
    disciplineOut(row)
})

// E22, E23, E24
internal fun newsList(r: Req) = obj("news" to t("news").filter { it.i("schoolID") == r.i("sc_id") }.sortedByDescending { it.s("newsDate") }
    .map { it.pick("id", "newsDate", "title", "sumery") })

internal fun newsItem(r: Req) = obj("news" to t("news").filter { it.s("id") == (r.q["i"] ?: "") }
    .map { it.pick("id", "title", "sumery", "newsDate", "descripte", "picCount") })

internal fun saveNews(r: Req): JsonObject {
    val b = r.obj()
    val n = t("news").find { it.s("id") == b.s("id") }
        ?: insert("news", obj("id" to b.s("id"), "schoolID" to b.i("schoolID"), "aouther" to b.s("aouther"), "picCount" to 0))
    for (k in listOf("title", "sumery", "descripte")) n.addProperty(k, b.s(k))
    n.addProperty("newsDate", toD(b.s("newsDate")))
    n.addProperty("picCount", b.i("picCount"))
    return obj("result" to "ok", "id" to n.s("id"))
}

// E25: news pictures, item k (1-based) → news/<school>/<name>(k).jpg
internal fun newsImages(r: Req) = jarr(r.items().mapIndexed { k, b ->
    val file = "${b.s("name")}(${k + 1}).jpg"
    StubServer.files["news/${b.i("school")}/$file"] = decodeBase64(b.s("image"))
    obj("file" to file)
})

// E26, E27
internal fun saveInvoice(r: Req): JsonObject {
    val b = r.obj()
    if (t("invoices").none { it.s("code") == b.s("code") })
        insert("invoices", obj("code" to b.s("code"), "schoolID" to b.i("schoolID"), "studentID" to b.s("studentID"),
            "price" to (b.s("price").toDoubleOrNull()?.toLong() ?: 0L), "descripte" to b.s("descripte"), "date" to now(), "device" to b.s("device")))
    return obj("result" to "ok", "code" to b.s("code"))
}

internal fun invoicePayers(r: Req): JsonObject {
    val inv = t("invoices").find { it.s("code") == (r.q["c"] ?: "") } ?: return obj("debtors" to JsonArray(), "paids" to JsonArray())
    val targets = if (inv.s("studentID").isEmpty()) t("students").filter { it.i("schoolID") == inv.i("schoolID") } else listOfNotNull(student(inv.s("studentID")))
    val paid = t("payments").filter { it.s("invoiceCode") == inv.s("code") }.associateBy { it.s("studentID") }
    val name = { s: JsonObject -> obj("studentID" to s.s("userName"), "firstName" to s.s("firstName"), "lastName" to s.s("lastName")) }
    return obj(
        "debtors" to targets.filter { it.s("userName") !in paid }.map(name),
        "paids" to targets.filter { it.s("userName") in paid }.map { s -> name(s).also { it.addProperty("payDate", paid[s.s("userName")]!!.s("payDate")); it.addProperty("refID", paid[s.s("userName")]!!.s("refID")) } },
    )
}

// E33: a teacher's chats; channels are those with a member class the teacher teaches.
internal fun teacherChats(tid: String): JsonObject {
    val (senders, receivers) = partners(tid)
    val classes = t("schedule").filter { it.s("teacherID") == tid }.map { it.i("classroomID") }.toSet()
    return obj(
        "senders" to senders.map { chat(it) },
        "receivers" to receivers.map { chat(it) },
        "channels" to t("channels").filter { c -> c.getAsJsonArray("members")?.any { it.asInt in classes } == true }.map { channelOut(it) },
        "lastLogin" to lastLogin(tid),
    )
}

// E35 (Gson): students carry only the six keys the Students Gson fields accept.
internal fun onlineHmResults(m: Int, cl: Int) = obj(
    "hmr" to t("onlineHMR").filter { it.i("homeworkID") == m && it.i("classID") == cl },
    "students" to classStudents(cl).map { it.pick("userName", "firstName", "lastName", "father", "device", "lastLogin") },
)
