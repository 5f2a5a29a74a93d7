/*
 * Robolectric tests that drive the class-period screen against the StubServer backend and check
 * what it shows and what it sends. Most tests log in through AppTest.home, open a timetable cell
 * with period() to reach ClassLesson_Activity, then walk its tabs, its dialogs and the screens
 * those open, asserting on rendered text and on StubServer.data or StubServer.requests. The
 * helpers build on each other: tab and rows find laid-out list rows, dialogView finds the fragment
 * tagged "dialog", and retry carries an activity through the connection-error screen. A change to
 * StubServer.data only shows if it is made before the fetch that reads it, so school flags are set
 * before period() and lateJoiner runs after the student list has loaded. The rules tests bind
 * adapters and models directly and share global lists such as hmResultList, exResultList,
 * selectedStudents and selectedProfile, which they clear or reset themselves.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog
import ir.cyleto.SAMmanager.Adapter.RollCall_Adapter
import ir.cyleto.SAMmanager.Adapter.StHomeWork_Adapter
import ir.cyleto.SAMmanager.Dialogs.ExamResults_Dialoge_Fragment
import ir.cyleto.SAMmanager.Dialogs.HMvisit_Dialoge_Fragment
import ir.cyleto.SAMmanager.Dialogs.RollCall_Dialoge_Fragment
import ir.cyleto.SAMmanager.Dialogs.ST_Brief_Dialoge_Fragment
import ir.cyleto.SAMmanager.Dialogs.exResultList
import ir.cyleto.SAMmanager.Fragments.StDisciplines_Fragment
import ir.cyleto.SAMmanager.models.StHomeWorks
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.exResults
import ir.cyleto.SAMmanager.models.hmResult
import ir.cyleto.SAMmanager.models.hmResultList
import ir.cyleto.SAMmanager.models.rollcallMode
import ir.cyleto.SAMmanager.models.selectedChat
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedSchedule
import ir.cyleto.SAMmanager.models.selectedStudents
import ir.cyleto.SAMmanager.models.studentsList
import ir.cyleto.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import saman.zamani.persiandate.PersianDate
import java.time.LocalDate

/** A tall screen, so that every row of the class's lists and dialogs is laid out at once. */
@Config(qualifiers = "h2000dp")
class ClassPeriodJobsTest : AppTest() {

    /** Home's timetable (schedule tab): the cell of period [time] of class row [row] (0 = 701, 1 = 702) → the class period;
     *  with [down], its first fetch fails and the error screen's "try" fetches again. */
    private fun period(row: Int = 0, time: Int = 0, down: Boolean = false): ClassLesson_Activity {
        // Logs in with the seed's manager through the saved login and Splash_Activity, so the
        // timetable is fetched again for each test.
        val home = home()
        var cell: View? = null
        // The timetable arrives asynchronously, so the loop polls until the class row has a view
        // holder that contains the wanted cell; time 0 picks WI_Cl00 and any other value picks
        // WI_Cl01.
        idleUntil("timetable") {
            cell = home.findViewById<RecyclerView>(R.id.w_Recycler)?.findViewHolderForAdapterPosition(row)?.itemView
                ?.findViewById(if (time == 0) R.id.WI_Cl00 else R.id.WI_Cl01)
            cell != null
        }
        // The server is stopped only after the timetable is on screen, so only the class period's
        // own first fetch fails.
        if (down) StubServer.stop()
        cell!!.performClick()
        val cl = follow(home, ClassLesson_Activity::class.java)
        // With down set, the failed fetch must have opened the error screen; retry waits for it
        // and brings the server back before the real load.
        if (down) retry(cl)
        // The progress view going GONE marks the end of the students fetch; later helpers read
        // studentsList and the tabs only after this.
        idleUntil("students.php") { cl.findViewById<View>(R.id.cl_progress).visibility == View.GONE }
        return cl
    }

    /** [a] opened the error screen: the stand-in is back, "try" is pressed and [a] gets the screen's result. */
    private fun retry(a: android.app.Activity) {
        // follow asserts that the next screen started from a is the error screen, and times out if
        // none is started.
        val err = follow(a, ConnectionErrorActivity::class.java)
        // The server must be running before "try" is pressed, because pressing it fetches again.
        StubServer.start()
        err.findViewById<View>(R.id.cer_try).performClick()
        // Robolectric does not hand results back on its own, so a is given by hand the
        // RESULT_CANCELED answer of the error screen it started.
        shadowOf(a).receiveResult(Intent(a, ConnectionErrorActivity::class.java), android.app.Activity.RESULT_CANCELED, null)
    }

    /** Clicks tab [i] of [a]'s pager and returns the list of that page once it shows rows. */
    private fun tab(a: FragmentActivity, tabs: Int, pager: Int, list: Int, i: Int): RecyclerView {
        // Clicking the tab's view goes through TabLayout's own click handling, which moves the
        // ViewPager to page i.
        a.findViewById<TabLayout>(tabs).getTabAt(i)!!.view.performClick()
        val vp = a.findViewById<ViewPager>(pager)
        var rv: RecyclerView? = null
        idleUntil("tab $i") {
            // The page fragment is read through the pager adapter and polled until its view holds
            // the list and that list has a first row.
            rv = (vp.adapter as FragmentPagerAdapter).getItem(i).view?.findViewById(list)
            // A page whose list stays empty never passes this check and times out after the
            // default 15 seconds.
            rv?.findViewHolderForAdapterPosition(0) != null
        }
        return rv!!
    }

    /**
     * Class period tabs as the tests use them: 0 discipline, 1 exams, 2 homework, 3 students.
     */
    private fun tab(cl: ClassLesson_Activity, i: Int) = tab(cl, R.id.cl_tabs, R.id.cl_viewpager, R.id.pt_recycler, i)
    /**
     * Each adapter position must have a laid-out view holder or the !! throws; the tall h2000dp
     * screen is what keeps every row laid out.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    /**
     * Picks the first row whose text under id starts with start, and throws NoSuchElementException
     * when no row matches.
     */
    private fun row(rv: RecyclerView, id: Int, start: String) = rows(rv).first { text(it, id).startsWith(start) }
    private fun dialogView(a: FragmentActivity): View {
        // Showing a dialog commits its fragment later, so the loop waits until the fragment tagged
        // "dialog" has a view.
        idleUntil("dialog") { a.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        return a.supportFragmentManager.findFragmentByTag("dialog")!!.view!!
    }
    /** The list of a roll-call style dialog once [n] rows show. */
    private fun dialogList(v: View, n: Int): RecyclerView {
        val rv = v.findViewById<RecyclerView>(R.id.rc_RecyclerView)
        // Waits for the exact count n, which after a search is the filtered count, and for the
        // last row to be laid out, so that rows() can read them all.
        idleUntil("$n rows") { rv.adapter?.itemCount == n && rv.findViewHolderForAdapterPosition(n - 1) != null }
        return rv
    }
    /** Student 0020000005 joins class 701 after its list was loaded, with a copy of a row of [table] whose [key] is [id]. */
    private fun lateJoiner(table: String, key: String, id: Int) {
        // Moves the student into classroom 1 in the server data after the class list was loaded,
        // so the next results fetch returns a row for a student the screen does not list.
        StubServer.data["students"]!!.first { it["userName"].asString == "0020000005" }.addProperty("classroomID", 1)
        // The result row is deep-copied so the seed row stays unchanged; the copy keeps the same
        // homework or exam key, with id 99 and the late student's ID.
        StubServer.data[table]!!.add(StubServer.data[table]!!.first { it[key].asInt == id }.deepCopy().apply { addProperty("id", 99); addProperty("studentID", "0020000005") })
    }

    /** With the stand-in down, [open] opens a results dialog that is closed before the error reply is handled. */
    private fun closedBeforeError(cl: ClassLesson_Activity, open: () -> Unit) {
        // The server is down before the dialog opens, so its results request can only end in an
        // error.
        StubServer.stop()
        open()
        // Runs the pending show transaction now, so the dialog's view exists and its cancel button
        // can be clicked.
        cl.supportFragmentManager.executePendingTransactions()
        cl.supportFragmentManager.findFragmentByTag("dialog")!!.view!!.findViewById<View>(R.id.rc_cancel).performClick()
        cl.supportFragmentManager.executePendingTransactions()
        // The sleep lets Volley's network thread fail and post the error; idling the main looper
        // then runs that error callback after the dialog is gone.
        Thread.sleep(500); shadowOf(android.os.Looper.getMainLooper()).idle()
        // The server is restarted before the assertion so the test's following steps can fetch
        // again.
        StubServer.start()
        // A late error from a closed dialog must start nothing, the error screen included.
        assertNull(started(cl))
    }

    /** Persian date of the stand-in's day [days] from today, as the lists print it. */
    private fun pd(days: Long) = LocalDate.now().plusDays(days).let { PersianDate().initGrgDate(it.year, it.monthValue, it.dayOfMonth) }

    /** Students tab → the student whose row starts with [name] → the brief dialog. */
    private fun brief(cl: ClassLesson_Activity, name: String): View {
        // Tab 3 lists the class's students; the row is matched by the start of the name text.
        row(tab(cl, 3), R.id.sti_name, name).performClick()
        val v = dialogView(cl)
        // The type check makes sure the dialog that opened is the student brief and not some other
        // "dialog" fragment.
        assertTrue(cl.supportFragmentManager.findFragmentByTag("dialog") is ST_Brief_Dialoge_Fragment)
        return v
    }

    @Test
    fun job15_rollCallButtonOpensRollCallDialog() {
        // Row 1 is the second class; with down set, the period opens only after passing through
        // the error screen and "try".
        val cl = period(row = 1, down = true)
        val btn = cl.findViewById<TextView>(R.id.cl_dorollcall)
        assertEquals(View.VISIBLE, btn.visibility)
        btn.performClick()
        val v = dialogView(cl)
        assertTrue(cl.supportFragmentManager.findFragmentByTag("dialog") is RollCall_Dialoge_Fragment)
        // The search filters the roll call list down to a single student, so dialogList waits for
        // exactly one row.
        v.findViewById<EditText>(R.id.rc_Search).setText("قاسمی")
        val r = rows(dialogList(v, 1))[0]
        assertEquals("قاسمی مهدی", text(r, R.id.rci_name))
        val sw = r.findViewById<Switch>(R.id.rci_present_switch)
        // A checked, visible switch means the student starts out marked present.
        assertTrue(sw.visibility == View.VISIBLE && sw.isChecked)
        sw.performClick() // marked absent: the class's student list follows
        // The switch writes into the shared studentsList entry, so the class's list shows the
        // absence without another fetch.
        assertFalse(studentsList.first { it.lastName == "قاسمی" }.present)
    }

    @Test
    fun job16_homeworkTabAndVisitResults() {
        // For the first class the roll call button is GONE, while job15 finds it VISIBLE for the
        // second class.
        val cl = period()
        assertEquals(View.GONE, cl.findViewById<View>(R.id.cl_dorollcall).visibility)
        val rv = tab(cl, 2)
        val (visited, open) = rows(rv)
        // Seed homework dates are relative to today: registered 10 days ago and visited 3 days
        // ago.
        val reg = pd(-10); val vis = pd(-3)
        // The list row prints the registration date with double spaces, while the visit line uses
        // slashes.
        assertEquals("${reg.shDay}  ${reg.monthName()}  ${reg.shYear}", text(visited, R.id.hwi_date))
        assertEquals("تاریخ بازدید  : ${vis.shDay}/${vis.monthName()}/${vis.shYear}", text(visited, R.id.hwi_visitDate))
        assertEquals(listOf("بازدید شده", "بازدید نشده"), listOf(text(visited, R.id.hwi_visited), text(open, R.id.hwi_visited)))
        // A homework that was not visited only shows a toast and opens no dialog.
        open.performClick()
        assertEquals("بازدید نشده", ShadowToast.getTextOfLatestToast())
        closedBeforeError(cl) { visited.performClick() }
        // The lesson ID comes from selectedSchedule, which opening the timetable cell set.
        val hwId = StubServer.data["homeworks"]!!.first { it["classroomID"].asInt == 1 && it["lessonID"].asInt == selectedSchedule!!.lesson!!.ID && it["isVisited"].asInt == 1 }["id"].asInt
        lateJoiner("hmMisses", "homeworkID", hwId)
        // Opened again with the server up; the dialog must still list only the class's four loaded
        // students, without the late joiner's extra result row.
        visited.performClick()
        val d = dialogList(dialogView(cl), 4)
        assertTrue(cl.supportFragmentManager.findFragmentByTag("dialog") is HMvisit_Dialoge_Fragment)
        // The results come from hmresult.php with an i parameter, as the stub server's request log
        // shows.
        assertTrue(StubServer.requests.any { it.contains("hmresult.php?i=") })
        val done = row(d, R.id.rci_name, "حسینی")
        // A done homework shows its switch checked; a missed one shows it unchecked with the
        // teacher's description.
        assertTrue(done.findViewById<Switch>(R.id.rci_present_switch).isChecked)
        val missed = row(d, R.id.rci_name, "نوری")
        assertFalse(missed.findViewById<Switch>(R.id.rci_present_switch).isChecked)
        assertEquals("کتاب همراه نداشت", text(missed, R.id.rci_desc))
        val absent = row(d, R.id.rci_name, "صادقی")
        // A student absent from the class gets no switch, only the absent marker.
        assertEquals(View.GONE, absent.findViewById<View>(R.id.rci_present_switch).visibility)
        assertEquals(View.VISIBLE, absent.findViewById<View>(R.id.rci_isAbsent).visibility)
    }

    @Test
    fun job17_examsTabAndScores() {
        val cl = period()
        // Exams tab: the first row has scores recorded and the second does not; the exam date is
        // 14 days back.
        val rv = tab(cl, 1)
        val (scored, open) = rows(rv)
        assertEquals("آزمون کلاسی ۱ فصل ۱ و ۲", text(scored, R.id.hwi_HWName))
        val ex = pd(-14)
        assertEquals("تاریخ امتحان  : ${ex.shDay}/${ex.monthName()}/${ex.shYear}", text(scored, R.id.hwi_visitDate))
        assertEquals(listOf("نمره ثبت شده", "نمره ثبت نشده"), listOf(text(scored, R.id.hwi_visited), text(open, R.id.hwi_visited)))
        open.performClick()
        // An exam without scores only shows a toast.
        assertEquals("هنوز نمره ای برای این امتحان ثبت نشده است", ShadowToast.getTextOfLatestToast())
        closedBeforeError(cl) { scored.performClick() }
        val l = selectedSchedule!!.lesson!!.ID
        val examId = StubServer.data["exams"]!!.first { it["classroomID"].asInt == 1 && it["lessonID"].asInt == l && it["isexamed"].asInt == 1 }["id"].asInt
        lateJoiner("examResults", "examID", examId)
        scored.performClick()
        val v = dialogView(cl)
        assertTrue(cl.supportFragmentManager.findFragmentByTag("dialog") is ExamResults_Dialoge_Fragment)
        // Expected scores come from the server data as Doubles keyed by student ID; their
        // toString, such as "18.0", is what the row must print.
        val scores = StubServer.data["examResults"]!!.filter { it["examID"].asInt == examId }.associate { it["studentID"].asString to it["score"].asDouble }
        var d = dialogList(v, 4)
        // The rows appear before the scores do, and "-" shows until the results fetch fills them
        // in.
        idleUntil("scores") { text(rows(d)[0], R.id.rci_score) != "-" }
        for (s in studentsList)
            assertEquals(scores[s.studentID].toString(), text(row(d, R.id.rci_name, s.lastName), R.id.rci_score))
        // The search narrows the list to one student, whose row also shows the score's descriptive
        // label.
        v.findViewById<EditText>(R.id.rc_Search).setText("نوری")
        d = dialogList(v, 1)
        assertEquals(scores["0020000003"].toString(), text(rows(d)[0], R.id.rci_score))
        assertEquals("قابل قبول", text(rows(d)[0], R.id.rci_desc))
    }

    @Test
    fun job18_disciplineTab() {
        val cl = period()
        // Discipline tab: one positive and one negative point entry, in that order.
        val (plus, minus) = rows(tab(cl, 0))
        assertEquals("امیر حسینی", text(plus, R.id.hwi_HWName))
        assertEquals("مشارکت فعال در کلاس : پاسخ درست به سوالات", text(plus, R.id.hwi_visitDate))
        val d = pd(-5)
        assertEquals("${d.shDay}  ${d.monthName()}  ${d.shYear}", text(plus, R.id.hwi_date))
        assertEquals("امتیاز : 2", text(plus, R.id.hwi_point))
        // Text color follows the sign of the points: green for positive, red for negative.
        assertEquals(Color.GREEN, plus.findViewById<TextView>(R.id.hwi_point).currentTextColor)
        assertEquals("سینا رحیمی", text(minus, R.id.hwi_HWName))
        assertEquals("امتیاز : -1", text(minus, R.id.hwi_point))
        assertEquals(Color.RED, minus.findViewById<TextView>(R.id.hwi_point).currentTextColor)
    }

    @Test
    fun job19_studentBrief() {
        val cl = period()
        // A student marked absent shows the absent marker on the students tab.
        assertEquals(View.VISIBLE, row(tab(cl, 3), R.id.sti_name, "صادقی").findViewById<View>(R.id.sti_isAbsent).visibility)
        var v = brief(cl, "حسینی")
        assertEquals("امیر حسینی", text(v, R.id.sbd_StName))
        assertEquals("غیبت ها : 0", text(v, R.id.sbd_absents))
        assertEquals("میانگین : 18", text(v, R.id.sbd_avg))
        assertEquals("عدم انجام تکلیف : 0", text(v, R.id.sbd_hm))
        // trim drops any spacing around the label, while the double space inside is kept.
        assertEquals("امتیاز مثبت :  2", text(v, R.id.sbd_discipline).trim())
        // The last login is one day back, so the line begins with that day's weekday name.
        assertTrue(text(v, R.id.sbd_lastLog).startsWith("آخرین بازدید در " + pd(-1).dayName()))
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.sbd_ViewProfile).visibility)
        v.findViewById<Button>(R.id.sbd_Cancel).performClick()
        // Waiting for the removal keeps the next brief() from finding the old, closing dialog.
        idleUntil("dismiss") { cl.supportFragmentManager.findFragmentByTag("dialog") == null }
        v = brief(cl, "نوری")
        assertEquals("غیبت ها : 1", text(v, R.id.sbd_absents))
        assertEquals("عدم انجام تکلیف : 3", text(v, R.id.sbd_hm))
        // A student with no recorded login gets a fixed message in place of a date.
        assertEquals("دانش آموز هنوز وارد برنامه نشده است", text(v, R.id.sbd_lastLog))
    }

    @Test
    fun job20_educationalStateAndLessonPage() {
        val cl = period()
        val go = brief(cl, "حسینی").findViewById<View>(R.id.sbd_GoEDU)
        // Any request whose path contains this prefix gets an error page, so the educational state
        // screen opens the error screen.
        StubServer.errorPages += "api05/scmanage/ststatuse" // ststatuse.php answers an error page: the error screen, and "try" fetches again
        go.performClick()
        val es = follow(cl, edu_state_Activity::class.java)
        // The prefix is removed before retry, so the fetch after "try" succeeds.
        StubServer.errorPages.clear()
        retry(es)
        val rv = es.findViewById<RecyclerView>(R.id.es_recycler)
        // The student has three lessons; each row joins lesson name, average and rate.
        idleUntil("ststatuse.php") { rv.adapter?.itemCount == 3 && rv.findViewHolderForAdapterPosition(2) != null }
        assertEquals(listOf("ریاضی 19 1", "علوم تجربی 18 1", "ادبیات فارسی 17 1"),
            rows(rv).map { "${text(it, R.id.esi_lesson)} ${text(it, R.id.esi_avg)} ${text(it, R.id.esi_rate)}" })
        rows(rv)[0].findViewById<View>(R.id.esi_goPage).performClick()
        val sl = follow(es, StLesson_Activity::class.java)
        assertEquals("ریاضی", text(sl.window.decorView, R.id.l_lessonName))
        assertEquals("میانگین نمرات : 19", text(sl.window.decorView, R.id.l_avg))
        // Opens tab i of the student's lesson page and returns its list once it has rows.
        val t = { i: Int -> tab(sl, R.id.l_tabs, R.id.l_viewpager, R.id.st_ct_recycler, i) }
        val (tested, untested) = rows(t(2))
        // A tested exam shows the grade as a Double; an untested one shows the not-tested marker.
        assertEquals("19.0", text(tested, R.id.st_si_grade))
        assertEquals(View.VISIBLE, untested.findViewById<View>(R.id.st_si_NoTested).visibility)
        // the homework's visit date, not its registration date (models/StHomeWorks)
        val hw = t(1)
        val (visited, open) = rows(hw)
        val vis = pd(-3)
        // Single spaces here, unlike the class homework tab's double-spaced dates.
        assertEquals("${vis.shDay} ${vis.monthName()} ${vis.shYear}", text(visited, R.id.st_hwi_date))
        assertEquals(View.VISIBLE, open.findViewById<View>(R.id.st_hwi_NoVisited).visibility)
        // done: no result icon; the row recycled for a homework not done shows that one's result
        assertEquals(View.GONE, visited.findViewById<View>(R.id.st_hwi_ResultKind).visibility)
        (hw.findViewHolderForAdapterPosition(0) as StHomeWork_Adapter.HomeWorkHolder).bindHM(StHomeWorks().apply { isVisited = true; DoHM = false; r_descripte = "بد" })
        assertEquals("بد", text(visited, R.id.st_hwi_Result))
        sl.findViewById<TabLayout>(R.id.l_tabs).getTabAt(0)!!.view.performClick()
        // Points count up on screen, so the loop waits for the final text.
        idleUntil("discipline points") { sl.findViewById<TextView>(R.id.st_dt_P_Points)?.text.toString() == "امتیاز مثبت : 2" }
        // the points page left while its points still count up
        val points = StDisciplines_Fragment.newInstance(0)
        // A fresh points fragment is added and removed at once, and its pending work then runs for
        // about 300 ms; the test passes if nothing throws.
        sl.supportFragmentManager.beginTransaction().add(points, "points").commitNow()
        sl.supportFragmentManager.beginTransaction().remove(points).commitNow()
        Thread.sleep(300); shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun job21_editStudentProfile() {
        // Index 1 of the classes data gets a label that contains another class's name, before the
        // login fetches it.
        StubServer.data["classes"]!![1].addProperty("className", "701 ب") // a label that contains the current class name
        val cl = period()
        brief(cl, "حسینی").findViewById<View>(R.id.sbd_ViewProfile).performClick()
        val ep = follow(cl, edit_profile::class.java)
        ep.findViewById<EditText>(R.id.ep_address).setText("اصفهان، خیابان نو")
        ep.findViewById<EditText>(R.id.ep_phone).setText("09139999999")
        ep.findViewById<View>(R.id.ep_birthDate).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The picker lives in the framework fragmentManager under the tag "tpd", not in the
        // support manager.
        val picker = ep.fragmentManager.findFragmentByTag("tpd") as DatePickerDialog
        val pv = picker.view!!
        // The picker's number fields and button are found by their view tags.
        pv.findViewWithTag<android.widget.NumberPicker>("year").value = 1390
        pv.findViewWithTag<android.widget.NumberPicker>("month").value = 1
        pv.findViewWithTag<android.widget.NumberPicker>("day").value = 1
        pv.findViewWithTag<View>("ok").performClick()
        // The picked Persian date is shown with the month name.
        assertEquals("1/فروردین/1390", text(ep.window.decorView, R.id.ep_birthDate))
        // Spinner position 1 is saved as classroomID "2" in the check below.
        ep.findViewById<Spinner>(R.id.ep_spinner).setSelection(1)
        StubServer.stop() // a failed save keeps the typed address
        ep.findViewById<View>(R.id.ep_save).performClick()
        // The progress dialog closing marks the failed save as handled.
        idleUntil("the failed save") { !ep.pDialog.isShowing }
        assertEquals("اصفهان، خیابان نو", text(ep.window.decorView, R.id.ep_address))
        StubServer.start()
        ep.findViewById<View>(R.id.ep_save).performClick()
        // A successful save finishes the screen and shows a toast.
        idleUntil("post/student.php") { ep.isFinishing }
        assertEquals("تغییرات ذخیره شد", ShadowToast.getTextOfLatestToast())
        val row = StubServer.data["students"]!!.first { it["userName"].asString == "0020000001" }
        // The server row holds the new address and phone, the picked date in Gregorian form and
        // the chosen class.
        assertEquals(listOf("اصفهان، خیابان نو", "09139999999", "2011-03-21", "2"),
            listOf(row["address"].asString, row["phone"].asString, row["birthDate"].asString, row["classroomID"].asString))
    }

    @Test
    fun job22_messageStudent() {
        val cl = period()
        brief(cl, "نوری").findViewById<View>(R.id.sbd_sendMessage).performClick()
        val m = follow(cl, Messaging_Activity::class.java)
        // The messaging screen title is the student's first and last name.
        assertEquals("کیان نوری", text(m.window.decorView, R.id.m_title))
        // selectedChat holds the student's username and the student app's package, which
        // Messaging_Activity reads.
        assertEquals(listOf("0020000003", "ir.cyleto.samstudent"), listOf(selectedChat.username, selectedChat.pakage))
    }

    /** The brief's average in words when the school is descriptive. */
    @Test
    fun rules_briefAverageInWords() {
        // The flag must be set before period(), which logs in and fetches the school data.
        StubServer.data["school"]!![0].addProperty("isDescriptive", 1)
        val cl = period()
        // Averages are expected as words; the four students are compared in this fixed order.
        assertEquals(listOf("خیلی خوب", "خیلی خوب", "خوب", "قابل قبول").map { "میانگین : $it" }, listOf("حسینی", "رحیمی", "نوری", "صادقی").map { n ->
            val v = brief(cl, n)
            text(v, R.id.sbd_avg).also {
                // Each brief is closed, and its removal awaited, before the next one is opened.
                v.findViewById<View>(R.id.sbd_Cancel).performClick()
                idleUntil("dismiss") { cl.supportFragmentManager.findFragmentByTag("dialog") == null }
            }
        })
    }

    /** RollCall_Adapter: what each rollcallMode shows for a present and an absent student, and what its inputs change. */
    @Test
    fun rules_rollCallAdapterModes() {
        // A plain activity provides the context, and the FrameLayout the parent, for inflating
        // rows outside any screen.
        val act = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val parent = FrameLayout(act)
        val here = Students().apply { studentID = "s1"; firstName = "علی"; lastName = "امینی" }
        val away = Students().apply { studentID = "s2"; firstName = "رضا"; lastName = "بهرامی"; present = false }
        // One homework result for each student: the present one did it, the absent one did not and
        // has a description.
        hmResultList.clear(); hmResultList.add(hmResult(1, "s1", "", true)); hmResultList.add(hmResult(1, "s2", "جا گذاشت", false))
        // A score of -1.0 stands for no score and prints as "-".
        exResultList.clear(); exResultList.add(exResults(1, "s1", 17.5, "خوب")); exResultList.add(exResults(1, "s2", -1.0, ""))
        selectedStudents.clear()
        // Creates one holder per position, so each row is bound exactly once.
        fun bind(mode: rollcallMode) = RollCall_Adapter(arrayListOf(here, away), false, mode, LinearLayoutManager(act)).let { a ->
            (0..1).map { i -> a.onCreateViewHolder(parent, 0).also { a.onBindViewHolder(it, i) }.itemView }
        }
        /** One row recycled: bound to here, away, then here again. */
        fun rebind(mode: rollcallMode) = RollCall_Adapter(arrayListOf(here, away), false, mode, LinearLayoutManager(act)).let { a ->
            a.onCreateViewHolder(parent, 0).also { h -> listOf(0, 1, 0).forEach { a.onBindViewHolder(h, it) } }.itemView
        }
        val sw = { v: View -> v.findViewById<Switch>(R.id.rci_present_switch) }
        val vis = { v: View, id: Int -> v.findViewById<View>(id).visibility == View.VISIBLE }

        val (p1, a1) = bind(rollcallMode.ROLLCALL)
        // Names are printed as last name, then first name.
        assertEquals(listOf("امینی علی", "بهرامی رضا"), listOf(text(p1, R.id.rci_name), text(a1, R.id.rci_name)))
        assertTrue(sw(p1).isChecked && !sw(a1).isChecked && vis(a1, R.id.rci_present_switch))

        val (p2, a2) = bind(rollcallMode.ABSENTLIST)
        // In the absent list a present student's row shows an empty name.
        assertEquals(listOf("", "بهرامی رضا"), listOf(text(p2, R.id.rci_name), text(a2, R.id.rci_name)))
        assertFalse(vis(a2, R.id.rci_present_switch))

        val (p3, a3) = bind(rollcallMode.HOMEWORKVISIT)
        assertTrue(sw(p3).isChecked && !vis(p3, R.id.rci_desc))
        assertTrue(!vis(a3, R.id.rci_present_switch) && vis(a3, R.id.rci_isAbsent) && text(a3, R.id.rci_desc) == "جا گذاشت")
        // Clicking the switch clears doHM in the shared list and shows the description field.
        sw(p3).performClick()
        assertFalse(hmResultList[0].doHM)
        assertTrue(vis(p3, R.id.rci_desc))
        // doHM is set back before rebinding, so only the reused row is tested.
        hmResultList[0].doHM = true
        val r3 = rebind(rollcallMode.HOMEWORKVISIT)
        // After the reuse neither student's description has changed, and the row bound last shows
        // an empty one.
        assertEquals(listOf("", "جا گذاشت", ""), listOf(hmResultList[0].descripte, hmResultList[1].descripte, text(r3, R.id.rci_desc)))

        val (p4, a4) = bind(rollcallMode.EXAM)
        // In exam mode the present student shows 17.5 and "خوب", while the -1.0 score shows "-"
        // with no description.
        assertEquals(listOf("17.5", "خوب", "-", ""), listOf(text(p4, R.id.rci_score), text(p4, R.id.rci_desc), text(a4, R.id.rci_score), text(a4, R.id.rci_desc)))
        assertTrue(vis(a4, R.id.rci_isAbsent) && !vis(p4, R.id.rci_present_switch))
        rebind(rollcallMode.EXAM)
        // Rebinding a reused exam row leaves the stored descriptions as they were.
        assertEquals(listOf("خوب", ""), exResultList.map { it.descripte })
        // a descriptive school: leaving the score field that shows the words keeps the score
        selectedProfile.school.sc_IsDescriptive = true
        val score = bind(rollcallMode.EXAM)[0].findViewById<TextView>(R.id.rci_score)
        // The global flag is cleared right after binding so later tests see a normal school, while
        // the row keeps the words it was bound with.
        selectedProfile.school.sc_IsDescriptive = false
        assertEquals("خیلی خوب", score.text.toString())
        score.onFocusChangeListener.onFocusChange(score, false)
        // Leaving the field that shows words must not overwrite the stored numeric score.
        assertEquals(17.5, exResultList[0].score, 0.0)

        val (p5, a5) = bind(rollcallMode.SELECTSTUDENTS)
        // Only a present student gets the select box; an absent one shows the absent marker.
        assertTrue(vis(p5, R.id.rci_select) && !vis(a5, R.id.rci_select) && vis(a5, R.id.rci_isAbsent))
        p5.findViewById<CheckBox>(R.id.rci_select).performClick()
        // Checking adds the student to selectedStudents, and checking again removes it.
        assertEquals(listOf("s1"), selectedStudents.map { it.studentID })
        p5.findViewById<CheckBox>(R.id.rci_select).performClick()
        assertTrue(selectedStudents.isEmpty())
    }

    /** The models read students.php rows the way the class period's tabs use them. */
    @Test
    fun rules_studentsPhpParsing() {
        // The class lookup in Students(json, true) needs classesList, which logging in fills.
        home() // fills classesList, which Students(json, true) looks the class up in
        val base = JSONObject().put("userName", "s1").put("firstName", "علی").put("lastName", "امینی").put("device", "")
            .put("father", "").put("passportNumber", "").put("birthDate", "2011-03-21").put("lastLogin", "2024-01-02 10:20:00")
            .put("classroomID", 1).put("birthLocation", "").put("address", "").put("phone", "").put("healthy", "")
            .put("studentCode", "").put("absents", 2).put("hmresults", 3).put("avg", 15)
        val s = Students(base, true)
        // classroomID 1 gives class "701", and an empty healthy field is shown as "-".
        assertEquals(listOf("701", "-", 2, 3, 15), listOf(s.stClass.className, s.healthy, s.absents, s.hms, s.avg))
        // The Gregorian birth date is converted into Persian year, month and day.
        assertEquals(listOf(1390, 1, 1), listOf(s.birthDate.shYear, s.birthDate.shMonth, s.birthDate.shDay))
        // lastLogin keeps its Gregorian fields together with the hour and minute.
        assertEquals(listOf(2024, 1, 2, 10, 20), listOf(s.lastLog.grgYear, s.lastLog.grgMonth, s.lastLog.grgDay, s.lastLog.hour, s.lastLog.minute))
    }
}
