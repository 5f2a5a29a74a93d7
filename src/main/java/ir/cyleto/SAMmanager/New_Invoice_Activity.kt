/*
 * Builds one invoice from a form and posts it to the server, either for a student chosen through a
 * search or, with the switch on, for no student. A search fills a RecyclerView with students, and
 * a tapped row replaces the shared selectedStudent and is shown by selectStudent. Register runs
 * checkData, fills the shared selectedInvoice from the form, and hands its params to sendInvoice.
 * On any JSON reply the invoice is appended to the shared invoicesList, selectedInvoice and
 * selectedStudent are reset, and the activity closes.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity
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
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nightonke.jellytogglebutton.JellyToggleButton

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.SAMmanager.Adapter.Students_Adapter
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.Invoice
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.invoicesList
import ir.cyleto.SAMmanager.models.selectedInvoice
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedStudent

import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class New_Invoice_Activity : AppCompatActivity()  {
    /**
     * Assigned only inside DisplayProgressDialog; as a lateinit, reading it before that call
     * throws.
     */
    lateinit var pDialog: ProgressDialog

    /**
     * Backing list for the search adapter; each search clears it, and the response then fills it
     * again.
     */
    var students: ArrayList<Students> = ArrayList<Students>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_invoice_layout)
        // Starts from a fresh Students, so a student picked on an earlier visit is not carried
        // into this invoice until a row is tapped again.
        selectedStudent = Students()


        // Checked means the invoice has no student: the picker is hidden, checkData skips the
        // student rule, and register sends an empty studentID.
        findViewById<JellyToggleButton>(R.id.nil_switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked){
                    findViewById<LinearLayout>(R.id.nil_selectStudent).visibility = View.GONE
                }else{
                    findViewById<LinearLayout>(R.id.nil_selectStudent).visibility = View.VISIBLE

                }
            }
        })

        findViewById<ImageView>(R.id.nil_goSearch).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val q = findViewById<EditText>(R.id.nil_search)
                // Empty search text sends no request.
                if (q.text.length > 0){
                    searchStudents()
                }
            }
        })

        findViewById<Button>(R.id.nil_register).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (checkData()){
                    // A fresh Invoice on every register tap, so fields this handler does not set
                    // keep the Invoice defaults.
                    selectedInvoice = Invoice()

                    // The code fields after the year are zero-padded to two digits, so two different
                    // times never give the same code.
                    val cal = Calendar.getInstance(TimeZone.getDefault())
                    val date = cal.getTime()
                    // PersianDate gives the Persian-calendar fields used below; for example
                    // shMonth 3 becomes "03" after padding, while hour 14 stays "14".
                    val current_date = PersianDate(date)
                    // Invoice code: school ID followed by the current Persian date and time
                    selectedInvoice.code = selectedProfile.school.ID.toString() +
                                            current_date.shYear.toString() +
                                            current_date.shMonth.toString().padStart(2, '0') +
                                            current_date.shDay.toString().padStart(2, '0') +
                                            current_date.hour .toString().padStart(2, '0') +
                                            current_date.minute.toString().padStart(2, '0') +
                                            current_date.second.toString().padStart(2, '0')
                    val price = findViewById<EditText>(R.id.nil_price)
                    // checkData has already rejected empty text and "0", so the field holds text
                    // when it is parsed here.
                    selectedInvoice.price = price.text.toString().toLong()
                    val type = findViewById<Spinner>(R.id.nil_spinner)
                    // The last spinner entry stands for a free-text description, so its label is
                    // left out; any other entry is prefixed with a space, e.g. label "X" with an
                    // empty description gives "X ".
                    if (type.selectedItemPosition != type.count -1){
                        val txtType = type.selectedItem.toString()
                        val desc = findViewById<EditText>(R.id.nil_desc)
                        selectedInvoice.descripte = txtType+" "+desc.text.toString()

                    }else{
                        val desc = findViewById<EditText>(R.id.nil_desc)
                        selectedInvoice.descripte = desc.text.toString()

                    }
                    val switch = findViewById<JellyToggleButton>(R.id.nil_switch)
                    // Uses the same switch state that checkData used for the student rule.
                    if (switch.isChecked){
                        selectedInvoice.studentID = ""
                    }else{
                        selectedInvoice.studentID = selectedStudent.studentID
                    }

                    val jsonBody = selectedInvoice.toParams()
                    // device is always read from selectedStudent, even when the switch is on and
                    // no student was picked.
                    jsonBody.put("device", selectedStudent.device)

                    // The post is asynchronous, so this handler returns before the server answers.
                    sendInvoice(jsonBody)
                }
            }
        })

        findViewById<Button>(R.id.nil_Cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })

        findViewById<ImageView>(R.id.nil_goBack).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Runs three checks in order (student, description, price) and stops at the first failure,
     * writing that failure's message into nil_error; it returns true only when all three pass.
     */
    fun checkData() : Boolean {
        val switch = findViewById<JellyToggleButton>(R.id.nil_switch)
        if (!switch.isChecked){
            if (selectedStudent.studentID.length == 0){
                val error = findViewById<TextView>(R.id.nil_error)
                error.text = getString(R.string.Checkinvoicestudent)
                return false
            }
        }
        val type = findViewById<Spinner>(R.id.nil_spinner)
        // Only the last spinner entry requires a description, because for that entry the
        // description is the whole text.
        if (type.selectedItemPosition == type.count -1){
            val desc = findViewById<EditText>(R.id.nil_desc)
            if (desc.text.toString().length == 0){
                val error = findViewById<TextView>(R.id.nil_error)
                error.text = getString(R.string.checkinvoiceDesc)
                return false
            }
        }

        val price = findViewById<EditText>(R.id.nil_price)
        // Empty text or exactly "0" is rejected.
        if ((price.text.toString().length == 0) || (price.text.toString() == "0")){
            val error = findViewById<TextView>(R.id.nil_error)
            error.text = getString(R.string.CheckinvoicePrice)
            return false
        }

        return true
    }

    /**
     * Called from the adapter click after selectedStudent has been replaced; it hides the result
     * list and shows the chosen student's card.
     */
    fun selectStudent() {
        findViewById<RelativeLayout>(R.id.nil_list).visibility = View.GONE
        findViewById<LinearLayout>(R.id.nil_student).visibility = View.VISIBLE

        val image = findViewById<CircleImageView>(R.id.nil_image)

        // The picture URL is BASE_USER_PIC_URL plus the studentID plus ".jpg"; the user drawable
        // is shown while it loads.
        Glide.with(this)
            .load(BASE_USER_PIC_URL + selectedStudent.studentID + ".jpg")
            .centerCrop()
            .placeholder(R.drawable.user)
            .into(image)

        // Shows the last name before the first name.
        findViewById<TextView>(R.id.nil_name).text = selectedStudent.lastName + " " + selectedStudent.firstName
        findViewById<TextView>(R.id.nil_father).text = getString(R.string.father) +" : " + selectedStudent.father
    }


    /**
     * Hides any picked-student card and shows the list with a progress bar; students is cleared
     * before the request, so old results do not mix with new ones.
     */
    fun searchStudents() {
        findViewById<ProgressBar>(R.id.nil_progressBar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.nil_student).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.nil_list).visibility = View.VISIBLE
        students.clear()

        // A new queue is made for each search, and its cache is cleared. Together with
        // setShouldCache(false), this makes every search read from the server.
        val queue = Volley.newRequestQueue(this)
        queue.getCache().clear()
        // The query sends the school ID and the URL-encoded search text.
        val url = BASE_URL+"st_search.php?i="+selectedProfile.school.ID+"&q="+URLEncoder.encode(findViewById<EditText>(R.id.nil_search).text.toString(), "UTF-8")

        val stringRequest = StringRequest(
            Request.Method.GET, url, object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    try {
                        val j = JSONObject(response!!)
                        val arr = j.getJSONArray("students")
                        val length = arr.length()
                        // When the array is empty, the range 0..-1 runs no times and the adapter
                        // gets an empty list.
                        for (i in 0..length-1) {
                            val obj = arr.getJSONObject(i)
                            val content = Students(obj, false)
                            students.add(content)
                        }
                        // The layout manager and adapter are replaced on each successful parse;
                        // the adapter holds the same students list that this activity clears.
                        findViewById<RecyclerView>(R.id.nil_recycler).layoutManager = LinearLayoutManager(this@New_Invoice_Activity)
                        val adapter = Students_Adapter(students, object : Students_Adapter.OnItemClickListener {
                            override fun onItemClick(item: Students) {
                                selectedStudent = item
                                selectStudent()
                            }

                        })
                        findViewById<RecyclerView>(R.id.nil_recycler).adapter = adapter
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this@New_Invoice_Activity, e.toString(), Toast.LENGTH_LONG).show()
                    }

                    // Runs after both a successful parse and a parse failure.
                    findViewById<ProgressBar>(R.id.nil_progressBar).visibility = View.GONE

                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    Toast.makeText(this@New_Invoice_Activity, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                    // On a network failure it shows a toast and opens ConnectionErrorActivity on
                    // top of this screen.
                    startActivity(Intent(this@New_Invoice_Activity, ConnectionErrorActivity::class.java))
                }
            })

        stringRequest.setShouldCache(false)
        queue.add(stringRequest)
    }




    /**
     * The listener is set again on every resume, and bnm_Noitem is marked as selected each time
     * the screen returns.
     */
    override fun onResume() {
        super.onResume()

        findViewById<BottomNavigationView>(R.id.nil_bottomNavigationView).setSelectedItemId(R.id.bnm_Noitem)
        findViewById<BottomNavigationView>(R.id.nil_bottomNavigationView).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Any tab tap is handed to buttomNavigationBehavoir with this activity; returning
                // true lets the tapped item show as selected.
                buttomNavigationBehavoir(this@New_Invoice_Activity, item.itemId)
                return true
            }
        })
    }

    fun sendInvoice(body: JSONObject){

        // Hides the buttons while the post is pending, so register cannot be tapped a second time.
        findViewById<LinearLayout>(R.id.nil_buttons).visibility = View.GONE
        findViewById<ProgressBar>(R.id.nil_progressBar2).visibility = View.VISIBLE
        val url = BASE_URL+"post/invoice.php"
        // Volley's JsonObjectRequest with a body and no method argument sends a POST.
        val invoiceRequest = JsonObjectRequest(url,
            body,
            object :Response.Listener <JSONObject>{
                override fun onResponse(response: JSONObject?) {
                    try {

                        // The reply's content is not read; any JSON reply counts as success, and
                        // the invoice is added to the local list before the shared selections are
                        // reset.
                        invoicesList.add(selectedInvoice)
                        selectedInvoice = Invoice()
                        selectedStudent = Students()
                        finish()
                        Toast.makeText(this@New_Invoice_Activity, "صورتحساب با موفقیت ثبت شد", Toast.LENGTH_LONG).show()

                    }catch (e : JSONException){
                        e.printStackTrace()
                        Toast.makeText(this@New_Invoice_Activity, e.toString(), Toast.LENGTH_LONG).show()

                    }
                    // Runs after finish() as well; this only resets the views.
                    findViewById<LinearLayout>(R.id.nil_buttons).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.nil_progressBar2).visibility = View.GONE
                }
            }, object : Response.ErrorListener {
                // Brings the buttons back so the user can try again, then opens
                // ConnectionErrorActivity.
                override fun onErrorResponse(error: VolleyError) {
                    findViewById<LinearLayout>(R.id.nil_buttons).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.nil_progressBar2).visibility = View.GONE
                    Toast.makeText(this@New_Invoice_Activity, "خطا در اتصال به اینترنت"+error, Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@New_Invoice_Activity, ConnectionErrorActivity::class.java))

                }
            })

        // This waits 5000 ms and is not retried: a retry would post the invoice a second time when
        // the server stored it but answered late.
        invoiceRequest.retryPolicy = DefaultRetryPolicy(5000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Each send uses its own new queue.
        Volley.newRequestQueue(this).add(invoiceRequest)

    }

    /**
     * Each call builds a new dialog and replaces the pDialog reference; because it cannot be
     * cancelled, it must be dismissed through pDialog.
     */
    fun DisplayProgressDialog(caption: String) {
        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false

        pDialog.show()
    }

}
