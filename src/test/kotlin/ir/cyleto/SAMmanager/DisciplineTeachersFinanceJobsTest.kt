/*
 * Exercises the discipline, teacher and finance screens under Robolectric against StubServer, on
 * the phone-sized screen set by the Config qualifier. Each test opens a screen through tool or
 * builds it directly, follows launched activities with followCtl, waits with idleUntil, and reads
 * rows through rows, row and texts. Server state lives in StubServer.data tables reached through
 * table. That lets a test change a record before a screen loads it, then check what the screen
 * posted. StubServer.errorPages and StubServer.delay change how the server answers, and the
 * error-page tests clear errorPages before going on. The shared disciplineList and selectedDisc
 * also pass state into New_Discipline_Activity when it is built directly.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ir.cyleto.SAMmanager.Adapter.Discipline_Adapter
import ir.cyleto.SAMmanager.models.Discipline
import ir.cyleto.SAMmanager.models.Factor
import ir.cyleto.SAMmanager.models.disciplineList
import ir.cyleto.SAMmanager.models.selectedDisc
import ir.cyleto.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import saman.zamani.persiandate.PersianDate
import java.util.Date

/** Jobs 31–37: discipline log and new records, teachers and their conversations, invoices. A phone-sized
 *  screen, so the student search list below the discipline form gets room. */
@Config(qualifiers = "w360dp-h760dp")
class DisciplineTeachersFinanceJobsTest : AppTest() {

    /** The texts of every row of [r], once it holds [n] rows. */
    private fun rows(r: RecyclerView, n: Int): List<List<String>> {
        // Waits until the adapter holds exactly n rows, then collects each row's texts in adapter
        // order.
        idleUntil("$n rows") { r.adapter?.itemCount == n }
        return (0 until n).map { texts(row(r, it)) }
    }

    /**
     * Throws a NullPointerException if the stub server has no table by that name.
     */
    private fun table(name: String) = StubServer.data[name]!!
    /**
     * Builds a date line as day, month name and year separated by two spaces, as in the expected
     * discipline-log row.
     */
    private fun day(pd: PersianDate) = "${pd.shDay}  ${pd.monthName()}  ${pd.shYear}"

    @Test
    fun job31_disciplineLog() {
        val a = tool(R.id.tt_disciplins, Disciplines_Activity::class.java).get()
        // The expected row count is taken from the disciplines table, so every stored record must
        // appear in the log.
        val list = rows(a.findViewById(R.id.p_Recycler), table("disciplines").size)
        // newest first: the manager's record 10 (a disciplinary -2), then 2, 4, 6, 8 ...
        val d = table("disciplines").first { it["id"].asInt == 10 }["ddate"].asString.split("-").map { it.toInt() }
        assertEquals(listOf("حسین جعفری", "(نام پدر مهدی)", "امتیاز : -2", day(PersianDate().initGrgDate(d[0], d[1], d[2])),
            "تأخیر در ورود : ورود با ۲۰ دقیقه تأخیر"), list[0])
        // Another row must pair a given subject and description with a positive point of 3.
        assertTrue(list.any { "کسب رتبه در مسابقات : رتبه اول مسابقات ریاضی منطقه" in it && "امتیاز : 3" in it })
    }

    @Test
    fun job32_recordEncouragementForTwoStudents() {
        // Record 10's subject is replaced before the log loads; the edit loop below expects this
        // new subject to survive an edit.
        table("disciplines").first { it["id"].asInt == 10 }.addProperty("subject", "تاخیر در ورود به کلاس")
        val log = tool(R.id.tt_disciplins, Disciplines_Activity::class.java).get()
        // The FAB is clicked only once the log has its adapter.
        idleUntil("log") { log.findViewById<RecyclerView>(R.id.p_Recycler).adapter != null }
        log.findViewById<View>(R.id.p_fab).performClick()
        val a = followCtl(log, New_Discipline_Activity::class.java).get()
        // Registering with no student selected stops at that check and writes the error into
        // ndl_error without posting.
        a.findViewById<View>(R.id.ndl_register).performClick()
        assertEquals("دانش آموزی انتخاب نشده است", text(a, R.id.ndl_error))
        // a search answered by an error page shows the error
        StubServer.errorPages += "api05/scmanage/st_search"
        a.findViewById<EditText>(R.id.ndl_search).setText("امیر")
        a.findViewById<View>(R.id.ndl_goSearch).performClick()
        // The screen toasts the JSONException text; errorPages is cleared right after so the next
        // searches get real answers.
        idleUntil("error page") { ShadowToast.getTextOfLatestToast()?.startsWith("org.json.JSONException") == true }
        StubServer.errorPages.clear()
        // Each search must return exactly one match, and tapping it appends that student to the
        // selection text, each name followed by " - ".
        for (q in listOf("امیر", "کیان")) {
            a.findViewById<View>(R.id.ndl_add).performClick()
            a.findViewById<EditText>(R.id.ndl_search).setText(q)
            a.findViewById<View>(R.id.ndl_goSearch).performClick()
            val r = a.findViewById<RecyclerView>(R.id.ndl_recycler)
            idleUntil("search $q") { r.adapter?.itemCount == 1 }
            row(r, 0).performClick()
        }
        assertEquals("امیر حسینی - کیان نوری - ", text(a, R.id.ndl_selectedStudents))
        a.findViewById<RadioButton>(R.id.ndl_noDiscipline).performClick()
        val spinner = a.findViewById<Spinner>(R.id.ndl_spinner)
        // After choosing ndl_noDiscipline the spinner holds four subjects, and position 1 is
        // chosen.
        assertEquals(4, spinner.count)
        spinner.setSelection(1)
        a.findViewById<EditText>(R.id.ndl_desc).setText("در حل تمرین")
        a.findViewById<EditText>(R.id.ndl_point).setText("2")
        a.findViewById<View>(R.id.ndl_regDate).performClick()
        // The date picker fragment is found by its tag tpd; only its day wheel is set, to 5, so
        // month and year stay at today's.
        idleUntil("date picker") { a.fragmentManager.findFragmentByTag("tpd")?.view != null }
        val picker = a.fragmentManager.findFragmentByTag("tpd")!!.view!!
        picker.findViewWithTag<android.widget.NumberPicker>("day").value = 5
        picker.findViewWithTag<View>("ok").performClick()
        a.findViewById<View>(R.id.ndl_register).performClick()
        idleUntil("screen to close") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Records added here are those with id above 10, one per selected student.
        val added = table("disciplines").filter { it["id"].asInt > 10 }
        assertEquals(listOf("0020000001", "0020000003"), added.map { it["studentID"].asString }.sorted())
        // The expected date is day 5 of the current Persian month, stored as a zero-padded
        // Gregorian yyyy-MM-dd.
        val pd = PersianDate(Date()).also { it.initJalaliDate(it.shYear, it.shMonth, 5) }
        added.forEach {
            // Each new record is an encouragement with point 2 and classroomID 0.
            assertEquals(listOf(0, 2, 0), listOf(it["isdiscipline"].asInt, it["point"].asInt, it["classroomID"].asInt))
            assertEquals("کمک به همکلاسی ها" to "در حل تمرین", it["subject"].asString to it["descripte"].asString)
            assertEquals("%04d-%02d-%02d".format(pd.grgYear, pd.grgMonth, pd.grgDay), it["ddate"].asString)
        }
        // Handing the editor's result back to the log makes it reload, now with 12 rows.
        shadowOf(log).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        val list = rows(log.findViewById(R.id.p_Recycler), 12)
        assertEquals(2, list.count { "کمک به همکلاسی ها : در حل تمرین" in it && "امتیاز : 2" in it })
        // records opened for editing keep their student and subject; a disciplinary point is sent negative
        for ((id, student, subject, point) in listOf(listOf(10, "0020000006", "تاخیر در ورود به کلاس", "-3"), listOf(added[0]["id"].asInt, added[0]["studentID"].asString, "کمک به همکلاسی ها", "3"))) {
            // The editor built next opens whatever record selectedDisc holds, so it is set first.
            selectedDisc = disciplineList.first { it.ID == id }
            val e = Robolectric.buildActivity(New_Discipline_Activity::class.java).setup().get()
            e.findViewById<EditText>(R.id.ndl_point).setText("3")
            e.findViewById<View>(R.id.ndl_register).performClick()
            idleUntil("edit saved") { e.isFinishing }
            assertEquals(listOf(student, point, subject), listOf("studentID", "point", "subject").map { k -> table("disciplines").first { it["id"].asInt == id }[k].asString })
        }
        // the server stores a record but answers late: it is not posted again
        val n = Robolectric.buildActivity(New_Discipline_Activity::class.java).setup().get()
        n.findViewById<View>(R.id.ndl_add).performClick()
        n.findViewById<EditText>(R.id.ndl_search).setText("کیان")
        n.findViewById<View>(R.id.ndl_goSearch).performClick()
        idleUntil("search") { n.findViewById<RecyclerView>(R.id.ndl_recycler).adapter?.itemCount == 1 }
        row(n.findViewById(R.id.ndl_recycler), 0).performClick()
        // With a 6000 ms server delay, the wait ends when the ndl_buttoms bar is visible again,
        // allowing up to 20000 ms.
        StubServer.delay = 6000
        n.findViewById<View>(R.id.ndl_register).performClick()
        idleUntil("late answer", 20000) { n.findViewById<View>(R.id.ndl_buttoms).visibility == View.VISIBLE }
        // 12 records plus this one makes 13, so the record was posted only once.
        assertEquals(13, table("disciplines").size)
    }

    @Test
    fun job33_teacherPage() {
        val list = tool(R.id.tt_teachers, TeachersListActivity::class.java).get()
        val r = list.findViewById<RecyclerView>(R.id.p_Recycler)
        // Three teachers are listed, one text per row.
        assertEquals(listOf(listOf("رضا احمدی"), listOf("مریم کریمی"), listOf("حسن موسوی")), rows(r, 3))
        row(r, 0).performClick()
        val t = followCtl(list, TeacherActivity::class.java).get()
        val tabs = t.findViewById<TabLayout>(R.id.th_tabs)
        // The page is read only once both tabs exist.
        idleUntil("tabs") { tabs.tabCount == 2 }
        assertEquals("رضا احمدی", text(t, R.id.th_name))
        val seen = text(t, R.id.th_lastLogin)
        // Only the fixed prefix and the time text are checked; the date between them is not.
        assertTrue(seen, seen.startsWith("آخرین بازدید در ") && seen.endsWith(" ساعت 19:45 "))
        assertEquals(listOf("پیام ها", "برنامه هفتگی"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // The page opens on tab index 1, the second of the two tabs.
        assertEquals(1, t.findViewById<ViewPager>(R.id.th_viewpager).currentItem)
        val week = t.findViewById<RecyclerView>(R.id.cw_Recycler)
        // The weekly schedule is read once it holds six rows.
        idleUntil("week") { week.adapter?.itemCount == 6 }
        val sat = row(week, 0)
        // Saturday: 701 maths in periods 1 and 3 (the other lesson of period 3 is another teacher's)
        assertEquals(listOf("ریاضی (701)", "", "ریاضی (701)"), listOf(R.id.WI_Cl00, R.id.WI_Cl01, R.id.WI_Cl02).map { sat.findViewById<TextView>(it).text.toString() })
        sat.findViewById<View>(R.id.WI_Cl00).performClick()
        // Tapping a filled cell starts ClassLesson_Activity.
        assertEquals(ClassLesson_Activity::class.java.name, shadowOf(t).nextStartedActivity.component!!.className)
    }

    @Test
    fun job34_teacherConversation() {
        val list = tool(R.id.tt_teachers, TeachersListActivity::class.java).get()
        row(list.findViewById(R.id.p_Recycler), 0).performClick()
        val t = followCtl(list, TeacherActivity::class.java).get()
        val tabs = t.findViewById<TabLayout>(R.id.th_tabs)
        idleUntil("tabs") { tabs.tabCount == 2 }
        // The chats page is built only after tab 0 is selected, so its recycler may be missing
        // until then, hence the safe call.
        tabs.getTabAt(0)!!.select()
        idleUntil("chats") { t.findViewById<RecyclerView>(R.id.pt_recycler)?.adapter != null }
        val chats = t.findViewById<RecyclerView>(R.id.pt_recycler)
        // Four conversations are listed, one title per row.
        assertEquals(listOf(listOf("علی مدیری"), listOf("امیر حسینی"), listOf("کانال اطلاع\u200cرسانی پایه هفتم"), listOf("کانال کلاس ۷۰۲")), rows(chats, 4))
        row(chats, 1).performClick()
        val m = followCtl(t, Messaging_Activity::class.java).get()
        // The conversation opens with isteacher set and the sending area gone, so it can only be
        // read.
        assertTrue(m.intent.getBooleanExtra("isteacher", false))
        assertEquals(View.GONE, m.findViewById<View>(R.id.m_sendingLay).visibility)
        assertEquals("امیر حسینی", text(m, R.id.m_title))
        val msgs = rows(m.findViewById(R.id.m_Recycler), 2)
        assertTrue("تکلیف فردا را فراموش نکنید" in msgs[0] && "چشم، حتماً" in msgs[1])
        // the student's reply was hidden by the teacher: shown, and marked deleted
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { row(m.findViewById(R.id.m_Recycler), it).findViewById<View>(R.id.mi_isDeleted).visibility })
        // The conversation is fetched by teacher ID, then student ID, in the URL path.
        assertTrue(StubServer.requests.any { it.startsWith("GET /api05/scmanage/teachermessages/0011000001/0020000001") })
    }

    @Test
    fun job35_invoiceList() {
        val a = tool(R.id.tt_finance, Invoices_Activity::class.java).get()
        val list = rows(a.findViewById(R.id.p_Recycler), 2)
        // The expected date comes from the second stored invoice, parsed as yyyy-MM-dd HH:mm:ss,
        // because that invoice is listed first.
        val pd = PersianDate(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(table("invoices")[1]["date"].asString))
        // Row 0 shows the code, the date with single spaces, the purpose and the amount in rials.
        assertEquals(listOf("کد صورتحساب : 114030215", "${pd.shDay} ${pd.monthName()} ${pd.shYear}", "بابت : هزینه سرویس مدرسه", "مبلغ : 750000 ریال"), list[0])
        assertEquals("کد صورتحساب : 114030101", list[1][0])
    }

    @Test
    fun job36_invoiceDebtorsAndPayers() {
        val inv = tool(R.id.tt_finance, Invoices_Activity::class.java).get()
        // Waits for both invoices before tapping row 1.
        rows(inv.findViewById(R.id.p_Recycler), 2)
        row(inv.findViewById(R.id.p_Recycler), 1).performClick()
        val a = followCtl(inv, Invoice_detail_Activity::class.java).get()
        val r = a.findViewById<RecyclerView>(R.id.id_Recycler)
        // The counts arrive after the page opens, so the wait is on the payers line being filled.
        idleUntil("counts") { text(a, R.id.id_paids).isNotEmpty() }
        assertEquals("کد صورتحساب :  114030101", text(a, R.id.id_code))
        assertEquals("بدهکاران : 7 نفر", text(a, R.id.id_debtors))
        assertEquals("پرداخت کنندگان : 2 نفر", text(a, R.id.id_paids))
        // Debtors are listed first, with the name parts in the reverse of their order in the
        // discipline selection text.
        assertEquals("نوری کیان", texts(row(r, 0))[0])
        // The switch toggles between debtors and payers; payer rows carry the payment date and
        // tracking code.
        a.findViewById<View>(R.id.id_switch).performClick()
        val paid = rows(r, 2)
        assertTrue(paid[0].any { it.startsWith("تاریخ پرداخت : ") && it.endsWith("کد پیگیری : RF100001") })
        a.findViewById<View>(R.id.id_switch).performClick()
        // Switching back restores the seven debtors.
        assertEquals(7, r.adapter!!.itemCount)
    }

    @Test
    fun job37_newInvoiceForOneStudent() {
        // The controller is kept so the list can be paused and resumed later, which makes it fetch
        // invoices again.
        val c = tool(R.id.tt_finance, Invoices_Activity::class.java)
        val inv = c.get()
        inv.findViewById<View>(R.id.p_fab).performClick()
        val a = followCtl(inv, New_Invoice_Activity::class.java).get()
        // a search answered by an error page shows the error
        StubServer.errorPages += "api05/scmanage/st_search"
        a.findViewById<EditText>(R.id.nil_search).setText("کیان")
        a.findViewById<View>(R.id.nil_goSearch).performClick()
        idleUntil("error page") { ShadowToast.getTextOfLatestToast()?.startsWith("org.json.JSONException") == true }
        StubServer.errorPages.clear()
        a.findViewById<EditText>(R.id.nil_search).setText("کیان")
        a.findViewById<View>(R.id.nil_goSearch).performClick()
        val r = a.findViewById<RecyclerView>(R.id.nil_recycler)
        idleUntil("search") { r.adapter?.itemCount == 1 }
        // Tapping the single search result fills nil_name with the chosen student.
        row(r, 0).performClick()
        assertEquals("نوری کیان", text(a, R.id.nil_name))
        val spinner = a.findViewById<Spinner>(R.id.nil_spinner)
        spinner.setSelection(0)
        a.findViewById<EditText>(R.id.nil_desc).setText("اردوی علمی")
        a.findViewById<EditText>(R.id.nil_price).setText("1200000")
        a.findViewById<View>(R.id.nil_register).performClick()
        idleUntil("answer") { a.isFinishing }
        assertEquals("صورتحساب با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast())
        val row = table("invoices").last()
        val pd = PersianDate(Date())
        // the code: school, then the Persian date and time, each part after the year in two digits
        assertTrue(row["code"].asString, Regex("1${pd.shYear}%02d%02d\\d{6}".format(pd.shMonth, pd.shDay)).matches(row["code"].asString))
        // The stored description is the spinner item's text, a space, then the typed description.
        assertEquals(listOf("0020000003", "1200000", spinner.getItemAtPosition(0).toString() + " اردوی علمی"),
            listOf(row["studentID"].asString, row["price"].asString, row["descripte"].asString))
        c.pause().resume()
        // After the reload, the new invoice is the third row.
        assertEquals("کد صورتحساب : " + row["code"].asString, rows(inv.findViewById(R.id.p_Recycler), 3)[2][0])
        // the server stores an invoice but answers late: it is not posted again
        val b = Robolectric.buildActivity(New_Invoice_Activity::class.java).setup().get()
        // nil_switch makes the invoice for everyone, so no student has to be chosen.
        b.findViewById<View>(R.id.nil_switch).performClick()
        b.findViewById<EditText>(R.id.nil_price).setText("50000")
        StubServer.delay = 6000
        b.findViewById<View>(R.id.nil_register).performClick()
        idleUntil("late answer", 20000) { b.findViewById<View>(R.id.nil_buttons).visibility == View.VISIBLE }
        // Exactly two invoice POSTs exist in all, the earlier one and this late one, so the late
        // answer caused no second post.
        assertEquals(2, StubServer.requests.count { it.startsWith("POST") && "post/invoice" in it })
    }

    @Test
    fun rules_disciplineModelAndDisplay() {
        // from the server: a Gregorian date, 1/0 type, the point's sign dropped
        val j = JSONObject("""{"id":4,"ddate":"2024-03-20","studentID":"s","firstName":"ا","lastName":"ب","father":"","isdiscipline":1,"subject":"x","descripte":"y","point":-3}""")
        val fromServer = Discipline(j)
        // 2024-03-20 converts to Persian 1403/1/1, and a point of -3 from the server is kept as 3.
        assertEquals(listOf(1403, 1, 1, 3), listOf(fromServer.ddate.shYear, fromServer.ddate.shMonth, fromServer.ddate.shDay, fromServer.point))
        assertTrue(fromServer.isdiscipline)
        // j.put changes j in place, so every later Discipline built from j sees isdiscipline 0.
        assertTrue(!Discipline(j.put("isdiscipline", 0)).isdiscipline)
        // entered: a disciplinary point is stored and sent negative, an encouragement positive
        val pd = PersianDate().initGrgDate(2024, 3, 20)
        val bad = Discipline(0, pd, "s", "", "t", true, "x", "y", 3).toParams()
        val good = Discipline(0, pd, "s", "", "t", false, "x", "y", 3).toParams()
        // toParams sends isdiscipline as 1 or 0, negates the point for a disciplinary record, and
        // sends classID and lessonID as 0.
        assertEquals(listOf(1, -3, 0, 0), listOf(bad.getInt("isdiscipline"), bad.getInt("point"), bad.getInt("classID"), bad.getInt("lessonID")))
        assertEquals(listOf(0, 3), listOf(good.getInt("isdiscipline"), good.getInt("point")))
        // ddate is sent as the toString of the Date behind the Persian date.
        assertEquals(pd.toDate().toString(), bad.getString("ddate"))
        // the log shows a disciplinary point negative in red, an encouragement positive in green
        val ctx = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The first item is disciplinary with point 3; the second is an encouragement with point
        // 2, since j now holds isdiscipline 0 and point 2.
        val items = arrayListOf(fromServer, Discipline(j.put("point", 2)))
        val adapter = Discipline_Adapter(items)
        items.indices.forEach { i ->
            val h = adapter.onCreateViewHolder(FrameLayout(ctx), 0).also { adapter.onBindViewHolder(it, i) }
            val point = h.itemView.findViewById<TextView>(R.id.hwi_point)
            assertEquals(listOf("امتیاز : -3", "امتیاز : 2")[i], point.text.toString())
            assertEquals(listOf(Color.RED, Color.GREEN)[i], point.currentTextColor)
            // An empty father field leaves the father line blank rather than showing its wrapper
            // text.
            assertEquals("", h.itemView.findViewById<TextView>(R.id.hwi_father).text.toString())
        }
        // the last subject ("other") needs a description
        val nd = Robolectric.buildActivity(New_Discipline_Activity::class.java).setup().get()
        // No student is selected, yet the subject error appears, so the description check runs
        // before the student check.
        nd.findViewById<Spinner>(R.id.ndl_spinner).setSelection(4)
        nd.findViewById<View>(R.id.ndl_register).performClick()
        assertEquals("موضوع مورد انضباطی/تشویقی را باید بنویسید", text(nd, R.id.ndl_error))
    }

    @Test
    fun rules_newInvoiceChecks() {
        // checks in order: a student (unless the invoice is for everyone), a description for the last type, a price
        val a = Robolectric.buildActivity(New_Invoice_Activity::class.java).setup().get()
        val register = a.findViewById<View>(R.id.nil_register)
        register.performClick()
        assertEquals("دانش آموز را انتخاب کنید", text(a, R.id.nil_error))
        // The switch also hides the student picker.
        a.findViewById<View>(R.id.nil_switch).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.nil_selectStudent).visibility)
        val spinner = a.findViewById<Spinner>(R.id.nil_spinner)
        spinner.setSelection(spinner.count - 1)
        register.performClick()
        assertEquals("توضیحات صورتحساب را بنویسید", text(a, R.id.nil_error))
        a.findViewById<EditText>(R.id.nil_desc).setText("d")
        // A price of 0 counts as missing.
        a.findViewById<EditText>(R.id.nil_price).setText("0")
        register.performClick()
        assertEquals("مبلغ صورتحساب را وارد کنید", text(a, R.id.nil_error))
        // None of the failed checks sent any invoice request.
        assertTrue(StubServer.requests.none { "invoice" in it })
        // an invoice (Factor) passed in a Bundle keeps its fields
        val p = android.os.Parcel.obtain()
        android.os.Bundle().apply { putParcelable("f", Factor(7, 1, "0020000003", "2024-03-20", "", 1200000L, "اردو", 1, "پرداخت شده")) }.writeToParcel(p, 0)
        // Rewinds the parcel so reading starts where writing began.
        p.setDataPosition(0)
        // The class loader is set before getParcelable so the Bundle can rebuild a Factor.
        val f = android.os.Bundle.CREATOR.createFromParcel(p).apply { classLoader = Factor::class.java.classLoader }.getParcelable<Factor>("f")!!
        assertEquals(listOf(7, "0020000003", 1200000L, "اردو", "پرداخت شده"), listOf(f.Fc_ID, f.St_ID, f.Fc_Price, f.Fc_descripte, f.Fc_Statuse))
    }
}
