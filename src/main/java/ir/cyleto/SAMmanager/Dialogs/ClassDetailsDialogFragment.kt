/*
 * Shows the lesson, class and teacher of the shared selectedSchedule in a frameless dialog, and
 * each time the dialog resumes it fetches that class's exam, homework and roll-call state for
 * today from the server. onCreateView binds the views and fills the name labels, and onResume
 * calls gettodoes. gettodoes builds a GET URL, parses the JSON reply into the text views and the
 * schedule's roll-call flag, then hides the progress bar and enables the go-to-class button.
 * selectedSchedule must be set before the dialog is shown, because every read of it uses !!.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Exams
import ir.cyleto.SAMmanager.models.HomeWorks
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.selectedSchedule

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class ClassDetailsDialogFragment : DialogFragment() {

    /**
     * Set to enabled only inside gettodoes' success handler, after all three arrays are parsed.
     */
    private lateinit var GoClassButton : Button
    private lateinit var  progress : ProgressBar
    private lateinit var  homeWork : TextView
    private lateinit var examText : TextView
    companion object {
        /**
         * Stores day and time in the arguments bundle under the keys "day" and "time", so they
         * survive fragment recreation.
         */
        fun newInstance( day: Int, time: String): ClassDetailsDialogFragment {
            val fragment = ClassDetailsDialogFragment()
            val args = Bundle()
            args.putInt("day", day)
            args.putString("time", time)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the default dialog frame, so the dialog's look comes from
        // DialogTheme and the layout.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme) // اعمال تم سفارشی
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.class_details_dialog_layout, container, false)



        val teacherName : TextView = view.findViewById(R.id.d_SchoolName)
        val lesson : TextView = view.findViewById(R.id.d_Lesson)
        homeWork = view.findViewById(R.id.d_HomeWork)
        examText = view.findViewById(R.id.d_exam)
        progress = view.findViewById(R.id.d_progress)
        val cancelButton : Button = view.findViewById(R.id.d_Cancel)
        GoClassButton = view.findViewById(R.id.d_GoClass)



        cancelButton.setOnClickListener {
            dismiss() // بستن دیالوگ
        }

        // If any link in this selectedSchedule chain is null, a NullPointerException is thrown
        // while the view is being built.
        lesson.setText(
            selectedSchedule!!.lesson!!.name+" "+getString(R.string._class)+selectedSchedule!!.classroom!!.className)
        teacherName.setText(selectedSchedule!!.teacher!!.firstName+" + "+
                selectedSchedule!!.teacher!!.lastName
        )

        // Opening the activity and then dismissing the dialog leaves only the activity in front.
        GoClassButton.setOnClickListener{
            val intent = Intent(context, ClassLesson_Activity::class.java)
            startActivity(intent)
            dismiss()
        }



        return view
    }

    override fun onResume() {
        super.onResume()
        // Because the call sits in onResume, the request is sent again every time the dialog comes
        // back to the foreground.
        gettodoes()
    }

    // Loads today's exam, homework and roll-call state for the selected schedule
    fun gettodoes(){
        // A new request queue is created on every call.
        val queue = Volley.newRequestQueue(context)
        // Clearing the cache here, together with setShouldCache(false) below, makes each reply
        // come from the server rather than a stored copy.
        queue.cache.clear()
        val cal = Calendar.getInstance(TimeZone.getDefault())
        val updateDate = cal.time
        val date = PersianDate(updateDate)
        // Packs the Gregorian date as decimal digits yyyymmdd, so month and day each take two
        // digits: month 3 and day 5 add 305 to year times 10000.
        val today = date.grgYear * 10000 + date.grgMonth * 100 + date.grgDay
        val url: String = BASE_URL + "meeting.php?cl_id=" +
                selectedSchedule!!.classroom!!.ID.toString() + "&t=" +
                selectedSchedule!!.scd_TimeNum.toString() + "&l=" +
                selectedSchedule!!.lesson!!.ID.toString() + "&date=" + today
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->

                val jsonData = JSONObject(response)
                // Each pass overwrites examText, so only the last exam in the array stays visible.
                // An empty array leaves the text unchanged.
                var jsonArray: JSONArray = jsonData.getJSONArray("exam")
                var len = jsonArray.length()
                for (i in 0 until len) {
                    val json_data: JSONObject = jsonArray.getJSONObject(i)
                    val exams = Exams(json_data)
                    val pDate = PersianDate()
                    val sDate = exams.Ex_examDate.split("-".toRegex())
                    // Ex_examDate must be three dash-separated Gregorian numbers (year-month-day);
                    // it is shown converted to the Persian calendar.
                    pDate.initGrgDate(sDate[0].toInt(), sDate[1].toInt(), sDate[2].toInt())
                    examText.text = getString(R.string.examName) +
                            " " + exams.Ex_Descripte + " (" + pDate.shYear + "/" + pDate.shMonth + "/" + pDate.shDay + ")"

                }
                // Works like the exam loop: the last homework entry wins, and an empty array
                // changes nothing.
                jsonArray = jsonData.getJSONArray("hm")
                len = jsonArray.length()
                for (i in 0 until len) {
                    val json_data: JSONObject = jsonArray.getJSONObject(i)
                    val hws = HomeWorks(json_data)
                    homeWork.text = (getString(R.string.homework)+hws.HW_Descripte )


                }
                // The last meeting entry sets the shared flag, which is true only when rollcall
                // equals 1.
                jsonArray = jsonData.getJSONArray("meeting")
                len = jsonArray.length()
                for (i in 0 until len) {
                    val json_data: JSONObject = jsonArray.getJSONObject(i)
                    selectedSchedule!!.scd_RollCall = json_data.getInt("rollcall") == 1
                }
                // A missing key or a malformed reply throws before this line, so the progress bar
                // stays visible and the button is never enabled.
                progress.visibility= View.GONE
                GoClassButton.isEnabled = true

            },
            Response.ErrorListener { error: VolleyError? ->
                Toast.makeText(context, "خطا در اتصال به سرور", Toast.LENGTH_LONG).show()
                // context!! throws if the fragment is no longer attached when the error arrives.
                val intent = Intent(context, ConnectionErrorActivity::class.java)
                context!!.startActivity(intent)
            })
        stringRequest.setShouldCache(false)
        queue.add(stringRequest)
    }
}
