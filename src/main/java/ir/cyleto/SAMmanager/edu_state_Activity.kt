/*
 * Shows one student's state in the selected class: a header with the student's photo and name,
 * then a list of lessons. On creation it fills the header from selectedStudent and calls
 * getStudentStatuse, which sends one GET request keyed by the selected classroom and the student.
 * The response rebuilds the student's lessons, exams, homeworks and disciplines, merges exam and
 * homework results into them, filters the exams and binds the lessons to the recycler. On a parse
 * or network failure it opens ConnectionErrorActivity with request code 100, and coming back from
 * that screen starts the fetch again.
 */
package ir.cyleto.SAMmanager

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.SAMmanager.Adapter.edu_state_Adapter
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.Lesson
import ir.cyleto.SAMmanager.models.StDiscipline
import ir.cyleto.SAMmanager.models.StExam
import ir.cyleto.SAMmanager.models.StHomeWorks
import ir.cyleto.SAMmanager.models.selectedSchedule
import ir.cyleto.SAMmanager.models.selectedStudent

import java.util.ArrayList

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class edu_state_Activity : AppCompatActivity() {
    /**
     * Set only by DisplayProgressDialog. Because it is lateinit, that call has to run before any
     * listener reads it, and getStudentStatuse makes that call first.
     */
    lateinit var pDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edu_state_layout)
        // The photo URL is BASE_USER_PIC_URL plus the student ID plus ".jpg". The placeholder
        // drawable shows while the image loads.
        Glide.with(this)
            .load(BASE_USER_PIC_URL + selectedStudent.studentID + ".jpg")
            .centerCrop()
            .placeholder(R.drawable.user)
            .into(findViewById<CircleImageView>(R.id.es_stImage))
        findViewById<TextView>(R.id.es_stName).text =
            selectedStudent.firstName + " " + selectedStudent.lastName
        // The fetch starts right away. The recycler has no adapter until the response arrives.
        getStudentStatuse()
        findViewById<ImageView>(R.id.es_goBack).setOnClickListener { finish() }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the connection error screen: the student's state is fetched again.
        if (requestCode == 100) getStudentStatuse()
    }

    override fun onResume() {
        super.onResume()
        // The selection is reset to bnm_Noitem on every resume. If a listener from an earlier
        // resume is still attached, this reset matches no branch and only returns true.
        findViewById<BottomNavigationView>(R.id.es_bottomNavigationView).selectedItemId =
            R.id.bnm_Noitem
        // The listener is replaced on each resume, and only the home item acts. It starts Home,
        // and finishAffinity closes this activity and the ones below it in the task.
        findViewById<BottomNavigationView>(R.id.es_bottomNavigationView).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.bnm_home -> {
                    startActivity(Intent(this, Home::class.java))
                    finishAffinity()
                }
            }
            true
        }
    }

    /**
     * Each call builds and shows a new dialog that cannot be cancelled. The old one is not
     * dismissed here, so the field keeps only the latest dialog.
     */
    fun DisplayProgressDialog(caption: String) {
        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }

    fun getStudentStatuse() {
        DisplayProgressDialog("در حال دریافت برنامه کلاسی ...")
        // A new request queue is created on every fetch.
        val queue = Volley.newRequestQueue(this)
        // With classroom ID 7 and student ID 123 the URL ends in "ststatuse.php?cl_id=7&st=123".
        // The !! operators throw if no schedule or classroom is selected, and that happens after
        // the dialog has been shown.
        val URL =
            BASE_URL + "ststatuse.php?cl_id=" + selectedSchedule!!.classroom!!.ID + "&st=" + selectedStudent.studentID
        val stringRequest = StringRequest(
            Request.Method.GET,
            URL,
            Response.Listener { response ->
                // A body that is not the expected JSON, such as an error page, fails like a
                // network error.
                try {
                    val jsonObj = JSONObject(response)
                    // All six keys must be present. A missing key throws before any list is changed.
                    val jLessons = jsonObj.getJSONArray("lessons")
                    val jExams = jsonObj.getJSONArray("exams")
                    val jExmResult = jsonObj.getJSONArray("exr")
                    val jHomeWorks = jsonObj.getJSONArray("hms")
                    val jHomeWorkResult = jsonObj.getJSONArray("hmr")
                    val jDiscipline = jsonObj.getJSONArray("discipline")

                    // An empty array skips the clear, so lessons from an earlier fetch stay in
                    // place. The exams, homeworks and disciplines blocks below work the same way.
                    if (jLessons!!.length() > 0) {
                        selectedStudent.lessons.clear()
                        for (i in 0 until jLessons.length()) {
                            val jLesson = jLessons.getJSONObject(i)
                            val lesson = Lesson()
                            lesson.ID = jLesson.getInt("lessonID")
                            lesson.name = jLesson.getString("lessonName")
                            lesson.te_ID = jLesson.getString("teacherID")
                            lesson.te_lName = jLesson.getString("tlName")
                            lesson.te_fName = jLesson.getString("tfName")
                            try {
                                // le_Rate is the integer under key "0" plus one, so 0 becomes 1.
                                // If the key is missing or not an integer, the exception is
                                // swallowed and the field keeps the value Lesson() gave it. le_Ave
                                // below works the same way.
                                lesson.le_Rate = jLesson.getInt("0") + 1
                            } catch (e: Exception) {
                            }
                            try {
                                lesson.le_Ave = jLesson.getInt("avg")
                            } catch (e: Exception) {
                            }
                            selectedStudent.lessons.add(lesson)
                        }
                    }
                    if (jExams!!.length() > 0) {
                        selectedStudent.exams.clear()
                        for (i in 0 until jExams.length()) {
                            val exam = jExams.getJSONObject(i)
                            val stExam = StExam(exam)
                            selectedStudent.exams.add(stExam)
                        }
                    }
                    // Results do not clear anything. Each result is checked against every exam by
                    // ID, and results whose examID matches no exam are ignored.
                    if (jExmResult!!.length() > 0) {
                        for (i in 0 until jExmResult.length()) {
                            val result = jExmResult.getJSONObject(i)
                            for (stExm in selectedStudent.exams) {
                                if (stExm.ID == result.getInt("examID")) {
                                    stExm.r_Score = result.getDouble("score")
                                    var resDate = result.getString("resultDate")
                                    // A date string longer than 8 characters is split on "-" into
                                    // year, month and day, then converted from a Gregorian date
                                    // with PersianDate. Shorter strings leave Exm_Date unchanged.
                                    if (resDate.length > 8)
                                        stExm.Exm_Date = PersianDate().initGrgDate(
                                            resDate.split("-").toTypedArray()[0].toInt(),
                                            resDate.split("-").toTypedArray()[1].toInt(),
                                            resDate.split("-").toTypedArray()[2].toInt()
                                        )
                                    stExm.r_Descripte = result.getString("descripte")
                                    // Unlike the lesson fields, these getters are not wrapped. A
                                    // missing key throws a JSONException and jumps to the error
                                    // path after the earlier lists have already been changed.
                                    // ex_Avg rounds the value under "1", so 14.5 becomes 15.
                                    stExm.r_rate = result.getInt("0") + 1
                                    stExm.ex_Avg = result.getDouble("1").roundToInt()
                                }
                            }
                        }
                    }
                    if (jHomeWorks!!.length() > 0) {
                        selectedStudent.homeWorks.clear()
                        for (i in 0 until jHomeWorks.length()) {
                            val homWork = jHomeWorks.getJSONObject(i)
                            val stHW = StHomeWorks(homWork)
                            selectedStudent.homeWorks.add(stHW)
                        }
                    }
                    if (jHomeWorkResult!!.length() > 0) {
                        for (i in 0 until jHomeWorkResult.length()) {
                            val resHW = jHomeWorkResult.getJSONObject(i)
                            for (hw in selectedStudent.homeWorks) {
                                // A matched homework gets DoHM set to false, plus the result's
                                // description and, if the date string is long enough, a visit date
                                // converted the same way as exam dates.
                                if (hw.ID == resHW.getInt("homeworkID")) {
                                    hw.DoHM = false
                                    hw.r_descripte = resHW.getString("descripte")
                                    var resDate = resHW.getString("hmvDate")
                                    if (resDate.length > 8)
                                        hw.visitDate = PersianDate().initGrgDate(
                                            resDate.split("-").toTypedArray()[0].toInt(),
                                            resDate.split("-").toTypedArray()[1].toInt(),
                                            resDate.split("-").toTypedArray()[2].toInt()
                                        )
                                }
                            }
                        }
                    }
                    if (jDiscipline!!.length() > 0) {
                        selectedStudent.disciplines.clear()
                        for (i in 0 until jDiscipline.length()) {
                            val stDis = jDiscipline.getJSONObject(i)
                            val discipline = StDiscipline(stDis)
                            selectedStudent.disciplines.add(discipline)
                        }
                    }
                    // Keep untested exams and tested exams that have a score
                    val reExam = ArrayList<StExam>()
                    // The filtered list is a new object that replaces selectedStudent.exams. An
                    // untested exam with a score of 0 is still kept.
                    for (e in selectedStudent.exams) {
                        // && binds tighter than ||, so only tested exams with a score of 0 or less are
                        // dropped. This runs after the results loop so r_Score is already set.
                        if (e.Exm_Tested && e.r_Score > 0 || !e.Exm_Tested) {
                            reExam.add(e)
                        }
                    }
                    selectedStudent.exams = reExam
                    findViewById<RecyclerView>(R.id.es_recycler).layoutManager =
                        LinearLayoutManager(this)
                    // Only the lessons are shown here, and the adapter gets the student's own
                    // list.
                    findViewById<RecyclerView>(R.id.es_recycler).adapter =
                        edu_state_Adapter(selectedStudent.lessons)
                    // The dialog is dismissed only after every list is updated and the recycler is
                    // bound.
                    if (pDialog.isShowing) {
                        pDialog.dismiss()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                    // Request code 100 matches onActivityResult, which fetches again whatever
                    // resultCode that screen returns.
                    startActivityForResult(Intent(this, ConnectionErrorActivity::class.java), 100)
                    if (pDialog.isShowing) pDialog.dismiss()
                }
            },
            Response.ErrorListener {
                // A Volley failure is handled exactly like an unparseable body: a toast, the error
                // screen, then dismissing the dialog.
                Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                startActivityForResult(Intent(this, ConnectionErrorActivity::class.java), 100)
                if (pDialog.isShowing) pDialog.dismiss()
            })
        // The request runs asynchronously. Volley delivers both listeners on the main thread,
        // which is why they can update views directly.
        queue.add(stringRequest)
    }
}
