/*
 * Validates the two password fields, then posts the current profile with the new password through
 * the shared Volley queue, showing a progress dialog while waiting. On success it updates
 * selectedProfile and the stored login, sets result and dismisses, so onDismiss can tell the host
 * activity. On failure it shows an error and keeps the dialog open. pDialog must be created by
 * DisplayProgressDialog before either listener runs, and sendNewPass does this before queueing.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.mySinglton
import ir.cyleto.SAMmanager.models.selectedProfile

import org.jetbrains.anko.defaultSharedPreferences
import org.json.JSONObject

/**
 * Asks for a new password twice and saves it to the profile, the server and the stored "mpass".
 */
class ChangePassDialogFragment : DialogFragment() {

    /**
     * Set by DisplayProgressDialog on each send, so both response listeners dismiss the dialog of
     * the latest request.
     */
    lateinit var pDialog: ProgressDialog
    /**
     * Stays false until a success response arrives, so cancelling or closing the dialog after a
     * failure does not notify the host.
     */
    var result: Boolean = false
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Forwards only after a saved change. The host activity must implement OnDismissListener.
        if (result)
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)// let the host activity know the dialog closed with a result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.change_pass_dialog_layout, container, false)

        val newPass = view.findViewById<EditText>(R.id.cp_newPass)
        val repeatPass = view.findViewById<EditText>(R.id.cp_repeatPass)
        // Kept as a field because the error listener writes to it after onCreateView has returned.
        error = view.findViewById(R.id.cp_error)

        view.findViewById<Button>(R.id.cp_confirm).setOnClickListener {
            val pass = newPass.text.toString()
            // An empty field or two different entries show the error and send nothing.
            if (pass.isEmpty() || repeatPass.text.toString().isEmpty()) {
                error.text = "رمز عبور جدید و تکرار آن را وارد کنید"
                return@setOnClickListener
            }
            if (pass != repeatPass.text.toString()) {
                error.text = "رمز عبور و تکرار آن یکسان نیست"
                return@setOnClickListener
            }
            // Clears a message left by an earlier failed check or request.
            error.text = ""
            sendNewPass(pass)
        }
        view.findViewById<Button>(R.id.cp_cancel).setOnClickListener { this.dismiss() }

        return view
    }

    companion object {
        fun newInstance(pass:String ): ChangePassDialogFragment {
            val frag = ChangePassDialogFragment()
            val args = Bundle()
            args.putString("pass", pass)
            frag.arguments = args
            return frag
        }
    }

    fun sendNewPass(pass: String) {
        val url = BASE_URL + "post/profile.php"
        // The whole profile goes to the server, with its passWord key set to the new value.
        val param = selectedProfile.toParams()
        param.put("passWord", pass)
        DisplayProgressDialog("در حال ثبت رمز عبور جدید ...")

        // Volley sends a POST when it is given a JSON body and no method.
        val req = JsonObjectRequest(url, param,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        // The response body is not read; the new password is kept here and for the
                        // next automatic login.
                        selectedProfile.pass = pass
                        // The write finishes in the background, and the next automatic login reads
                        // the stored value.
                        val editor = context!!.defaultSharedPreferences.edit()
                        editor.putString("mpass", pass)
                        editor.apply()
                        Toast.makeText(context, "رمز عبور تغییر کرد", Toast.LENGTH_LONG).show()
                        // Must be set before dismiss(), because onDismiss checks it to decide
                        // whether to call the host.
                        result = true
                        if (pDialog.isShowing) pDialog.dismiss()
                        this@ChangePassDialogFragment.dismiss()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(e: VolleyError) {
                        // On error the dialog stays open, so the user can try again or cancel.
                        if (pDialog.isShowing) pDialog.dismiss()
                        error.text = "خطا در اتصال به اینترنت"
                    }
                })

        // The first attempt times out after 5 s, and there is one retry. With a multiplier of 1.0,
        // the retry's timeout grows to 10 s, so the error listener can take about 15 s to run.
        req.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        mySinglton(context!!).getRequestQueue().add(req)
    }

    /**
     * The dialog cannot be cancelled, so the user cannot reach the confirm button again while a
     * request is pending.
     */
    fun DisplayProgressDialog(caption: String) {
        pDialog = ProgressDialog(context)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }
}
