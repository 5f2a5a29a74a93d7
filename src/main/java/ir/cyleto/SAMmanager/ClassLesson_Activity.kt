/*
 * Shows one scheduled class period from the shared selectedSchedule: the teacher's picture and
 * name, the period name, the date, and the lesson and class title. On create, the schedule's date
 * is moved to the period's weekday, then getStudents fetches students, absences, homework, exams
 * and discipline records for that class, lesson, period and date into shared lists. The pager tabs
 * are built, and the progress bar hidden, only after a successful response. On failure a
 * connection error screen opens with request code 100, and its result triggers another fetch. The
 * roll-call button opens a dialog and is hidden when the response reports a nonzero rollcall
 * value.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import ir.cyleto.SAMmanager.Dialogs.RollCall_Dialoge_Fragment
import ir.cyleto.SAMmanager.Fragments.HomeWork_Fragment
import ir.cyleto.SAMmanager.Fragments.students_fragment
import ir.cyleto.SAMmanager.models.Absent
import ir.cyleto.SAMmanager.models.Discipline
import ir.cyleto.SAMmanager.models.Exams
import ir.cyleto.SAMmanager.models.HomeWorks
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.ex_hm_Mode
import ir.cyleto.SAMmanager.models.rollcallMode
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.disciplineList
import ir.cyleto.SAMmanager.models.examList
import ir.cyleto.SAMmanager.models.homeWorksList
import ir.cyleto.SAMmanager.models.selectedSchedule
import ir.cyleto.SAMmanager.models.studentsList

import java.util.ArrayList

import kotlinx.android.synthetic.main.classlesson_layout.*

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class ClassLesson_Activity : AppCompatActivity() {
    /**
     * Ordinal period names indexed directly by scd_TimeNum, so only values 0 to 5 can be shown.
     */
    val timeName = arrayListOf("اول", "دوم", "سوم", "چهارم", "پنجم", "ششم")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.classlesson_layout)
        // set date Based on time num
        val dayNum = selectedSchedule?.scd_DayNum
        // Shifts the date by the scheduled day number minus its current weekday; for example, day
        // 3 with the date on weekday 1 adds 2 days. This changes the shared schedule's date in
        // place, so a later onCreate adds 0.
        selectedSchedule!!.date.addDay(dayNum!! - selectedSchedule!!.date.dayOfWeek())
        // set Teacher image
        Glide.with(this).load("${BASE_USER_PIC_URL}${selectedSchedule!!.teacher!!.ID}.jpg").centerCrop()
            .placeholder(R.drawable.user).into(cl_tImage)
        // set teacher name
        cl_tName.text = "${selectedSchedule!!.teacher!!.firstName} ${selectedSchedule!!.teacher!!.lastName}"
        val date = selectedSchedule!!.date
        cl_timnuum.text = timeName[selectedSchedule!!.scd_TimeNum]
        cl_date.text = "${date.dayName()} ${date.shDay} ${date.monthName()}"
        cl_lessonName.text = selectedSchedule!!.lesson!!.name + ' ' + getString(R.string._class) + "  " + selectedSchedule!!.classroom!!.className
        // The pager is not set up here; start is called from the response callback once the shared
        // lists are filled.
        getStudents()
        cl_goback.setOnClickListener {
            finish()
        }
        cl_dorollcall.setOnClickListener {
            RollCall_Dialoge_Fragment.newInstance(rollcallMode.ROLLCALL).show(supportFragmentManager, "dialog")
        }

    }

    override fun onResume() {
        super.onResume()
        // Resetting to the no-item entry on every resume keeps no tab looking selected; only the
        // home item finishes this screen.
        cl_bottomNavigation.selectedItemId = R.id.bnm_Noitem
        cl_bottomNavigation.setOnNavigationItemSelectedListener {
            if (it.itemId == R.id.bnm_home) finish()
            // Returning true lets the tapped item show as selected.
            true
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        application.cacheDir.delete()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the connection error screen: the class period is fetched again.
        if (requestCode == 100) getStudents()
    }

    fun start() {
        setupViewPager(cl_viewpager)
        cl_tabs.setupWithViewPager(cl_viewpager)
        // Selects the last tab, which is the students tab because setupViewPager adds it last.
        cl_tabs.getTabAt(cl_tabs.tabCount - 1) !!.select()
        cl_progress.visibility = View.GONE
    }

    fun getStudents() {
        cl_progress.visibility = View.VISIBLE
        // The shared lists are emptied first, so a repeated fetch after the error screen does not
        // add duplicate entries.
        studentsList.clear()
        homeWorksList.clear()
        examList.clear()
        disciplineList.clear()
        val queue = Volley.newRequestQueue(this)
        // Together with setShouldCache(false) below, each fetch asks the server again instead of
        // reusing a stored response.
        queue.cache.clear()
        // Packs the Gregorian date as yyyymmdd; for example, year 2021, month 3, day 7 gives
        // 20210307.
        val fulldate = (selectedSchedule!!.date.grgYear * 10000) + (selectedSchedule!!.date.grgMonth * 100) + selectedSchedule!!.date.grgDay
        val url = "${BASE_URL}students.php" + "?cl_id=${selectedSchedule!!.classroom!!.ID}&l=${selectedSchedule!!.lesson!!.ID}&t=${selectedSchedule!!.scd_TimeNum}&date=$fulldate"
        // Request a string response from the provided URL.
        val jsonRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                val ob = JSONObject(response)
                // Each of these keys, and the int rollcall, must be present; a missing key throws
                // JSONException inside the listener, before start runs.
                val studentsJ = ob.getJSONArray("students")
                val absents = ob.getJSONArray("absents")
                val hms = ob.getJSONArray("hm")
                val exams = ob.getJSONArray("exam")
                val disciplines = ob.getJSONArray("descipline")
                // create students List
                for (i in 0 until studentsJ.length()) {
                    val s = studentsJ.getJSONObject(i)
                    val student = Students(s, true)
                    studentsList.add(student)
                }
                // set absents
                for (i in 0 until absents.length()) {
                    val s = absents.getJSONObject(i)
                    val abs = Absent()
                    abs.studentID = s.getString("studentID")
                    // Marks the last student with a matching ID as absent. An ID that matches no
                    // student makes indexOfLast return -1, and the index then throws.
                    studentsList[studentsList.indexOfLast { it.studentID == abs.studentID }].present = false
                }
                // set Hms
                for (i in 0 until hms.length()) {
                    val s = hms.getJSONObject(i)
                    homeWorksList.add(HomeWorks(s))
                }
                // set Exams
                for (i in 0 until exams.length()) {
                    val s = exams.getJSONObject(i)
                    examList.add(Exams(s))
                }
                // set Desciplines
                for (i in 0 until disciplines.length()) {
                    val s = disciplines.getJSONObject(i)
                    disciplineList.add(Discipline(s))
                }
                // A nonzero rollcall value hides the button so the roll-call dialog cannot be
                // opened again for this period.
                if (ob.getInt("rollcall") != 0) cl_dorollcall.visibility = View.GONE else cl_dorollcall.visibility = View.VISIBLE
                // Runs only after all five arrays are parsed, so the fragments see complete lists.
                start()
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                // The progress bar stays visible here, since only start() hides it; the error
                // screen's result fetches again.
                startActivityForResult(Intent(this, ConnectionErrorActivity::class.java), 100)
            })
        jsonRequest.setShouldCache(false)
        queue.add(jsonRequest)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Tabs are added in the order discipline, exam, homework, students, and that order sets
        // their positions.
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(HomeWork_Fragment.newInstance(ex_hm_Mode.DISCIPLINE), "انضباطی/تشویقی ")
        adapter.addFragment(HomeWork_Fragment.newInstance(ex_hm_Mode.EXAM), getString(R.string.examName))
        adapter.addFragment(HomeWork_Fragment.newInstance(ex_hm_Mode.HOMEWORK), "تکالیف")
        adapter.addFragment(students_fragment(), "دانش آموزان")
        viewPager.adapter = adapter
    }

    /**
     * Holds fragments and titles in two parallel lists filled together by addFragment, so one
     * position indexes both; a position at or past the count throws.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

}
