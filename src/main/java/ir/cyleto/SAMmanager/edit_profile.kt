/*
 * Edits the shared selectedStudent record and posts it to the server. onCreate loads the photo,
 * builds the class spinner from classesList while filling classID in the same order, pre-fills the
 * fields and wires the buttons. Save runs fillStudentParams, which copies the form back into
 * selectedStudent and builds the JSON, then sendUpdateProfile posts it with Volley and closes the
 * screen on success. The request callbacks read pDialog, which DisplayProgressDialog sets up just
 * before the request is queued.
 */
package ir.cyleto.SAMmanager

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog

import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.classesList
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedStudent

import kotlinx.android.synthetic.main.edit_profile.*

import org.json.JSONException
import org.json.JSONObject

class edit_profile : AppCompatActivity() {
    /**
     * Assigned only in DisplayProgressDialog, which sendUpdateProfile calls before queuing the
     * request whose listeners dismiss it.
     */
    lateinit var pDialog: ProgressDialog
    // class IDs in the same order as the spinner entries
    var classID = arrayListOf<Int>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_profile)


        // The photo URL is BASE_USER_PIC_URL plus the student ID plus ".jpg", and the placeholder
        // shows while it loads.
        Glide.with(this)
            .load(BASE_USER_PIC_URL + selectedStudent.studentID + ".jpg")
            .centerCrop()
            .placeholder(R.drawable.user)
            .into(ep_Image)


        val spnArray = ArrayList<String>()
        // Filling both lists in one loop keeps spinner position i matched to classID[i], which
        // fillStudentParams depends on.
        for (cs in classesList) {
            spnArray.add(cs.className + " (پایه " + cs.gradeName + ")")
            classID.add(cs.ID)
        }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            spnArray
        )
        ep_spinner.adapter = adapter

        ep_spinner.setSelection(
            adapter.getPosition(
                selectedStudent.stClass.className + " (پایه " + selectedStudent.stClass.gradeName + ")"
            )
        )

        ep_stFirstName.setText(selectedStudent.firstName)
        ep_stLastName.setText(selectedStudent.lastName)
        ep_userName.setText(selectedStudent.studentID)
        ep_stFather.setText(selectedStudent.father)
        ep_passportNumber.setText(selectedStudent.passportNumber)
        ep_birthDate.text =
            selectedStudent.birthDate.shYear.toString() + "/" + selectedStudent.birthDate.monthName() + "/" + selectedStudent.birthDate.shDay.toString()
        ep_birthLocation.setText(selectedStudent.birthLocation)
        ep_stCode.setText(selectedStudent.stCode)
        ep_address.setText(selectedStudent.address)
        ep_phone.setText(selectedStudent.phone)
        ep_healthy.setText(selectedStudent.healthy)

        ep_goBack.setOnClickListener {
            finish()
        }
        ep_cancel.setOnClickListener {
            finish()
        }
        ep_birthDate.setOnClickListener {
            // The picker counts months from zero, so shMonth - 1 is passed in and monthOfYear + 1
            // is stored back; for example shMonth 7 opens at index 6. The picked date is written
            // straight into selectedStudent.birthDate, so it stays changed even if the user then
            // taps cancel.
            val tpd = DatePickerDialog.newInstance(
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    selectedStudent.birthDate.initJalaliDate(year, monthOfYear + 1, dayOfMonth)
                    ep_birthDate.text = selectedStudent.birthDate.shDay.toString() + "/" + selectedStudent.birthDate.monthName() + "/" + selectedStudent.birthDate.shYear.toString()
                },
                selectedStudent.birthDate.shYear, selectedStudent.birthDate.shMonth - 1, selectedStudent.birthDate.shDay
            )
            tpd.isThemeDark = true


            tpd.show(fragmentManager, "tpd")
        }
        ep_save.setOnClickListener {
            sendUpdateProfile(fillStudentParams())
        }

    }

    /**
     * Setting the no-item entry on each resume keeps any tab from looking selected. The listener
     * returns true for every item, but only home acts, starting Home and clearing this task with
     * finishAffinity.
     */
    override fun onResume() {
        super.onResume()
        ep_bottomnavigation.selectedItemId = R.id.bnm_Noitem
        ep_bottomnavigation.setOnNavigationItemSelectedListener {
            when (it.itemId) {

                R.id.bnm_home -> {
                    startActivity(Intent(this, Home::class.java))
                    finishAffinity()
                }

            }
            true
        }
    }
    /**
     * Form values are written into selectedStudent before toParams, so the JSON carries the edits.
     * studentID is not overwritten here, and a new username is sent separately as NuserName.
     */
    fun fillStudentParams(): JSONObject {
        selectedStudent.firstName=ep_stFirstName.text.toString()
        selectedStudent.lastName=ep_stLastName.text.toString()
        selectedStudent.father=ep_stFather.text.toString()
        selectedStudent.passportNumber=ep_passportNumber.text.toString()
        selectedStudent.birthLocation=ep_birthLocation.text.toString()
        selectedStudent.address=ep_address.text.toString()
        selectedStudent.phone=ep_phone.text.toString()
        selectedStudent.healthy=ep_healthy.text.toString()
        selectedStudent.stCode=ep_stCode.text.toString()
        val param = selectedStudent.toParams()
        param.put("schoolID", selectedProfile.school.ID)
        // Sends "false" instead of an ID when the selected class is the student's current class.
        // Otherwise it sends the ID at the same position in classID.
        if (classID[ep_spinner.selectedItemPosition] == selectedStudent.stClass.ID) {
            param.put("classID", "false")
        } else param.put("classID", classID[ep_spinner.selectedItemPosition])

        // NuserName is the new text only when it differs from the current ID and is not empty; for
        // example 1234 changed to 1250 sends "1250", while an unchanged or cleared field sends
        // "false".
        if (selectedStudent.studentID != ep_userName.text.toString())
            if (ep_userName.text.length > 0)
                param.put("NuserName", ep_userName.text.toString())
            else param.put("NuserName", "false")
        else param.put("NuserName", "false")


        return param
    }
    /**
     * On success the response body is not read; the screen shows a toast and finishes. On error it
     * shows the error message, and the dialog is dismissed in both cases.
     */
    fun sendUpdateProfile(param: JSONObject){
        DisplayProgressDialog("در حال ارسال اطلاعات ...")
        val url = BASE_URL + "post/student.php"

        val jsonObjectRequest =
            JsonObjectRequest(url, param, Response.Listener {

                try {

                    Toast.makeText(this, "تغییرات ذخیره شد", Toast.LENGTH_LONG).show()

                    finish()
                    if (pDialog.isShowing) pDialog.dismiss()

                } catch (e: JSONException) {

                    e.printStackTrace()
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()


                }

            }, Response.ErrorListener {

                Toast.makeText(this, "خطا در اتصال به اینترنت" + it, Toast.LENGTH_LONG).show()
                if (pDialog.isShowing) pDialog.dismiss()
            })
        // Each attempt times out after 5000 ms, with Volley's default retry count and backoff.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            5000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // A new request queue is created on every save.
        Volley.newRequestQueue(this).add(jsonObjectRequest)
    }

    /**
     * Each call creates a new dialog that replaces pDialog, and because it cannot be cancelled it
     * stays up until a listener dismisses it.
     */
    fun DisplayProgressDialog(caption: String) {

        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }
}
