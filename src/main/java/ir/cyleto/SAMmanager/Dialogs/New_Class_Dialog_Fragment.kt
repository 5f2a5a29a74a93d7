/*
 * Shows a frameless dialog that creates a class or renames an existing one, then posts the class
 * to the server. newInstance stores an id in the arguments, and onCreateView reads it; a nonzero
 * id loads the matching ClassRoom from the shared classesList into the form. The register button
 * copies the spinner and name into newClassRoom and passes its toParam JSON to sendNewClass, which
 * shows a blocking progress dialog and queues a Volley request. A successful reply sets result
 * before dismissing, so onDismiss then forwards the dismissal to the host activity.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.ClassRoom
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.classesList

import org.json.JSONException
import org.json.JSONObject

class New_Class_Dialog_Fragment : DialogFragment() {

    /**
     * Created by DisplayProgressDialog before the request is queued, so both response handlers can
     * close it; reading it before that throws because it is lateinit.
     */
    lateinit var pDialog: ProgressDialog
    /**
     * Set true in onResponse; onDismiss checks it to decide whether the host activity is notified.
     */
    var result: Boolean = false
    private lateinit var title: TextView

    /**
     * Starts as an empty ClassRoom for a new class and is replaced by the existing entry from
     * classesList when renaming.
     */
    var newClassRoom: ClassRoom = ClassRoom()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The host activity must implement DialogInterface.OnDismissListener, or this cast throws;
        // closing with Cancel leaves result false, so the activity is not notified.
        if (result)
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)// let the host activity know the dialog closed with a result
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.new_class_dialog_layout, container, false)

        val grades = view.findViewById<Spinner>(R.id.nc_grades)
        val className = view.findViewById<TextView>(R.id.nc_className)

        title = view.findViewById(R.id.nc_title)

        // An id of 0 means a new class and any other id switches to rename mode; arguments must
        // come from newInstance, and the !! throws if no class in classesList has that ID.
        if (arguments!!.getInt("id") != 0) {
            title.text = "تغییر نام کلاس"
            newClassRoom = classesList.findLast { it.ID == arguments!!.getInt("id") }!!

            // Spinner positions are zero-based while grades start at 1, so grade 3 selects
            // position 2; the register handler adds the 1 back.
            grades.setSelection(newClassRoom.grade - 1)
            className.text = newClassRoom.className
        }

        view.findViewById<Button>(R.id.nc_register).setOnClickListener {
            // An empty name shows an inline error and returns without sending anything, keeping
            // the dialog open.
            if (className.text.toString().isEmpty()) {
                view.findViewById<TextView>(R.id.nc_error).text = "نام کلاس را وارد کنید"
                return@setOnClickListener
            }

            newClassRoom.grade = grades.selectedItemPosition + 1
            newClassRoom.className = className.text.toString()

            sendNewClass(newClassRoom.toParam())
        }
        view.findViewById<Button>(R.id.nc_Cancel).setOnClickListener { this.dismiss() }

        return view
    }

    companion object {

        /**
         * Pass 0 to create a new class, or an existing class ID to rename that class.
         */
        fun newInstance(id: Int): New_Class_Dialog_Fragment {

            val fragment = New_Class_Dialog_Fragment()

            val b = Bundle()
            b.putInt("id", id)

            fragment.arguments = b

            return fragment
        }
    }

    fun sendNewClass(param: JSONObject) {
        val url = BASE_URL + "post/class.php"
        DisplayProgressDialog("در حال درخواست ثبت کلاس جدید ...")

        // Because param is non-null, Volley sends this as a POST with the JSON as its body.
        val req = JsonObjectRequest(url, param,
                object : Response.Listener<JSONObject> {

                    override fun onResponse(response: JSONObject) {


                        try {

                            // Set before dismiss so that onDismiss sees it and notifies the host
                            // activity.
                            result = true


                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
                        }

                        this@New_Class_Dialog_Fragment.dismiss()

                        if (pDialog != null)
                            if (pDialog.isShowing)
                                pDialog.dismiss()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(e: VolleyError) {
                        // On a network or server error, the progress dialog closes, the error is
                        // shown and ConnectionErrorActivity starts, while this dialog stays open
                        // with its inputs.
                        pDialog.dismiss()
                        Toast.makeText(context, "خطا در اتصال به اینترنت$e", Toast.LENGTH_LONG).show()
                        context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                    }
                })

        // 5000 ms timeout with one retry; the 1.0 backoff multiplier doubles the timeout to 10000
        // ms for that retry.
        req.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        // A new request queue is created on every call.
        Volley.newRequestQueue(context).add(req)
    }

    fun DisplayProgressDialog(caption: String) {
        pDialog = ProgressDialog(context)
        pDialog.setMessage(caption)
        // Not cancelable, so the user cannot close it while the request is pending; only the
        // response handlers dismiss it.
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }
}
