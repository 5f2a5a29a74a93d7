/*
 * Drives the exams screen's score-list and exam-schedule tabs, the add-exam-schedule screen and
 * the report-card screen under Robolectric against StubServer, and checks both the rendered rows
 * and the rows StubServer stores. Rows are read by laying each RecyclerView out tall enough that
 * every row is bound, then joining texts(row) with " | " into one line to match against. Tests
 * edit StubServer.data before opening a screen to set up a case, and afterwards read the app's
 * shared models such as scorelists, classesList, studentsList and allFinalExams. Dialogs are
 * driven through their views, found by fragment tag, and the date and time pickers through
 * NumberPickers found by tag.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.tabs.TabLayout
import com.lowagie.text.pdf.PdfReader
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog
import ir.cyleto.SAMmanager.Adapter.RollCall_Adapter
import ir.cyleto.SAMmanager.Dialogs.AddScoreListDialog
import ir.cyleto.SAMmanager.Dialogs.ExamResults_Dialoge_Fragment
import ir.cyleto.SAMmanager.Fragments.ScoreLists_Fragment
import ir.cyleto.SAMmanager.models.*
import ir.cyleto.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import saman.zamani.persiandate.PersianDate
import java.io.File
import java.text.SimpleDateFormat

class ScoreListsJobsTest : AppTest() {

    /** Exams_Activity, on the score-lists tab when [lists]. */
    private fun exams(lists: Boolean = true): Exams_Activity {
        val ex = tool(R.id.tt_scorelist, Exams_Activity::class.java).get()
        // Tab 0 holds the score lists; exams(false) leaves the default tab, whose pt_recycler
        // holds the exam-schedule cards.
        if (lists) ex.findViewById<TabLayout>(R.id.el_tabs).getTabAt(0)!!.select()
        idleUntil("tab") { true }
        return ex
    }

    /** Every row of [rv], laid out tall enough to hold them all. */
    private fun rows(rv: RecyclerView): List<View> {
        // An EXACTLY spec of 1000 by 20000 pixels makes the RecyclerView bind rows until that
        // height is filled, so every adapter position has a holder; otherwise the !! would fail.
        val spec = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
        rv.measure(spec(1000), spec(20000)); rv.layout(0, 0, 1000, 20000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun line(v: View) = texts(v).joinToString(" | ")
    private fun lists(ex: Activity) = rows(ex.findViewById(R.id.sl_Recycler))
    /**
     * first throws NoSuchElementException when no row has that name.
     */
    private fun row(ex: Activity, name: String) = lists(ex).first { it.findViewById<TextView>(R.id.sli_Name).text.toString() == name }
    private fun select(s: Spinner, pos: Int) { s.setSelection(pos); idleUntil("spinner") { true } }
    private fun okDialog(d: android.app.AlertDialog) = d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /**
     * Ids of a stored table in stored order, used to see which rows a delete removed.
     */
    private fun ids(table: String) = StubServer.data[table]!!.map { it.get("id").asInt }

    @Test
    fun browseScoreLists() {
        // Lists 3 and 5 are given teacher ids that differ from the timetable's, so the teacher
        // names checked below show whose id each row takes.
        StubServer.data["scoreLists"]!!.first { it.get("id").asInt == 3 }.addProperty("teacherID", "0011000002") // not the timetable's
        StubServer.data["scoreLists"]!!.first { it.get("id").asInt == 5 }.addProperty("teacherID", "0011000004") // in no timetable row
        val ex = exams()
        val all = lists(ex).map { line(it) }
        assertEquals(5, all.size)
        val math701 = all.first { it.startsWith("میان ترم اول ریاضی 701") }
        // The line itself is the failure message, so a mismatch shows the whole row.
        assertTrue(math701, math701.contains("دبیر : رضا احمدی") && math701.contains("نمرات ثبت شده : 4 ( از 4 )") &&
                math701.contains("مجموع : 64.5") && math701.contains("تکمیل شده"))
        assertTrue(all.any { it.startsWith("میان ترم اول ریاضی 702") && it.contains("دبیر : مریم کریمی") })
        assertTrue(all.any { it.startsWith("نوبت اول ادبیات فارسی 701 | ثبت نشده") })
        assertTrue(all.any { it.startsWith("نوبت اول علوم تجربی 702") && it.contains("2 ( از 3 )") && it.contains("در حال ثبت نمره") })
        // Spinner positions start at 1 for the classes; position 2 is the second class.
        select(ex.findViewById(R.id.sl_classesSpinner), 2) // کلاس 702
        assertEquals(listOf("میان ترم اول ریاضی 702", "نوبت اول علوم تجربی 702"),
                lists(ex).map { it.findViewById<TextView>(R.id.sli_Name).text.toString() })
        // the page's view rebuilt, the page kept: each class is offered once
        val page = ex.supportFragmentManager.fragments.first { it is ScoreLists_Fragment }
        // Detach and attach rebuild the page's view while keeping the fragment, so the spinner is
        // filled a second time on the same object.
        ex.supportFragmentManager.beginTransaction().detach(page).commitNow()
        ex.supportFragmentManager.beginTransaction().attach(page).commitNow()
        // One entry per class plus one more; entries appended again on rebuild would make this
        // count larger.
        assertEquals(classesList.size + 1, page.view!!.findViewById<Spinner>(R.id.sl_classesSpinner).adapter.count)
        // Back first closes the opened add menu, then leaves
        ex.findViewById<View>(R.id.el_floatingbutton).performClick()
        ex.onBackPressed()
        assertFalse(ex.isFinishing)
        ex.onBackPressed()
        assertTrue(ex.isFinishing)
    }

    /** Closes the add dialog at once, before the reply to its confirm is handled. */
    private fun closeEarly(ex: Exams_Activity, v: View) {
        // Cancel, then executePendingTransactions, so the dialog fragment is gone at once instead
        // of on a later looper pass.
        v.findViewById<View>(R.id.asl_cancel).performClick()
        ex.supportFragmentManager.executePendingTransactions()
    }

    /** Opens the add dialog and walks its three pages: name, class, lesson positions. */
    private fun addLists(ex: Exams_Activity, name: Int, cls: Int, lesson: Int): View {
        // The floating button opens the menu and el_fab_aScoreList opens AddScoreListDialog under
        // the tag "dialog"; its root view is returned for later checks.
        ex.findViewById<View>(R.id.el_floatingbutton).performClick()
        ex.findViewById<View>(R.id.el_fab_aScoreList).performClick()
        idleUntil("dialog") { (ex.supportFragmentManager.findFragmentByTag("dialog") as? AddScoreListDialog)?.view != null }
        val v = ex.supportFragmentManager.findFragmentByTag("dialog")!!.view!!
        select(v.findViewById(R.id.asl_listsNameSpinner), name)
        v.findViewById<View>(R.id.asl_next).performClick()
        select(v.findViewById(R.id.asl_classSpinner), cls)
        v.findViewById<View>(R.id.asl_next).performClick()
        idleUntil("lessons") { true }
        select(v.findViewById(R.id.asl_lessonSpinner), lesson)
        v.findViewById<View>(R.id.asl_confirm).performClick()
        return v
    }

    @Test
    fun createScoreLists() {
        // 702's literature gets its own teacher: مریم کریمی (701's stays حسن موسوی)
        StubServer.data["schedule"]!!.filter { it.get("classroomID").asInt == 2 && it.get("lessonID").asInt == 3 }.forEach { it.addProperty("teacherID", "0011000002") }
        var ex = exams()
        // For class cl, the lessonID and teacherID of each stored list named with the second
        // mid-term name.
        val made = { cl: Int -> StubServer.data["scoreLists"]!!.filter { it.get("listName").asString == "میان ترم دوم" && it.get("classID").asInt == cl }
            .map { listOf(it.get("lessonID").asInt, it.get("teacherID").asString) } }
        // the stand-in down and the dialog closed before the error: nothing is left to show
        StubServer.stop()
        closeEarly(ex, addLists(ex, 2, 1, 0))
        Thread.sleep(500); shadowOf(android.os.Looper.getMainLooper()).idle()
        StubServer.start()
        // میان ترم دوم, class 701, all lessons: a list a lesson, each with 701's own teacher
        val v = addLists(ex, 2, 1, 0)
        idleUntil("scoreList.php") { v.findViewById<View>(R.id.asl_finishLay).visibility == View.VISIBLE }
        // One list per lesson, lessons 1 to 3, each with the teacher the timetable gives class 701
        // for that lesson.
        assertEquals(listOf(listOf(1, "0011000001"), listOf(2, "0011000002"), listOf(3, "0011000003")), made(1))
        v.findViewById<View>(R.id.asl_finishLay).performClick()
        // class 702, lesson 2 of its own lessons (علوم تجربی, ادبیات فارسی, ریاضی): 702's teacher
        // (the dialog closed before the reply: the stored list is still taken in)
        closeEarly(ex, addLists(ex, 2, 2, 2))
        // The dialog is gone, so the wait watches the app's scorelists model for the new list
        // instead.
        idleUntil("scoreList.php") { scorelists.any { it.listName == "میان ترم دوم" && it.classroom.ID == 2 } }
        // 702's literature list takes teacher 0011000002, set on its timetable rows at the start
        // of this test.
        assertEquals(listOf(listOf(3, "0011000002")), made(2))
        // the new lists show as stored (no scores of 4); deleting deletes on the backend
        select(ex.findViewById(R.id.sl_classesSpinner), 1) // کلاس 701
        val math = row(ex, "میان ترم دوم ریاضی 701")
        val science = row(ex, "میان ترم دوم علوم تجربی 701")
        assertTrue(line(math), line(math).contains("نمرات ثبت شده : 0 ( از 4 )"))
        // two rows deleted, both replies handled before the list is laid out again
        for (r in listOf(math, science)) {
            r.findViewById<View>(R.id.sli_delete).performClick()
            okDialog(ShadowAlertDialog.getLatestAlertDialog())
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + 15000
        // Polls every 20 ms for up to 15 seconds until class 701 keeps at most one such list;
        // made(1) is read inside synchronized(StubServer) so the read does not interleave with
        // other code that locks the same object.
        while (synchronized(StubServer) { made(1).size } > 1 && System.currentTimeMillis() < end) Thread.sleep(20)
        // A further pause and looper pass let both replies be handled on the main thread before
        // the checks.
        Thread.sleep(300); shadowOf(android.os.Looper.getMainLooper()).idle()
        // Only lesson 3, the literature list, is left for class 701.
        assertEquals(listOf(3), made(1).map { it[0] })
        assertEquals(listOf("میان ترم دوم ادبیات فارسی 701"), lists(ex).map { it.findViewById<TextView>(R.id.sli_Name).text.toString() }.filter { it.startsWith("میان ترم دوم") })
        // the same name again for class 701 is refused
        val again = addLists(ex, 0, 1, 0)
        assertEquals(ex.getString(R.string.newScoreListAlertMessage), again.findViewById<TextView>(R.id.asl_error).text.toString())
        // Seven lists: the 5 at the start, plus 3 for class 701 and 1 for 702, minus the 2
        // deleted; the refused add stored nothing.
        assertEquals(7, StubServer.data["scoreLists"]!!.size)
        // Home re-fetches: the new lists show with their teachers
        ex = exams()
        assertTrue(line(row(ex, "میان ترم دوم ادبیات فارسی 701")).contains("دبیر : حسن موسوی"))
        assertTrue(line(row(ex, "میان ترم دوم ادبیات فارسی 702")).contains("دبیر : مریم کریمی"))
    }

    @Test
    fun viewScoreList() {
        val ex = exams()
        // Tapping a list row opens ExamResults_Dialoge_Fragment under the tag "dialog" once its
        // scores arrive.
        row(ex, "میان ترم اول ریاضی 701").performClick()
        idleUntil("scorelist.php") { (ex.supportFragmentManager.findFragmentByTag("dialog") as? ExamResults_Dialoge_Fragment)?.view != null }
        val v = ex.supportFragmentManager.findFragmentByTag("dialog")!!.view!!
        val rv = v.findViewById<RecyclerView>(R.id.rc_RecyclerView)
        val score = { r: View -> r.findViewById<TextView>(R.id.rci_name).text.toString() + " " + r.findViewById<TextView>(R.id.rci_score).text }
        // Each student is shown as last name, first name and score with one decimal, in this
        // order.
        assertEquals(listOf("حسینی امیر 19.0", "رحیمی سینا 17.0", "صادقی آرش 13.0", "نوری کیان 15.5"), rows(rv).map(score))
        // Typing in rc_Search filters the rows down to the names that match.
        v.findViewById<TextView>(R.id.rc_Search).text = "نوری"
        idleUntil("search") { true }
        assertEquals(listOf("نوری کیان 15.5"), rows(rv).map(score))
        // The details line names each list and that student's score in it.
        assertTrue(rows(rv)[0].findViewById<TextView>(R.id.rci_details).text.contains("میان ترم اول : 15.5"))
    }

    @Test
    fun deleteUnstartedList() {
        exams() // loads the lists; the screen below is one whose pause and resume the test drives
        // The controller is kept so that the test can drive pause and resume itself.
        val screen = org.robolectric.Robolectric.buildActivity(Exams_Activity::class.java).setup()
        val ex = screen.get()
        select(ex.findViewById(R.id.sl_classesSpinner), 1) // کلاس 701
        val r = row(ex, "نوبت اول ادبیات فارسی 701")
        // The delete button shows only for a list with no scores yet, the row whose status reads
        // ثبت نشده in browseScoreLists, and stays hidden for a completed list.
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.sli_delete).visibility)
        assertEquals(View.GONE, row(ex, "میان ترم اول ریاضی 701").findViewById<View>(R.id.sli_delete).visibility)
        r.findViewById<View>(R.id.sli_delete).performClick()
        okDialog(ShadowAlertDialog.getLatestAlertDialog())
        idleUntil("delete.php") { lists(ex).size == 2 }
        // List 4, the one deleted, is gone from the stored table.
        assertEquals(listOf(1, 2, 3, 5), ids("scoreLists"))
        // the screen resumes still filtered by 701, and the deleted list stays gone
        screen.pause().resume()
        assertEquals(listOf("میان ترم اول ریاضی 701", "میان ترم اول علوم تجربی 701"),
                lists(ex).map { it.findViewById<TextView>(R.id.sli_Name).text.toString() })
    }

    /**
     * Converts a stored yyyy-MM-dd date to a Solar Hijri year/month/day string without zero
     * padding, the same form the rows show, such as 1410/1/15.
     */
    private fun shDate(d: String) = PersianDate(SimpleDateFormat("yyyy-MM-dd").parse(d)).let { "${it.shYear}/${it.shMonth}/${it.shDay}" }

    @Test
    fun examSchedules() {
        val ex = exams(false)
        val cards = rows(ex.findViewById(R.id.pt_recycler)).map { line(it) }
        val dates = StubServer.data["finalExams"]!!.filter { it.get("gradeID").asInt == 7 }.map { it.get("exDate").asString }.sorted()
        assertEquals(2, cards.size)
        // The grade-7 card spans from the earliest to the latest stored exam date; plain string
        // sort works for these yyyy-MM-dd dates.
        assertEquals("نوبت اول پایه هفتم | تعداد امتحانات : 3 | از ${shDate(dates.first())} تا ${shDate(dates.last())} | ساعت شروع : 08:00", cards[0])
        assertTrue(cards[1], cards[1].startsWith("نوبت اول پایه هشتم | تعداد امتحانات : 2") && cards[1].endsWith("ساعت شروع : 09:00"))
    }

    /** Sets row [pos]'s date to 1410/1/15 through the date picker. */
    private fun pickDate(a: Add_FinalExams_Activity, pos: Int) {
        rows(a.findViewById(R.id.afe_Recycler))[pos].findViewById<View>(R.id.fei_Date).performClick()
        // The picker lives in the platform fragmentManager, not the support one, under the tag
        // "tpd".
        idleUntil("date picker") { (a.fragmentManager.findFragmentByTag("tpd") as? DatePickerDialog)?.view != null }
        val p = a.fragmentManager.findFragmentByTag("tpd")!!.view!!
        p.findViewWithTag<NumberPicker>("year").value = 1410
        p.findViewWithTag<NumberPicker>("month").value = 1
        p.findViewWithTag<NumberPicker>("day").value = 15
        p.findViewWithTag<Button>("ok").performClick()
        idleUntil("date set") { true }
    }

    /**
     * The Gregorian yyyy-MM-dd form of 1410/1/15, as the server is expected to store it.
     */
    private val gregorian1410 get() = SimpleDateFormat("yyyy-MM-dd").format(PersianDate().initJalaliDate(1410, 1, 15).toDate())
    /**
     * Rows left invisible are skipped, so only the lessons still in the schedule count.
     */
    private fun afeRows(a: Activity) = rows(a.findViewById(R.id.afe_Recycler)).filter { it.visibility == View.VISIBLE }.map { line(it) }

    @Test
    fun createExamSchedule() {
        val ex = exams(false)
        val a = addExams(ex)
        select(a.findViewById(R.id.afe_spinner), 1) // نوبت دوم, grade هفتم
        assertEquals(listOf("ریاضی", "علوم تجربی", "ادبیات فارسی"), afeRows(a).map { it.substringBefore(" |") })
        // Every lesson starts at the default time 08:00.
        assertTrue(afeRows(a).all { it.endsWith("| 08:00") })
        // Rows are kept in date order, and 1410/1/15 is later than the others' dates.
        pickDate(a, 0) // ریاضی moves last: علوم تجربی, ادبیات فارسی, ریاضی
        assertTrue(afeRows(a)[2], afeRows(a)[2].startsWith("ریاضی |") && afeRows(a)[2].contains("1410/1/15"))
        // After the move, row 1 is ادبیات فارسی, which is why its stored exTime becomes 10:30:00
        // below.
        rows(a.findViewById(R.id.afe_Recycler))[1].findViewById<View>(R.id.fei_Time).performClick()
        idleUntil("time picker") { (a.fragmentManager.findFragmentByTag("select") as? TimePickerDialog)?.view != null }
        a.fragmentManager.findFragmentByTag("select")!!.view!!.let {
            it.findViewWithTag<NumberPicker>("hour").value = 10; it.findViewWithTag<NumberPicker>("minute").value = 30
            it.findViewWithTag<Button>("ok").performClick()
        }
        // delete علوم تجربی, then add it back from the lesson spinner
        rows(a.findViewById(R.id.afe_Recycler))[0].findViewById<View>(R.id.fei_delete).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("deleted") { true }
        assertEquals(2, afeRows(a).size)
        // Position 3 names a lesson still in the schedule, so it is refused with a toast and no
        // row is added.
        select(a.findViewById(R.id.afe_addLessonSpinner), 3) // ادبیات فارسی is still listed
        assertEquals(a.getString(R.string.addOtherLessonError), ShadowToast.getTextOfLatestToast())
        // Position 2 adds علوم تجربی back, giving three rows again.
        select(a.findViewById(R.id.afe_addLessonSpinner), 2)
        assertEquals(3, afeRows(a).size)
        a.findViewById<View>(R.id.afe_register).performClick()
        idleUntil("finalexam.php") { a.isFinishing }
        assertEquals("برنامه امتحانی و درخواست لیست نمره با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast())
        // Stored rows of the new set, keyed by lesson name, to check each lesson's date and time.
        val sent = StubServer.data["finalExams"]!!.filter { it.get("name").asString == "نوبت دوم" }.associateBy { it.get("lessonName").asString }
        assertEquals(setOf("ریاضی", "علوم تجربی", "ادبیات فارسی"), sent.keys)
        assertEquals(gregorian1410, sent["ریاضی"]!!.get("exDate").asString)
        assertEquals("10:30:00", sent["ادبیات فارسی"]!!.get("exTime").asString)
        // a new Exams screen shows the new set; the same grade and name again is refused
        val ex2 = org.robolectric.Robolectric.buildActivity(Exams_Activity::class.java).setup().get()
        assertTrue(rows(ex2.findViewById(R.id.pt_recycler)).any { line(it).startsWith("نوبت دوم پایه هفتم | تعداد امتحانات : 3") })
        val b = addExams(ex2)
        select(b.findViewById(R.id.afe_spinner), 1)
        // Registering the same grade and exam name a second time is refused before anything is
        // sent.
        b.findViewById<View>(R.id.afe_register).performClick()
        assertEquals(b.getString(R.string.examsSchExist), b.findViewById<TextView>(R.id.afe_error).text.toString())
    }

    private fun addExams(ex: Exams_Activity): Add_FinalExams_Activity {
        ex.findViewById<View>(R.id.el_floatingbutton).performClick()
        ex.findViewById<View>(R.id.el_fab_addExams).performClick()
        return follow(ex, Add_FinalExams_Activity::class.java).also { idleUntil("layout") { true } }
    }

    @Test
    fun editExamSchedule() {
        val ex = exams(false)
        // On a schedule card, the sli_delete view opens Add_FinalExams_Activity to edit that
        // schedule.
        rows(ex.findViewById(R.id.pt_recycler))[0].findViewById<View>(R.id.sli_delete).performClick()
        val a = follow(ex, Add_FinalExams_Activity::class.java)
        idleUntil("layout") { true }
        assertEquals(listOf("ریاضی", "علوم تجربی", "ادبیات فارسی"), afeRows(a).map { it.substringBefore(" |") })
        pickDate(a, 1) // علوم تجربی
        // delete ادبیات فارسی, then add it back
        rows(a.findViewById(R.id.afe_Recycler)).first { line(it).startsWith("ادبیات فارسی") }.findViewById<View>(R.id.fei_delete).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        select(a.findViewById(R.id.afe_addLessonSpinner), 3)
        a.findViewById<View>(R.id.afe_register).performClick()
        // Waits for either outcome: the screen finishing, or an error text in afe_r, which goes
        // into the failure message together with the request log.
        idleUntil("finalexam.php") { a.isFinishing || a.findViewById<TextView>(R.id.afe_r).text.isNotEmpty() }
        assertTrue(a.findViewById<TextView>(R.id.afe_r).text.toString() + StubServer.requests, a.isFinishing)
        val rows = StubServer.data["finalExams"]!!
        // Still five rows: an edit adds no schedule rows.
        assertEquals(5, rows.size)
        assertEquals(gregorian1410, rows.first { it.get("id").asInt == 2 }.get("exDate").asString)
        // The app's own allFinalExams model holds the new date too, not only the server.
        assertEquals(gregorian1410, allFinalExams.first { it.ID == 2 }.exDate.toDate().let { SimpleDateFormat("yyyy-MM-dd").format(it) })
        // The literature row added back keeps the schedule's exam name and grade 7, and exactly
        // one such row exists.
        assertEquals(listOf("نوبت اول", 7), rows.filter { it.get("lessonName").asString == "ادبیات فارسی" }.map { listOf(it.get("name").asString, it.get("gradeID").asInt) }.single())
        // a new Exams screen shows the set; editing grade 8's offers only grade 8's lessons to add
        val ex2 = org.robolectric.Robolectric.buildActivity(Exams_Activity::class.java).setup().get()
        val cards = rows(ex2.findViewById(R.id.pt_recycler))
        assertTrue(cards.any { line(it).startsWith("نوبت اول پایه هفتم | تعداد امتحانات : 3") })
        cards.first { line(it).startsWith("نوبت اول پایه هشتم") }.findViewById<View>(R.id.sli_delete).performClick()
        val b = follow(ex2, Add_FinalExams_Activity::class.java)
        // Position 0 is skipped; every other entry offered for grade 8 must end with that grade's
        // name.
        val offered = b.findViewById<Spinner>(R.id.afe_addLessonSpinner).adapter.let { ad -> (1 until ad.count).map { ad.getItem(it).toString() } }
        assertTrue(offered.toString(), offered.all { it.endsWith(" هشتم") })
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's height leaves the hidden chart room to be drawn
    fun reportCards() {
        // the complete lists are of the second mid-term
        StubServer.data["scoreLists"]!!.filter { it.get("listName").asString == "میان ترم اول" }.forEach { it.addProperty("listName", "میان ترم دوم") }
        val wb = tool(R.id.tt_Workbook, Create_Workbook_Activity::class.java).get()
        val grade = wb.findViewById<Spinner>(R.id.wb_grade)
        val term = wb.findViewById<Spinner>(R.id.wb_exams)
        val text = { id: Int -> wb.findViewById<TextView>(id).text.toString() }
        // Grade position 1 has no score lists, which shows an error in wb_getError.
        select(grade, 1); wb.findViewById<View>(R.id.wb_getData).performClick() // grade 8: no lists
        idleUntil("workbook.php") { text(R.id.wb_getError).isNotEmpty() }
        // This term's lists are unfinished, so the screen lists them in wb_list.
        select(grade, 0); select(term, 1); wb.findViewById<View>(R.id.wb_getData).performClick() // نوبت اول: unfinished
        idleUntil("workbook.php") { text(R.id.wb_error) == wb.getString(R.string.scoreListsError) }
        val bad = wb.findViewById<android.widget.ListView>(R.id.wb_list).adapter
        assertEquals(setOf("نوبت اول ادبیات فارسی 701", "نوبت اول علوم تجربی 702"), (0 until bad.count).map { bad.getItem(it).toString() }.toSet())
        select(term, 2); wb.findViewById<View>(R.id.wb_getData).performClick()
        idleUntil("workbook.php") { wb.findViewById<View>(R.id.wb_createWorkbooks).visibility == View.VISIBLE }
        // The message argument is the whole details text, so a failure shows it.
        assertTrue(text(R.id.wb_details), text(R.id.wb_details).contains("تعداد دانش آموان : 7") && text(R.id.wb_details).contains("تعداد لیست های نمره : 3"))
        assertEquals(7, studentsList.first { it.studentID == "0020000001" }.stClass.grade)
        // a file where 701's folder goes: its report cards can't be written, so the lists stay open
        val dir = File(Environment.getExternalStorageDirectory(), "sam/کارنامه")
        val statuses = StubServer.data["scoreLists"]!!.map { it.get("statuse").asInt }
        // A plain file named 701 stands where that class's folder must be created, so writing its
        // report cards fails.
        dir.mkdirs(); File(dir, "701").writeText("")
        wb.findViewById<View>(R.id.wb_createWorkbooks).performClick()
        okDialog(ShadowAlertDialog.getLatestAlertDialog())
        // Waits up to 60000 ms for either the error or the finish button.
        idleUntil("a report card", 60000) { text(R.id.wb_error).startsWith("ساخت") || wb.findViewById<View>(R.id.wb_okExit).visibility == View.VISIBLE }
        assertEquals("ساخت کارنامه ها با مشکل مواجه شد. لطفا دوباره تلاش کنید.", text(R.id.wb_error))
        // A failed run leaves every list's status as it was.
        assertEquals(statuses, StubServer.data["scoreLists"]!!.map { it.get("statuse").asInt })
        File(dir, "701").delete()
        wb.findViewById<View>(R.id.wb_createWorkbooks).performClick()
        okDialog(ShadowAlertDialog.getLatestAlertDialog())
        idleUntil("closescorelist.php", 60000) { wb.findViewById<View>(R.id.wb_okExit).visibility == View.VISIBLE }
        // The three complete lists are closed with status 2, while the other two keep their
        // statuses.
        assertEquals(listOf(2, 2, 2, 0, 1), StubServer.data["scoreLists"]!!.map { it.get("statuse").asInt })
        // the last card's chart: each bar under its own lesson's name
        val chart = wb.findViewById<BarChart>(R.id.wb_barchart)
        // Each bar's x value, passed through the axis formatter, must give the lesson name at the
        // same position in the last student's scores.
        assertEquals(studentsList.last().allFinalscores.map { it.leName }, chart.data.dataSets[0].entries.map { chart.xAxis.valueFormatter.getAxisLabel(it.x, chart.xAxis) })
        // One PDF per student: 4 in 701 and 3 in 702, the 7 students counted in wb_details.
        assertEquals(4, File(dir, "701").list()!!.size)
        assertEquals(3, File(dir, "702").list()!!.size)
        val pdf = File(dir, "701/0020000001(امیر حسینی).pdf")
        // Files are named by student id, then first and last name in parentheses; the first four
        // bytes must be the PDF header.
        assertEquals("%PDF", String(pdf.readBytes().copyOf(4)))
        val reader = PdfReader(pdf.absolutePath)
        assertEquals(1, reader.numberOfPages)
        // 595 points wide, the width of an A4 page.
        assertEquals(595f, reader.getPageSize(1).width, 1f)
        // the chosen term and today's school year (from Mehr), as laid out right to left: letters in
        // reverse (shaped forms undone by NFKC) and the year's two numbers swapped
        val card = java.text.Normalizer.normalize(com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1), java.text.Normalizer.Form.NFKC)
        // The school year starts in month 7, Mehr, so in month 3 of 1403 the year is 1402 and the
        // card shows 02-03.
        val year = PersianDate().let { if (it.shMonth >= 7) it.shYear else it.shYear - 1 }
        assertTrue(card, card.contains("میان ترم دوم".reversed()))
        assertTrue(card, card.contains("${year.toString().takeLast(2)}-${(year + 1).toString().takeLast(2)} " + "سال تحصیلی".reversed()))
        reader.close()
    }

    @Test
    fun scoreToWords() {
        val w = Descriptive_score
        // Bands traced from these values: 17 and above give w[4], 14 to below 17 give w[3], 11 to
        // below 14 give w[2], and below 11 give w[1].
        assertEquals(listOf(w[4], w[3], w[3], w[2], w[2], w[1], w[1]), listOf(20.0, 16.99, 14.0, 13.5, 11.0, 10.99, 0.0).map { scoreToDescriptive(it) })
        assertEquals(listOf(w[4], w[3], w[3], w[2], w[2], w[1]), listOf(17, 16, 14, 13, 11, 10).map { scoreToDescriptive(it) })
        // The reverse mapping: levels 4 to 1 give 20, 16, 13 and 10, and 0 gives -1.
        assertEquals(listOf(20.0, 16.0, 13.0, 10.0, -1.0), listOf(4, 3, 2, 1, 0).map { DescriptiveToScore(it) })
    }

    /**
     * A student with one final score, an average of 16 and one earlier list score of 18.0 for the
     * details line.
     */
    private fun student(id: String, score: Double) = Students().apply {
        studentID = id; lastName = "L$id"; finalscore.score = score; avg = 16
        allFinalscores.add(FinalScore().apply { listName = "میان ترم اول"; this.score = 18.0 })
    }

    @Test
    fun scoreListAdapterMode() {
        val ex = exams()
        val rv = RecyclerView(ex).apply { layoutManager = LinearLayoutManager(ex) }
        val st = arrayListOf(student("a", 18.5), student("b", -1.0))
        // Sets a new adapter in the given mode and lays out its rows, so each call reflects only
        // that mode.
        val shown = { mode: rollcallMode -> rv.adapter = RollCall_Adapter(st, false, mode, rv.layoutManager as LinearLayoutManager); rows(rv) }
        // selectedProfile is shared, so its descriptive flag is restored in finally even if an
        // assertion fails.
        val descriptive = selectedProfile.school.sc_IsDescriptive
        try {
            val r = shown(rollcallMode.SCORELIST)
            // A score of -1.0 is shown as an empty text.
            assertEquals(listOf("18.5", ""), r.map { it.findViewById<TextView>(R.id.rci_score).text.toString() })
            assertEquals("میانگین : 16 | میان ترم اول : 18.0 | ", r[0].findViewById<TextView>(R.id.rci_details).text.toString())
            assertEquals(View.GONE, r[0].findViewById<View>(R.id.rci_desc).visibility)
            selectedProfile.school.sc_IsDescriptive = true
            // In descriptive mode 18.5 shows as the top word, and -1.0 stays empty.
            assertEquals(listOf(Descriptive_score[4], ""), shown(rollcallMode.SCORELIST).map { it.findViewById<TextView>(R.id.rci_score).text.toString() })
        } finally { selectedProfile.school.sc_IsDescriptive = descriptive }
    }
}
