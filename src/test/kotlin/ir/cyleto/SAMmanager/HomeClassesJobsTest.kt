/*
 * Drives the Home screen, its classes tab and the class screen through Robolectric against
 * StubServer, and checks both what the views show and what the server's data holds after each
 * action. Every test enters through startHome, which stores the manager's credentials, builds
 * Splash_Activity, follows it to Home and then waits in loaded until the schedule has filled the
 * pages. The helpers build on each other: classesTab selects tab 1 and waits for class rows,
 * openClass701 taps the first class, and saveClass submits the class dialog. saveClass reads
 * homeCtl, so it only works after startHome has run in the same test.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import ir.cyleto.SAMmanager.Adapter.Class_Weekly_Adapter
import ir.cyleto.SAMmanager.Adapter.Weekly_Adapter
import ir.cyleto.SAMmanager.Dialogs.Change_Teacher_Dialog_Fragment
import ir.cyleto.SAMmanager.Dialogs.New_Class_Dialog_Fragment
import ir.cyleto.SAMmanager.Dialogs.chooseSC_Dialoge_Fragment
import ir.cyleto.SAMmanager.Fragments.ClassesFragment
import ir.cyleto.SAMmanager.Fragments.Class_Weekly_fragment
import ir.cyleto.SAMmanager.Fragments.Select_Lesson_Fragment
import ir.cyleto.SAMmanager.Fragments.Weekly_fragment
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.classesList
import ir.cyleto.SAMmanager.models.lessonsList
import ir.cyleto.SAMmanager.models.scheduleList
import ir.cyleto.SAMmanager.models.selectedSchedule
import ir.cyleto.SAMmanager.models.studentsList
import ir.cyleto.SAMmanager.models.teachersList
import ir.cyleto.stubserver.StubServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeClassesJobsTest : AppTest() {
    /**
     * The six period cells of a timetable row, in period order; the cell test reads all their
     * texts and uses drop(3) to check the visibility of the last three.
     */
    private val cellIds = listOf(R.id.WI_Cl00, R.id.WI_Cl01, R.id.WI_Cl02, R.id.WI_Cl03, R.id.WI_Cl04, R.id.WI_Cl05)
    /** The seed's Home rows on Saturday and on Friday alike: class, periods 1–3. */
    private val satFri = listOf(
        listOf("کلاس 701", "ریاضی (احمدی)", "علوم تجربی (کریمی)", "ریاضی - علوم تجربی"),
        listOf("کلاس 702", "علوم تجربی (کریمی)", "ادبیات فارسی (موسوی)", ""))
    /**
     * Set only by startHome, and read by saveClass to find the Home created after a dialog is
     * dismissed; a lateinit read before startHome throws.
     */
    private lateinit var homeCtl: ActivityController<Home>

    /** Like [home], then waits for schedule.php to fill the pages. */
    private fun startHome(): Home {
        // The credentials are written before Splash_Activity is built, so they are present when
        // its setup runs; commit writes synchronously, so nothing is still pending at that point.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putString("muser", MANAGER_USER).putString("mpass", MANAGER_PASS).commit()
        // The controller for Home is kept so that recreated can later fetch whichever Home
        // instance it holds.
        homeCtl = followCtl(Robolectric.buildActivity(Splash_Activity::class.java).setup().get(), Home::class.java)
        return loaded(homeCtl.get())
    }

    private fun loaded(h: Home): Home {
        // Both must hold: the progress view hidden and the pager given an adapter, because frag
        // below needs Weekly_fragment's view to exist.
        idleUntil("schedule.php") { h.findViewById<View>(R.id.h_progress).visibility == View.GONE && h.viewPager!!.adapter != null }
        // At least one child must be laid out, since weekRows and row read laid-out rows.
        idleUntil("timetable rows") { rv(frag<Weekly_fragment>(h), R.id.w_Recycler).childCount > 0 }
        // Drains every intent queued so far, so later nextStartedActivity and assertStarted checks
        // see only what the test's own taps started.
        while (shadowOf(h).nextStartedActivity != null) Unit // the permission request
        return h
    }

    /** Waits for a dismiss to recreate the screen of [ctl], and returns the new instance. */
    private fun <T : Activity> recreated(ctl: ActivityController<T>, old: T): T {
        // The check uses reference inequality, so the wait ends as soon as the controller holds a
        // different instance, whatever that instance's state.
        idleUntil("${old.javaClass.simpleName} to be recreated") { ctl.get() !== old }
        return ctl.get()
    }

    private inline fun <reified F : Fragment> frag(a: AppCompatActivity): F {
        // Only a fragment of type F that already has a view counts; fragments without views are
        // ignored.
        idleUntil("${F::class.java.simpleName}") { a.supportFragmentManager.fragments.any { it is F && it.view != null } }
        // When several instances of F exist, for example after a dialog is reopened, the last one
        // with a view is taken as the current one.
        return a.supportFragmentManager.fragments.filterIsInstance<F>().last { it.view != null }
    }

    /**
     * Throws if the fragment has no view; callers get their fragments from frag, which waits for
     * one.
     */
    private fun rv(f: Fragment, id: Int): RecyclerView = f.view!!.findViewById(id)

    /** Day name (or class) and periods 1–3 of every row. */
    private fun weekRows(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { i ->
        listOf(R.id.WI_day, R.id.WI_Cl00, R.id.WI_Cl01, R.id.WI_Cl02).map { text(row(rv, i), it) }
    }

    private fun classesTab(h: Home): RecyclerView {
        // The tab's own view is clicked, so the selection goes through the TabLayout's click
        // handling.
        h.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.view.performClick()
        val r = rv(frag<ClassesFragment>(h), R.id.cfl_Recycler)
        // The adapter can be set after the fragment's view exists, so the wait covers both the
        // adapter and at least one laid-out row.
        idleUntil("class rows") { r.adapter != null && r.childCount > 0 }
        return r
    }

    /**
     * Pairs each class name with its grade line, for example "کلاس 701" with "پایه هفتم - 4 نفر"
     * in job09.
     */
    private fun classRows(r: RecyclerView) = (0 until r.adapter!!.itemCount).map { text(row(r, it), R.id.ci_name) to text(row(r, it), R.id.ci_grade) }

    private fun lessonRows(ca: Class_Activity): List<Pair<String, String>> {
        val r = rv(frag<Select_Lesson_Fragment>(ca), R.id.pt_recycler)
        return (0 until r.adapter!!.itemCount).map { text(row(r, it), R.id.li_Lname) to text(row(r, it), R.id.li_Tname) }
    }

    private fun assertStarted(cls: Class<*>) {
        // Reads the application's shadow, so it sees intents started by any activity or fragment;
        // each call consumes the next intent in the queue.
        val i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertNotNull("${cls.simpleName} started", i)
        // Only the component class is compared; tests read selectedSchedule afterwards to see what
        // the tap chose.
        assertEquals(cls.name, i.component!!.className)
    }

    private fun openClass701(): ActivityController<Class_Activity> {
        val home = startHome()
        row(classesTab(home), 0).performClick()
        // Row 0 of the classes tab is class 701, which has timetabled lessons and so opens
        // Class_Activity rather than showing a toast.
        return followCtl(home, Class_Activity::class.java)
    }

    /**
     * Taps the previous arrow prev times and then the next arrow next times; the arrows stop at
     * the ends of the week, so 7 taps back reach day 0 from any of the seven days.
     */
    private fun goToDay(wf: Weekly_fragment, prev: Int, next: Int) {
        repeat(prev) { wf.view!!.findViewById<View>(R.id.w_previewsDay).performClick() }
        repeat(next) { wf.view!!.findViewById<View>(R.id.w_nextDay).performClick() }
    }

    @Test
    fun job08_homeShowsHeaderAndTheDaysTimetable() {
        val home = startHome()
        assertEquals("دبیرستان دوره اول نمونه سام - مدیر", text(home.window.decorView, R.id.h_school))
        assertEquals("علی مدیری", text(home.window.decorView, R.id.h_user))
        assertNotNull(home.findViewById<ImageView>(R.id.H_ProfileImage).drawable)
        // Home opens on tab 2, the weekly timetable, not on the classes tab at 1.
        assertEquals(2, home.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        val wf = frag<Weekly_fragment>(home)
        val rv = rv(wf, R.id.w_Recycler)
        // Seven taps back reach the first day from any start, and seven taps forward then reach
        // the last.
        goToDay(wf, 7, 0)
        assertEquals("شنبه", text(wf.view!!, R.id.w_date))
        // In the seed, Saturday's rows and Friday's rows are the same, so one expected list serves
        // both days.
        assertEquals(satFri, weekRows(rv))
        goToDay(wf, 0, 7)
        assertEquals("جمعه", text(wf.view!!, R.id.w_date))
        assertEquals(satFri, weekRows(rv))

        // Cell 0 of the first row holds a single lesson, so the tap starts ClassLesson_Activity
        // directly and sets selectedSchedule to that timetable row, id 37.
        row(rv, 0).findViewById<View>(R.id.WI_Cl00).performClick()
        assertStarted(ClassLesson_Activity::class.java)
        assertEquals(37, selectedSchedule!!.Scd_ID)
        // Cell 2 holds two lessons, so the tap opens the chooser dialog, with one button per
        // lesson, instead of starting an activity.
        row(rv, 0).findViewById<View>(R.id.WI_Cl02).performClick()
        val ch = frag<chooseSC_Dialoge_Fragment>(home)
        assertEquals(listOf("ریاضی (احمدی)", "علوم تجربی (کریمی)"), listOf(R.id.cs_sc1, R.id.cs_sc2).map { text(ch.view!!, it) })
        // The second button selects the second lesson's schedule row, id 40.
        ch.view!!.findViewById<Button>(R.id.cs_sc2).performClick()
        assertStarted(ClassLesson_Activity::class.java)
        assertEquals(40, selectedSchedule!!.Scd_ID)
    }

    @Test
    fun job09_classesTabListsClassesAndOpensOnlyTimetabledOnes() {
        val home = startHome()
        val r = classesTab(home)
        assertEquals(listOf("کلاس 701" to "پایه هفتم - 4 نفر", "کلاس 702" to "پایه هفتم - 3 نفر", "کلاس 801" to "پایه هشتم - 2 نفر"), classRows(r))
        // Row 2, class 801, has no schedule rows, so the tap shows a toast and starts no activity.
        row(r, 2).performClick()
        assertEquals("درسی برای این کلاس ثبت نشده است", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)
        row(r, 0).performClick()
        val i = shadowOf(home).nextStartedActivity
        assertEquals(Class_Activity::class.java.name, i.component!!.className)
        // The class id is passed as the int extra "id"; class 701 has id 1, and the default of 0
        // would mean the extra is absent.
        assertEquals(1, i.getIntExtra("id", 0))
    }

    /** Fills the class dialog, sends it, waits for the stand-in row named [name] and the re-fetched Home. */
    private fun saveClass(home: Home, name: String, gradePos: Int): Home {
        val d = frag<New_Class_Dialog_Fragment>(home)
        d.view!!.findViewById<TextView>(R.id.nc_className).text = name
        d.view!!.findViewById<Spinner>(R.id.nc_grades).setSelection(gradePos)
        d.view!!.findViewById<View>(R.id.nc_register).performClick()
        // Waits on the server's stored classes for a row with the new name, so the post is known
        // to have arrived before the swapped Home is awaited.
        idleUntil("post/class.php") { StubServer.data["classes"]!!.any { it["className"].asString == name } }
        // recreated returns the new Home from homeCtl, and loaded waits for it to fetch the
        // schedule again before the caller reads it.
        return loaded(recreated(homeCtl, home))
    }

    @Test
    fun job10_createClass() {
        val home = startHome()
        // The fragment's view is captured before switching tabs; the floating buttons belong to
        // it.
        val cf = frag<ClassesFragment>(home).view!!
        classesTab(home)
        // The main floating button is opened first to show the new-class action.
        cf.findViewById<View>(R.id.cfl_floatingbutton).performClick()
        cf.findViewById<View>(R.id.cfl_fab_newClass).performClick()
        // Spinner position 6 is stored as gradeID 7, and in job11 position 7 becomes gradeID 8, so
        // position p stores grade p + 1.
        val home2 = saveClass(home, "703", 6)
        val c = StubServer.data["classes"]!!.single { it["className"].asString == "703" }
        assertEquals(listOf(7, 1), listOf(c["gradeID"].asInt, c["schoolID"].asInt))
        // At least two schedule requests: the first load and the reload of the recreated Home.
        assertTrue(StubServer.requests.count { it.contains("scmanage/schedule") } >= 2)
        // The new class comes last in the list and has no students.
        assertEquals("کلاس 703" to "پایه هفتم - 0 نفر", classRows(classesTab(home2)).last())
    }

    @Test
    fun job11_renameClassAndChangeGrade() {
        val home = startHome()
        row(classesTab(home), 1).findViewById<View>(R.id.ci_edit).performClick()
        var d = frag<New_Class_Dialog_Fragment>(home).view!!
        d.findViewById<TextView>(R.id.nc_className).text = "" // refused, then Cancel: the class keeps its name
        d.findViewById<View>(R.id.nc_register).performClick()
        d.findViewById<View>(R.id.nc_Cancel).performClick()
        // The dialog is opened again on row 1; its fields come from the stored class, which shows
        // the refused empty name was not saved.
        row(classesTab(home), 1).findViewById<View>(R.id.ci_edit).performClick()
        d = frag<New_Class_Dialog_Fragment>(home).view!!
        assertEquals(listOf("تغییر نام کلاس", "702"), listOf(text(d, R.id.nc_title), text(d, R.id.nc_className)))
        assertEquals(6, d.findViewById<Spinner>(R.id.nc_grades).selectedItemPosition)
        StubServer.stop() // job 7 from the dialog: the error screen is not left behind the progress dialog
        // With the server down, the register tap ends at ConnectionErrorActivity, and by then the
        // latest dialog must already be closed.
        d.findViewById<View>(R.id.nc_register).performClick()
        follow(home, ConnectionErrorActivity::class.java)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The server is restarted before saving, so the second attempt goes through the normal
        // path.
        StubServer.start()
        val home2 = saveClass(home, "702 ب", 7)
        // Position 7 is stored as gradeID 8 on class id 2; the class keeps its three students.
        assertEquals(8, StubServer.data["classes"]!!.single { it["id"].asInt == 2 }["gradeID"].asInt)
        assertEquals("کلاس 702 ب" to "پایه هشتم - 3 نفر", classRows(classesTab(home2))[1])
    }

    @Test
    fun job12_classScreenShowsLessonsAndWeeklyTable() {
        val ca = openClass701().get()
        // The class screen is headed by the class name and the grade line that the classes tab
        // showed.
        assertEquals(listOf("کلاس 701", "پایه هفتم - 4 نفر"), listOf(text(ca.window.decorView, R.id.c_className), text(ca.window.decorView, R.id.c_gradeName)))
        // Each lesson row pairs the lesson name with the teacher's full name, not the short form
        // used in timetable cells.
        assertEquals(listOf("ریاضی" to "رضا احمدی", "علوم تجربی" to "مریم کریمی", "ادبیات فارسی" to "حسن موسوی"), lessonRows(ca))
        val w = rv(frag<Class_Weekly_fragment>(ca), R.id.cw_Recycler)
        idleUntil("weekly rows") { w.adapter != null }
        // Six weekly rows, one for each day from Saturday to Thursday; Friday is left out.
        assertEquals(6, w.adapter!!.itemCount)
        assertEquals(listOf("شنبه", "ریاضی (احمدی)", "علوم تجربی (کریمی)", "ریاضی - علوم تجربی"), weekRows(w)[0])

        // Tapping lesson row 2 sets a selectedSchedule made from class 1 and lesson 3, not a
        // timetable row with a slot.
        row(rv(frag<Select_Lesson_Fragment>(ca), R.id.pt_recycler), 2).performClick()
        assertStarted(ClassLesson_Activity::class.java)
        assertEquals(listOf(1, 3), listOf(selectedSchedule!!.classroom!!.ID, selectedSchedule!!.lesson!!.ID))
        // A single-lesson cell on the class screen also sets selectedSchedule to that timetable
        // row, id 1.
        row(w, 0).findViewById<View>(R.id.WI_Cl00).performClick()
        assertStarted(ClassLesson_Activity::class.java)
        assertEquals(1, selectedSchedule!!.Scd_ID)
        // A two-lesson cell opens the same chooser dialog as on Home.
        row(w, 0).findViewById<View>(R.id.WI_Cl02).performClick()
        assertEquals("علوم تجربی (کریمی)", text(frag<chooseSC_Dialoge_Fragment>(ca).view!!, R.id.cs_sc2))
    }

    @Test
    fun job13_changeLessonTeacher() {
        val ctl = openClass701()
        val ca = ctl.get()
        // A lambda, because the edit button is tapped twice, each time on the row that exists at
        // that moment.
        val edit = { row(rv(frag<Select_Lesson_Fragment>(ca), R.id.pt_recycler), 2).findViewById<View>(R.id.li_edit).performClick() }
        edit()
        var d = frag<Change_Teacher_Dialog_Fragment>(ca).view!!
        // closed before the search reply comes: the reply is dropped
        d.findViewById<TextView>(R.id.ctd_search).text = "0011000004"
        d.findViewById<View>(R.id.ctd_goSearch).performClick()
        d.findViewById<View>(R.id.ctd_Cancel).performClick()
        // Pending fragment transactions run now, so the cancelled dialog is removed before its
        // search reply can arrive.
        ca.supportFragmentManager.executePendingTransactions()
        // Real time passes so the search reply can return, then the main looper runs its
        // callbacks, and the test goes on only after that reply has been handled.
        Thread.sleep(500); shadowOf(android.os.Looper.getMainLooper()).idle()
        edit()
        d = frag<Change_Teacher_Dialog_Fragment>(ca).view!!
        d.findViewById<TextView>(R.id.ctd_search).text = "0011000004"
        d.findViewById<View>(R.id.ctd_goSearch).performClick()
        // The new-teacher block becomes visible only once teachers.php has answered with a match.
        idleUntil("teachers.php") { d.findViewById<View>(R.id.ctd_newTeacher).visibility == View.VISIBLE }
        assertEquals(listOf("زهرا", "رضایی"), listOf(text(d, R.id.ctd_firstName), text(d, R.id.ctd_lastName)))
        // Selecting saves the teacher and dismisses the dialog, which recreates Class_Activity;
        // recreated returns the new instance from the controller.
        d.findViewById<View>(R.id.ctd_select).performClick()
        val ca2 = recreated(ctl, ca)
        // Every schedule row of class 1 with lesson 3 now holds the new teacher id, not just a
        // single period.
        assertEquals(setOf("0011000004"), StubServer.data["schedule"]!!.filter { it["classroomID"].asInt == 1 && it["lessonID"].asInt == 3 }.map { it["teacherID"].asString }.toSet())
        assertTrue(ca2.supportFragmentManager.fragments.none { it is Change_Teacher_Dialog_Fragment })
        assertEquals("ادبیات فارسی" to "زهرا رضایی", lessonRows(ca2)[2])
        // The other lessons keep their teachers.
        assertEquals("ریاضی" to "رضا احمدی", lessonRows(ca2)[0])
    }

    @Test
    fun job14_openClassPeriod() {
        val home = startHome()
        val wf = frag<Weekly_fragment>(home)
        // Back to Saturday, so cell 0 of row 0 is class 701's first period, a single lesson.
        goToDay(wf, 7, 0)
        row(rv(wf, R.id.w_Recycler), 0).findViewById<View>(R.id.WI_Cl00).performClick()
        val cl = follow(home, ClassLesson_Activity::class.java)
        // The lesson screen hides its progress view once it has loaded the students.
        idleUntil("students.php") { cl.findViewById<View>(R.id.cl_progress).visibility == View.GONE }
        // The request carries class 1, lesson 1 and t=0; the date value that follows is not
        // checked.
        assertTrue(StubServer.requests.any { it.contains("scmanage/students.php?cl_id=1&l=1&t=0&date=") })
        val v = cl.window.decorView
        assertEquals(listOf("رضا احمدی", "اول", "ریاضی کلاس  701"), listOf(R.id.cl_tName, R.id.cl_timnuum, R.id.cl_lessonName).map { text(v, it) })
        val tabs = cl.findViewById<TabLayout>(R.id.cl_tabs)
        assertEquals(listOf("انضباطی/تشویقی ", "امتحانات", "تکالیف", "دانش آموزان"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The last tab, the students tab, is the one selected at first.
        assertEquals(3, tabs.selectedTabPosition)
        assertTrue(text(v, R.id.cl_date).startsWith("شنبه "))
        // studentsList holds class 701's four students.
        assertEquals(4, studentsList.size)
        assertEquals(View.GONE, cl.findViewById<View>(R.id.cl_dorollcall).visibility)
    }

    @Test
    fun rules_scheduleParsingLinksTheLoadedLists() {
        startHome()
        // Every schedule row from the server is parsed into scheduleList; none is dropped.
        assertEquals(StubServer.data["schedule"]!!.size, scheduleList.size)
        // Schedule(JSONObject) looks up its ids in classesList, lessonsList and teachersList, so
        // startHome must have loaded those lists first.
        val s = Schedule(JSONObject("""{"id":99,"classroomID":2,"lessonID":3,"teacherID":"0011000003","dayNum":4,"timeNum":5}"""))
        assertEquals(listOf("702", "ادبیات فارسی", "موسوی", "4", "5"), listOf(s.classroom!!.className, s.lesson!!.name, s.teacher!!.lastName, "${s.scd_DayNum}", "${s.scd_TimeNum}"))
        // unknown ids link to nothing
        val u = Schedule(JSONObject("""{"id":98,"classroomID":9,"lessonID":9,"teacherID":"x","dayNum":0,"timeNum":0}"""))
        assertTrue(u.classroom == null && u.lesson == null && u.teacher == null)
        // a missing link key leaves empty objects and the error in the teacher's last name
        val m = Schedule(JSONObject("""{"id":97,"classroomID":1,"lessonID":1,"dayNum":0,"timeNum":0}"""))
        // Although classroomID and lessonID are both 1, the classroom and lesson come back with ID
        // 0, so one missing key leaves all three links unset.
        assertEquals(listOf(0, 0), listOf(m.classroom!!.ID, m.lesson!!.ID))
        assertTrue(m.teacher!!.lastName.contains("JSONException"))
        // a missing day or period throws
        try { Schedule(JSONObject("""{"id":96,"classroomID":1,"lessonID":1,"teacherID":"0011000001","timeNum":0}""")); throw AssertionError("no throw") } catch (e: JSONException) {}
    }

    @Test
    fun rules_dayArrowsStayInTheWeekAndClassTableShowsSatToThu() {
        val home = startHome()
        val wf = frag<Weekly_fragment>(home)
        val date = wf.view!!.findViewById<TextView>(R.id.w_date)
        // Ten taps back stop at day 0. The date text is white only when the shown day is today and
        // light grey otherwise.
        goToDay(wf, 10, 0)
        assertEquals(0, wf.date.dayOfWeek())
        assertEquals(if (wf.dayofweek == 0) Color.WHITE else Color.LTGRAY, date.currentTextColor)
        goToDay(wf, 0, 10)
        assertEquals(6, wf.date.dayOfWeek())
        // Six taps back return to day 0, and dayofweek taps forward land on today, which turns the
        // date text white.
        goToDay(wf, 6, wf.dayofweek)
        assertEquals(wf.dayofweek, wf.date.dayOfWeek())
        assertEquals(Color.WHITE, date.currentTextColor)
        // the class table lists Saturday..Thursday only, though the seed has Friday lessons
        row(classesTab(home), 0).performClick()
        val ca = follow(home, Class_Activity::class.java)
        val w = rv(frag<Class_Weekly_fragment>(ca), R.id.cw_Recycler)
        idleUntil("weekly rows") { w.adapter != null }
        // Still six rows, although the server's schedule has rows with dayNum 6.
        assertEquals(6, w.adapter!!.itemCount)
        assertTrue(StubServer.data["schedule"]!!.any { it["dayNum"].asInt == 6 })
    }

    /** A schedule row of class 701 at [time] with lesson [l] (0 = none) and teacher [t]. */
    private fun sc(time: Int, l: Int, t: Int) = Schedule().apply {
        // l = 0 gives an empty Lesson(), which is used for the cell that must open nothing; any
        // other value indexes lessonsList from 1.
        classroom = classesList[0]; lesson = if (l == 0) ir.cyleto.SAMmanager.models.Lesson() else lessonsList[l - 1]
        teacher = teachersList[t]; scd_TimeNum = time
    }

    @Test
    fun rules_cellWithOneTwoOrThreeLessons() {
        val home = startHome()
        // A bare RecyclerView with a layout manager, used only as the parent passed to
        // onCreateViewHolder.
        val parent = RecyclerView(home).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(home) }
        // One day's list: period 0 has one lesson, period 1 two, period 2 three, period 3 an empty
        // lesson, period 4 one, and period 5 none.
        val h = Weekly_Adapter(arrayListOf(listOf(sc(0, 1, 0), sc(1, 1, 0), sc(1, 2, 1), sc(2, 1, 0), sc(2, 2, 1), sc(2, 3, 2), sc(3, 0, 0), sc(4, 2, 1))))
            .let { a -> a.onCreateViewHolder(parent, 0).also { a.onBindViewHolder(it, 0) } }.itemView
        // Period 1 joins its two lesson names with " - " and names no teacher. Period 2, with
        // three lessons, stays blank. Period 3 shows only " (احمدی)" because its lesson has no
        // name.
        assertEquals(listOf("ریاضی (احمدی)", "ریاضی - علوم تجربی", "", " (احمدی)", "علوم تجربی (کریمی)", ""), cellIds.map { text(h, it) })
        // periods after the third show up to the last one used
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), cellIds.drop(3).map { h.findViewById<View>(it).visibility })
        // three lessons, or one without a lesson id, open nothing
        h.findViewById<View>(R.id.WI_Cl02).performClick()
        h.findViewById<View>(R.id.WI_Cl03).performClick()
        // Runs queued main-thread work, so any activity start or dialog caused by the two taps
        // would already be recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(home).nextStartedActivity)
        assertTrue(home.supportFragmentManager.fragments.none { it is chooseSC_Dialoge_Fragment })
        // the class table names the class instead of the teacher in teacher mode
        val cw = Class_Weekly_Adapter(arrayListOf(listOf(sc(0, 1, 0), sc(1, 1, 0), sc(1, 2, 1)), listOf()), true)
        val ch = cw.onCreateViewHolder(parent, 0).also { cw.onBindViewHolder(it, 0) }
        val c = ch.itemView
        assertEquals(listOf("شنبه", "ریاضی (701)", "ریاضی - علوم تجربی"), listOf(R.id.WI_day, R.id.WI_Cl00, R.id.WI_Cl01).map { text(c, it) })
        // the row recycled for a day without lessons keeps none of Saturday's
        cw.onBindViewHolder(ch, 1)
        assertEquals(listOf("یکشنبه", "", ""), listOf(R.id.WI_day, R.id.WI_Cl00, R.id.WI_Cl01).map { text(c, it) })
    }
}
