// Stand-in for the school's HTTP backend (and the outside services): helpers over the in-memory
// tables, date conversions, the seed's pictures, and the row shapes the app's models parse.
package ir.cyleto.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.roundToInt

internal fun JsonObject.s(k: String): String {
    val e = get(k)
    return if (e == null || e.isJsonNull) "" else if (e.isJsonPrimitive) e.asString else e.toString()
}

internal fun JsonObject.i(k: String): Int = s(k).trim().toDoubleOrNull()?.toInt() ?: 0
internal fun JsonObject.d(k: String): Double = s(k).trim().toDoubleOrNull() ?: 0.0

internal fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(el(it)) } }
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>) = JsonObject().also { o -> p.forEach { (k, v) -> o.add(k, el(v)) } }

/** A copy holding only [keys] (a missing key becomes ""). */
internal fun JsonObject.pick(vararg keys: String) = JsonObject().also { o -> keys.forEach { o.add(it, get(it) ?: JsonPrimitive("")) } }

internal fun jarr(items: Iterable<Any?>) = el(items) as JsonArray

internal fun t(name: String) = StubServer.table(name)
internal fun nextId(name: String) = (t(name).maxOfOrNull { it.i("id") } ?: 0) + 1
internal fun byId(name: String, id: Int) = t(name).find { it.i("id") == id }

/** Adds a row to a table after filling the defaults of that table. */
internal fun insert(name: String, row: JsonObject): JsonObject = prepare(name, row).also { t(name).add(it) }

private val defaults = mapOf(
    "students" to obj("device" to "", "lastLogin" to "", "passportNumber" to "", "birthDate" to "", "birthLocation" to "",
        "address" to "", "phone" to "", "healthy" to "", "studentCode" to "", "father" to "", "schoolID" to 1, "classroomID" to 0),
    "teachers" to obj("device" to "", "phone" to "", "lastLogin" to "", "schoolID" to 1),
    "managers" to obj("device" to "", "lastLogin" to "", "level" to 0, "official" to "", "schoolID" to 1),
    "messages" to obj("fileType" to "text", "file" to "", "statuse" to 0, "sHide" to 0, "rHide" to 0, "hide" to 0,
        "title" to "", "device" to "", "pakage" to ""),
    "scoreLists" to obj("descripte" to "", "statuse" to 0),
    "finalExams" to obj("descripte" to "", "exTime" to "08:00:00"),
    "news" to obj("sumery" to "", "descripte" to "", "picCount" to 0),
)

internal fun prepare(table: String, row: JsonObject): JsonObject {
    defaults[table]?.entrySet()?.forEach { (k, v) -> if (!row.has(k) || row[k].isJsonNull) row.add(k, v.deepCopy()) }
    return row
}

// ---- dates ----
private val D = DateTimeFormatter.ofPattern("yyyy-MM-dd")
private val DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun today(): LocalDate = LocalDate.now()
internal fun now(): String = LocalDateTime.now().format(DT)

/** Persian weekday number 0..6 = Saturday..Friday. */
internal fun dayNum(d: LocalDate) = (d.dayOfWeek.value + 1) % 7

/** Seed text "@N" / "@N HH:mm:ss" becomes the date N days from today. */
internal fun resolveDates(e: JsonElement): JsonElement = when {
    e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, resolveDates(v)) } }
    e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(resolveDates(it)) } }
    e.isJsonPrimitive && e.asJsonPrimitive.isString && Regex("@[+-]?\\d+( .*)?").matches(e.asString) -> {
        val n = e.asString.drop(1).substringBefore(' ').toLong()
        JsonPrimitive(today().plusDays(n).format(D) + e.asString.substringAfter(' ', "").let { if (it.isEmpty()) "" else " $it" })
    }
    else -> e
}

private val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** java.util.Date.toString() text ("Sat Mar 21 10:15:30 GMT+03:30 2020") or yyyy-MM-dd[...] → yyyy-MM-dd; other text throws. */
internal fun toD(s: String): String {
    Regex("^\\w{3} (\\w{3}) (\\d{1,2}) \\d{2}:\\d{2}:\\d{2} .+ (\\d{4})$").find(s.trim())?.let { m ->
        val (mon, day, year) = m.destructured
        return LocalDate.of(year.toInt(), months.indexOf(mon) + 1, day.toInt()).format(D)
    }
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(s.trim())?.let { m ->
        val (y, mo, d) = m.destructured
        return LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).format(D)
    }
    throw IllegalArgumentException("unreadable date: $s")
}

/** yyyymmdd (as in the query "date") → LocalDate; other text throws. */
internal fun ymd(n: String): LocalDate = LocalDate.parse(n.trim(), DateTimeFormatter.BASIC_ISO_DATE)
internal fun fmt(d: LocalDate): String = d.format(D)

/** "8:0", "08:00" or "08:00:00" → "08:00:00". */
internal fun toTime(s: String): String {
    val p = s.trim().split(':').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
    return "%02d:%02d:%02d".format(p[0], p[1], p[2])
}

internal fun round2(x: Double) = (x * 100).roundToInt() / 100.0

internal fun decodeBase64(s: String): ByteArray = Base64.getMimeDecoder().decode(s.replace(Regex("\\s"), ""))

// ---- people ----
internal fun student(u: String) = t("students").find { it.s("userName") == u }
internal fun teacher(u: String) = t("teachers").find { it.s("teacherID") == u }
internal fun manager(u: String) = t("managers").find { it.s("userName") == u }
internal fun classStudents(cl: Int) = t("students").filter { it.i("classroomID") == cl }.sortedBy { it.s("lastName") }

/** The Chat shape of any person (student, teacher or manager). */
internal fun chat(u: String): JsonObject {
    val p = student(u) ?: teacher(u) ?: manager(u)
    val pakage = when {
        student(u) != null -> "ir.cyleto.samstudent"
        teacher(u) != null -> "ir.cyleto.samteacher"
        else -> "ir.cyleto.SAMmanager"
    }
    return obj("username" to u, "firstName" to (p?.s("firstName") ?: ""), "lastName" to (p?.s("lastName") ?: ""),
        "device" to (p?.s("device") ?: ""), "pakage" to pakage)
}

internal fun lastLogin(u: String): String = (student(u) ?: teacher(u) ?: manager(u))?.s("lastLogin") ?: ""

internal fun stShort(s: JsonObject) = s.pick("userName", "firstName", "lastName", "device", "father")

/** The full Students shape with the counts the app shows. */
internal fun stFull(s: JsonObject): JsonObject {
    val u = s.s("userName")
    return s.pick("userName", "firstName", "lastName", "device", "father", "passportNumber", "birthDate", "lastLogin",
        "birthLocation", "address", "phone", "healthy", "studentCode").also {
        it.addProperty("classroomID", s.i("classroomID"))
        it.addProperty("absents", t("absences").count { a -> a.s("studentID") == u })
        it.addProperty("hmresults", t("hmMisses").count { m -> m.s("studentID") == u })
        it.addProperty("avg", studentAvg(u, null, null))
    }
}

/** Rounded mean of the student's exam scores (in one class+lesson when given), else of final scores; 0 if none. */
internal fun studentAvg(u: String, cl: Int?, l: Int?): Int {
    val exams = t("exams").filter { (cl == null || it.i("classroomID") == cl) && (l == null || it.i("lessonID") == l) }.map { it.i("id") }.toSet()
    val scores = t("examResults").filter { it.s("studentID") == u && it.i("examID") in exams && it.d("score") >= 0 }.map { it.d("score") }
    if (scores.isNotEmpty()) return scores.average().roundToInt()
    val lists = t("scoreLists").filter { (cl == null || it.i("classID") == cl) && (l == null || it.i("lessonID") == l) }.map { it.i("id") }.toSet()
    val finals = t("finalScores").filter { it.s("studentID") == u && it.i("scoreListID") in lists }.map { it.d("score") }
    return if (finals.isEmpty()) 0 else finals.average().roundToInt()
}

/** A discipline row joined with its student's names. */
internal fun disciplineOut(d: JsonObject): JsonObject = d.deepCopy().also { o ->
    val s = student(d.s("studentID"))
    for (k in listOf("firstName", "lastName", "father")) o.addProperty(k, s?.s(k) ?: "")
}

/** ScoreList shape with counters computed from its final scores; the teacher is the list's stored teacher. */
internal fun scoreListOut(l: JsonObject): JsonObject {
    val scores = t("finalScores").filter { it.i("scoreListID") == l.i("id") }
    val sum = scores.sumOf { it.d("score") }
    return l.pick("id", "listName", "classID", "lessonID", "teacherID", "descripte", "statuse").also {
        it.addProperty("totalNum", t("students").count { s -> s.i("classroomID") == l.i("classID") })
        it.addProperty("registered", scores.size)
        it.addProperty("sumScores", sum)
        it.addProperty("avgScores", if (scores.isEmpty()) 0.0 else round2(sum / scores.size))
    }
}

internal fun finalExamOut(f: JsonObject) = f.pick("id", "name", "lessonName", "exDate", "exTime", "gradeID", "descripte")

// ---- seed pictures ----
/** A 1×1 PNG, used for every seed picture (Glide decodes it whatever the file name says). */
private val PIXEL = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
private const val PDF = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
    "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"

/** Pictures of every person and lesson, the seeded news pictures and the files the seeded messages name. */
internal fun seedFiles() {
    val f = StubServer.files
    for (u in t("students").map { it.s("userName") } + t("teachers").map { it.s("teacherID") } + t("managers").map { it.s("userName") })
        f["users/$u.jpg"] = PIXEL
    t("lessons").forEach { f["lessons/${it.i("id")}.jpg"] = PIXEL }
    t("news").forEach { n -> for (k in 1..n.i("picCount")) f["news/${n.i("schoolID")}/${n.s("id")}($k).jpg"] = PIXEL }
    t("messages").map { it.s("file") }.filter { it.isNotEmpty() }.forEach { f["channel/$it"] = if (it.endsWith(".pdf")) PDF.toByteArray() else PIXEL }
    t("onlineHMR").flatMap { it.s("files").split('-') }.filter { it.isNotEmpty() }.forEach { f["channel/$it"] = PIXEL }
}
