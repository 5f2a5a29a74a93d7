/*
 * Lets the user look up a teacher by the text typed into the search field, shows the first match,
 * and posts that teacher as the new teacher of one classroom and lesson. A search fills
 * selectedTeacher from the teachers.php reply. The select button packs the classroom and lesson
 * IDs from the arguments, together with that teacher's ID, into teacherJsonObj and hands it to
 * changeTeacher. A successful post rewrites the matching entries of the shared scheduleList, sets
 * result and dismisses the dialog, and onDismiss then acts on result.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.Teacher
import ir.cyleto.SAMmanager.models.connErr
import ir.cyleto.SAMmanager.models.scheduleList

import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class Change_Teacher_Dialog_Fragment : DialogFragment() {
    private lateinit var recycler: RecyclerView
    lateinit var search: TextView
    lateinit var userName: TextView
    lateinit var firstName: TextView
    lateinit var lastName: TextView
    lateinit var newTeacherLayout: LinearLayout
    lateinit var noTeacher: TextView
    lateinit var phone: TextView
    /**
     * Set only by a successful changeTeacher reply; onDismiss reads it to tell a completed change
     * from a cancel.
     */
    var result = false
    /**
     * Built by the select button and reused by onDismiss, so it holds the IDs of the last
     * confirmed change.
     */
    var teacherJsonObj = JSONObject()
    /**
     * Holds the first match of the latest search; before any search succeeds it is the default
     * Teacher() instance.
     */
    var selectedTeacher = Teacher()
    var teachers = ArrayList<Teacher>()

    lateinit var TeacherImage: CircleImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A cancel leaves result false, so neither the repeated post nor the activity callback
        // happens.
        if (result) {
            changeTeacher(teacherJsonObj)
            // The hosting activity is expected to implement OnDismissListener
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.change_teacher_dialog_layout, container, false)
        recycler = view.findViewById(R.id.ctd_recycler)
        search = view.findViewById(R.id.ctd_search)
        userName = view.findViewById(R.id.ctd_userName)
        firstName = view.findViewById(R.id.ctd_firstName)
        lastName = view.findViewById(R.id.ctd_lastName)
        phone = view.findViewById(R.id.ctd_phone)
        noTeacher = view.findViewById(R.id.ctd_noTeacher)
        newTeacherLayout = view.findViewById(R.id.ctd_newTeacher)
        TeacherImage = view.findViewById(R.id.ctd_image)

        recycler.layoutManager = LinearLayoutManager(context)

        view.findViewById<ImageView>(R.id.ctd_goSearch).setOnClickListener {
            getTeachers()
        }

        view.findViewById<Button>(R.id.ctd_Cancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.ctd_select).setOnClickListener {

            // arguments!! throws if the fragment was not built through newInstance, and getInt
            // gives 0 for a missing key.
            teacherJsonObj.put("classroomID", arguments!!.getInt("classID"))
            teacherJsonObj.put("lessonID", arguments!!.getInt("lessonID"))
            teacherJsonObj.put("teacherID", selectedTeacher.ID)

            changeTeacher(teacherJsonObj)

        }
        return view
    }

    fun getTeachers() {
        val queue = Volley.newRequestQueue(context)
        // The typed text is URL-encoded, so for example "a b" is sent as id=a+b instead of
        // breaking the query string.
        val uri = BASE_URL + "teachers.php?id=" + URLEncoder.encode(search.text.toString(), "UTF-8")
        val stringRequest = StringRequest(Request.Method.GET, uri, Response.Listener { response: String? ->
            // A reply that comes after the dialog has closed has nothing left to show.
            if (!isAdded) return@Listener
            try {
                val jsonObject = JSONObject(response!!)
                val teachersJsonArray = jsonObject.getJSONArray("teachers")

                // Only the first element is shown and selected, and any further matches are
                // ignored; an empty array shows the no-teacher message and hides the teacher
                // details.
                if (teachersJsonArray.length() > 0) {
                    selectedTeacher = Teacher(teachersJsonArray.getJSONObject(0))

                    // The picture URL is the base picture address plus the teacher ID and ".jpg";
                    // the user drawable shows until it loads or if loading fails.
                    Glide.with(view!!).load(BASE_USER_PIC_URL + selectedTeacher.ID + ".jpg").centerCrop().placeholder(
                        R.drawable.user
                    ).into(TeacherImage)
                    userName.text = selectedTeacher.ID
                    firstName.text = selectedTeacher.firstName
                    lastName.text = selectedTeacher.lastName
                    phone.text = selectedTeacher.Phone

                    noTeacher.visibility = View.GONE
                    newTeacherLayout.visibility = View.VISIBLE
                } else {
                    noTeacher.visibility = View.VISIBLE
                    newTeacherLayout.visibility = View.GONE
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener {
            if (!isAdded) return@ErrorListener
            Toast.makeText(context, getString(R.string.connectionError), Toast.LENGTH_LONG).show()
            connErr(context)
        })
        queue.add(stringRequest)
    }

    fun changeTeacher(param: JSONObject) {
        val uri = BASE_URL + "post/changeteacher.php"
        val objectRequest = JsonObjectRequest(uri, param, Response.Listener { response: JSONObject? ->
            try {
                // Every entry whose classroom and lesson IDs both equal the posted ones takes the
                // selected teacher, so the local schedule reflects the change without a reload;
                // the reply body itself is not read.
                for (s in scheduleList) {
                    if (s.classroom!!.ID == param.getInt("classroomID") && s.lesson!!.ID == param.getInt("lessonID"))
                        s.teacher = selectedTeacher

                }
                // result must be set before dismiss(), because dismiss triggers onDismiss, which
                // checks it.
                result = true
                dismiss()
            } catch (e: JSONException) {
                e.printStackTrace()
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error: VolleyError ->
            // onDismiss sends the change again, so this reply may come after the dialog has closed.
            if (!isAdded) return@ErrorListener
            Toast.makeText(context, "خطا در اتصال به اینترنت" + error, Toast.LENGTH_LONG).show()
            val intent = Intent(context, ConnectionErrorActivity::class.java)
            context!!.startActivity(intent)
        })
        // A 5000 ms timeout with Volley's default retry count and backoff multiplier.
        objectRequest.retryPolicy = DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val queue = Volley.newRequestQueue(context)
        queue.add(objectRequest)
    }

    companion object {
        /**
         * Packs the IDs into the arguments bundle that the select handler reads back under the
         * keys classID and lessonID.
         */
        fun newInstance(classID: Int, lessonID: Int, teacherID: String): Change_Teacher_Dialog_Fragment {
            val f = Change_Teacher_Dialog_Fragment()
            val b = Bundle()
            b.putInt("classID", classID)
            b.putInt("lessonID", lessonID)
            b.putString("teacherID", teacherID)
            f.arguments = b
            return f
        }
    }
}
