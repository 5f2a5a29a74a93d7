/*
 * Lets a user build or edit one grade's final-exam timetable and posts it to the server. onCreate
 * collects the distinct grades from classesList and builds the lesson choices for the selected
 * grade from scheduleList. In new mode it seeds one row per lesson, and in edit mode it loads the
 * stored rows whose grade and name come from the intent. The grade and lesson spinners then change
 * newFinalExams, the list backing the RecyclerView, and each change is followed by
 * notifyDataSetChanged. Register turns the rows into JSON for sendFinalExams, which POSTs them,
 * replaces allFinalExams with the reply and closes the activity.
 */
package ir.cyleto.SAMmanager

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView

import ir.cyleto.SAMmanager.Adapter.finalExam_Adapter
import ir.cyleto.SAMmanager.models.FinalExam
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.allFinalExams
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.classesList
import ir.cyleto.SAMmanager.models.scheduleList

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Add_FinalExams_Activity : AppCompatActivity() {
    /**
     * Read from the "changeSch" extra; when true, the screen edits the stored rows for the
     * "gradeid" and "examName" extras instead of creating a new timetable.
     */
    var isChangeExamsSchMod = false
    /**
     * Rows shown in the RecyclerView; rows whose descripte is "delete" stay in the list, and only
     * new-mode registration filters them out.
     */
    private var newFinalExams = ArrayList<FinalExam>()
    /**
     * Parallel to gradeID: index i here is the label for gradeID[i], and the grade spinner
     * position indexes both lists.
     */
    var gradeNames = ArrayList<String>()
    var gradeID = ArrayList<Int>()
    var lessonNames = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add__final_exams_layout)
        //*********تنظیم پایه ها**************************
        for (i in classesList) {
            // Keeps the first class seen for each grade, so classes with grades 10, 10, 11 give
            // gradeID [10, 11].
            if (!gradeID.contains(i.grade)) {
                gradeNames.add(i.gradeName)
                gradeID.add(i.grade)
            }
        }
        findViewById<Spinner?>(R.id.afe_grade).adapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_dropdown_item, gradeNames
        )
        // Throws if the activity is started with no extras at all.
        isChangeExamsSchMod = intent.extras!!.getBoolean("changeSch", false)
        // In edit mode the grade spinner shows the schedule's grade before the lessons are built
        // for it.
        if (isChangeExamsSchMod)
            findViewById<Spinner>(R.id.afe_grade).setSelection(gradeID.indexOf(intent.extras!!.getInt("gradeid", 0)))
        //*********تنظیم درس ها**************************
        lessonNames.add(getString(R.string.addOtherLesson));
        // A local var captured by both spinner listeners, so the list reassigned by the grade
        // listener is the one the lesson listener indexes.
        lateinit var lessonList: List<Schedule>
        // Lessons of the selected grade, one entry per lesson ID, ordered by classroom ID.
        lessonList = scheduleList.filter {
            it.classroom!!.grade == gradeID[findViewById<Spinner>(R.id.afe_grade).selectedItemPosition]
        }.distinctBy { it.lesson!!.ID }.sortedBy { it.classroom!!.ID }
        lessonList.forEach {
            lessonNames.add(it.lesson!!.name + " " + it.classroom!!.gradeName)
        }
        findViewById<Spinner?>(R.id.afe_addLessonSpinner).adapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_dropdown_item, lessonNames
        )

        //*********دریافت اطلاعات از intent**************************
        if (isChangeExamsSchMod) {
            findViewById<TextView>(R.id.afe_title).text = getString(R.string.editExams)
            findViewById<LinearLayout>(R.id.afe_scoreLostOptions).visibility = View.GONE

            // This local shadows the field.
            val gradeID = intent.extras!!.getInt("gradeid", 0)
            val name = intent.extras!!.getString("examName", "")
            // Edit mode loads every stored exam with the same grade and name and orders them by
            // date.
            newFinalExams.clear()
            allFinalExams.forEach {
                if (it.grade == gradeID && it.name == name)
                    newFinalExams.add(it)
            }
            newFinalExams.sortBy{it.exDate.toDate()}
        } else {
            // Seeds one row per distinct lesson name in the grade, each dated today plus the
            // number of rows so far, so three lessons get today, tomorrow and the day after, all
            // at 08:00.
            for (i in scheduleList) {
                val foundedLessonName = newFinalExams.filter {
                    it.lessonName == i.lesson!!.name
                }
                if (foundedLessonName.isEmpty() && i.classroom!!.grade == gradeID[findViewById<Spinner>(R.id.afe_grade).selectedItemPosition]) {
                    newFinalExams.add(FinalExam(i.lesson!!.name, PersianDate(Calendar.getInstance(TimeZone.getDefault()).time).addDay(newFinalExams.size), "08:00"))
                }
            }
        }
        findViewById<RecyclerView?>(R.id.afe_Recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView?>(R.id.afe_Recycler).adapter = finalExam_Adapter(newFinalExams)

        //*******************************
        findViewById<Spinner?>(R.id.afe_addLessonSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                position: Int,
                p3: Long
            ) {
                // Position 0 is the "add other lesson" placeholder, so lessonList index is position - 1.
                // This matches lessonNames, which holds the placeholder followed by lessonList in
                // the same order.
                if (position > 0) {
                    try {
                        // A lesson counts as present only if its row is not marked "delete", so a
                        // removed lesson can be added again.
                        val foundedLessonName = newFinalExams.filter {
                            it.lessonName == lessonList[position - 1].lesson!!.name && it.descripte != "delete"
                        }
                        if (foundedLessonName.isEmpty()) {
                            // The new row is dated today and the list is re-sorted, so it usually
                            // lands near the top.
                            newFinalExams.add(FinalExam(lessonList[position - 1].lesson!!.name, PersianDate(Calendar.getInstance(TimeZone.getDefault()).time), "08:00"))
                            newFinalExams.sortBy{it.exDate.toDate()}
                            findViewById<RecyclerView?>(R.id.afe_Recycler).adapter!!.notifyDataSetChanged()
                            // Returning to the placeholder means choosing the same lesson again
                            // fires a fresh selection instead of being ignored by the Spinner.
                            findViewById<Spinner?>(R.id.afe_addLessonSpinner).setSelection(0)
                        } else {
                            // The lesson already has a live row, so nothing is added.
                            Toast.makeText(
                                this@Add_FinalExams_Activity,
                                getString(R.string.addOtherLessonError),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }

        findViewById<Spinner?>(R.id.afe_grade).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                p2: Int,
                p3: Long
            ) {
                // In edit mode the rows are the stored set's; the spinner's first selection must
                // not replace them with defaults.
                if (isChangeExamsSchMod) return
                try {
                    // Rebuilds everything for the new grade: the lesson choices, their adapter and
                    // the default rows, using the same rules as onCreate.
                    newFinalExams.clear()
                    lessonNames.clear()
                    lessonNames.add(getString(R.string.addOtherLesson));
                    lessonList = scheduleList.filter {
                        it.classroom!!.grade == gradeID[findViewById<Spinner>(R.id.afe_grade).selectedItemPosition]
                    }.distinctBy { it.lesson!!.ID }.sortedBy { it.classroom!!.ID }
                    lessonList.forEach {
                        lessonNames.add(it.lesson!!.name + " " + it.classroom!!.gradeName)
                    }
                    // A new adapter is needed because lessonNames was cleared and refilled for the
                    // new grade.
                    findViewById<Spinner?>(R.id.afe_addLessonSpinner).adapter = ArrayAdapter<String>(
                        this@Add_FinalExams_Activity, android.R.layout.simple_spinner_dropdown_item, lessonNames
                    )
                    for (i in scheduleList) {
                        val foundedLessonName = newFinalExams.filter { it.lessonName == i.lesson!!.name }
                        if (foundedLessonName.isEmpty() && i.classroom!!.grade == gradeID[findViewById<Spinner>(R.id.afe_grade).selectedItemPosition]) {
                            newFinalExams.add(FinalExam(i.lesson!!.name, PersianDate(Calendar.getInstance(TimeZone.getDefault()).time).addDay(newFinalExams.size), "08:00"))
                        }
                    }
                    newFinalExams.sortBy{it.exDate.toDate()}
                    // Any exception before this point leaves the lists as far as the rebuild got,
                    // and nothing is reported.
                    findViewById<RecyclerView?>(R.id.afe_Recycler).adapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                }

            }
        }

        //**********************************Register
        findViewById<Button>(R.id.afe_register).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var registerList: java.util.ArrayList<JSONObject> = java.util.ArrayList<JSONObject>()
                if (!isChangeExamsSchMod) {
                    // A timetable with this grade and this exam name (taken from afe_spinner) must
                    // not already exist; if it does, only an error text is shown.
                    val sameExamSchedule = allFinalExams.filter {
                        it.grade == gradeID[findViewById<Spinner>(R.id.afe_grade).selectedItemPosition] && it.name == findViewById<Spinner>(R.id.afe_spinner).selectedItem.toString()
                    }
                    if (sameExamSchedule.isEmpty()) {
                        newFinalExams.forEach {
                            // Rows marked "delete" are left out of a new timetable.
                            if (it.descripte != "delete") {
                                // Name and grade are written onto each row just before it is
                                // serialized, so they follow the spinners as they stand at submit
                                // time.
                                it.name = findViewById<Spinner>(R.id.afe_spinner).selectedItem.toString()
                                it.grade = gradeID[findViewById<Spinner>(R.id.afe_grade).selectedItemPosition]
                                registerList.add(it.toParam())
                            }
                        }
                        sendFinalExams(registerList)
                    } else {
                        findViewById<TextView?>(R.id.afe_error).text = getString(R.string.examsSchExist)
                    }
                } else {
                    // In edit mode every row is sent, including those marked "delete".
                    newFinalExams.forEach {
                        // Every row, a lesson added here too, carries the schedule's name and
                        // grade.
                        it.name = intent.extras!!.getString("examName", "")
                        it.grade = intent.extras!!.getInt("gradeid", 0)
                        registerList.add(it.toParam())
                    }
                    sendFinalExams(registerList)
                }
            }
        })

        //****************************Cancel
        findViewById<Button>(R.id.afe_Cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Leaves without sending; rows built here are not stored anywhere.
                finish()
            }
        })

        //****************************Go Back
        findViewById<ImageView>(R.id.afe_goBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })


    }

    override fun onResume() {
        super.onResume()
        // Selects bnm_Noitem each time the screen returns to the foreground, so none of the real
        // tabs shows as selected here.
        findViewById<BottomNavigationView>(R.id.afe_bottomNavigationView).selectedItemId =
            R.id.bnm_Noitem
        findViewById<BottomNavigationView>(R.id.afe_bottomNavigationView)
            .setOnNavigationItemSelectedListener {
                // Navigation is handed to buttomNavigationBehavoir, and returning true keeps the
                // tapped item marked as selected.
                buttomNavigationBehavoir(this, it.itemId)
                true
            }
    }

    /**
     * Hides the buttons while the request runs, so Register cannot be pressed again until a reply
     * or an error restores them.
     */
    fun sendFinalExams(list: List<JSONObject>) {
        findViewById<ProgressBar?>(R.id.afe_progressBar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.afe_buttons).visibility = View.GONE

        val array = JSONArray()
        list.forEach { array.put(it) }
        // All rows go in one JSON array in one POST; the reply is expected to be the full updated
        // exam list.
        val finalExamURL = BASE_URL + "post/finalexam.php"
        var request = JsonArrayRequest(
            Request.Method.POST,
            finalExamURL,
            array,
            { jsonArray ->
                try {
                    // The reply replaces the whole allFinalExams cache rather than merging into
                    // it.
                    allFinalExams.clear()
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        allFinalExams.add(FinalExam(obj))
                    }

                    Toast.makeText(this@Add_FinalExams_Activity, "برنامه امتحانی و درخواست لیست نمره با موفقیت ثبت شد", Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    // On a parse error the cache may be only partly refilled, the success toast is
                    // skipped, and the activity still finishes.
                    e.printStackTrace()
                }

                findViewById<ProgressBar?>(R.id.afe_progressBar).visibility = View.GONE
                findViewById<LinearLayout>(R.id.afe_buttons).visibility = View.VISIBLE
                // The activity closes only after a reply arrives, never on a network error.
                finish()
            },
            {
                // On error the buttons come back so the user can retry, and the error text is also
                // written to afe_r.
                findViewById<ProgressBar?>(R.id.afe_progressBar).visibility = View.GONE
                findViewById<LinearLayout>(R.id.afe_buttons).visibility = View.VISIBLE
                Toast.makeText(this@Add_FinalExams_Activity, "خطا در اتصال به اینترنت$it", Toast.LENGTH_LONG).show()
                findViewById<TextView?>(R.id.afe_r).text = it.toString()
            })
        // Each attempt waits 5000 ms, with one retry; Volley grows the timeout by the multiplier,
        // so the retry waits 10000 ms.
        request.retryPolicy = DefaultRetryPolicy(5000, 1, 1F)
        // A new request queue is created on each send instead of sharing one.
        Volley.newRequestQueue(this@Add_FinalExams_Activity).add(request)
    }
}
