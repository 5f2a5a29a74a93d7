/*
 * Shows the invoice held in the shared selectedInvoice: its header fields and a list of its
 * students, split into debtors and payers. onCreate fills the header from selectedInvoice and then
 * calls getStudents. getStudents empties the invoice's debtors and paids lists, asks the server
 * for them by invoice code, and refills them when the response arrives. After loading, the list
 * shows debtors, and the toggle switch then swaps the RecyclerView adapter between the two lists.
 * onResume hooks the bottom navigation to the shared buttomNavigationBehavoir handler.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nightonke.jellytogglebutton.JellyToggleButton

import ir.cyleto.SAMmanager.Adapter.Students_Adapter
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.selectedInvoice
import ir.cyleto.SAMmanager.models.studentsList

import java.text.SimpleDateFormat

import org.json.JSONArray
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

@Suppress("DEPRECATION")
class Invoice_detail_Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.invoice_detail_layout)

        // The layout manager is set once here, but no adapter exists until the server response or
        // a switch toggle attaches one, so the list starts empty.
        val Recycler: RecyclerView = findViewById(R.id.id_Recycler)
        Recycler.layoutManager = LinearLayoutManager(this)

        val title:TextView = findViewById(R.id.id_title)
        title.text = getString(R.string.invoice) + " " + selectedInvoice.descripte

        val date: TextView = findViewById(R.id.id_Date)
        // Builds the date as day, Persian month name, then year from the invoice's Persian
        // calendar fields. For example, shDay 5 gives "5 ", then the month name, a space and
        // shYear.
        date.text = selectedInvoice.invoiceDate.shDay.toString()+" ${selectedInvoice.invoiceDate.monthName()} "+selectedInvoice.invoiceDate.shYear.toString()

        val code: TextView = findViewById(R.id.id_code)
        code.text = getString(R.string.invoiceCode)+ " "  + selectedInvoice.code

        val price: TextView = findViewById(R.id.id_Price)
        price.text = getString(R.string.price) + " " +selectedInvoice.price

        val descripte: TextView = findViewById(R.id.id_descripte)
        descripte.text = getString(R.string.price_for)+" "+selectedInvoice.descripte

        // Runs after the header is filled. The header shows at once, while the student list and
        // the two counters wait for the asynchronous response.
        getStudents()

        findViewById<ImageView>(R.id.id_goback).setOnClickListener {
            finish()
        }

        // switch on: show debtors, switch off: show paids
        findViewById<JellyToggleButton>(R.id.id_switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Each toggle builds a new adapter over the same list objects inside
                // selectedInvoice, so it shows whatever getStudents has put into them so far. Item
                // clicks do nothing.
                if (isChecked) {
                    findViewById<RecyclerView>(R.id.id_Recycler).adapter = Students_Adapter(selectedInvoice.debtors, object : Students_Adapter.OnItemClickListener {
                        override fun onItemClick(item: Students) {

                        }
                    })
                } else {
                    findViewById<RecyclerView>(R.id.id_Recycler).adapter = Students_Adapter(selectedInvoice.paids, object : Students_Adapter.OnItemClickListener {
                        override fun onItemClick(item: Students) {

                        }
                    })
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Reset to bnm_Noitem every time the screen returns to the foreground, before the listener
        // is attached again.
        findViewById<BottomNavigationView>(R.id.id_bottomNavigationView).selectedItemId = R.id.bnm_Noitem
        findViewById<BottomNavigationView>(R.id.id_bottomNavigationView).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                buttomNavigationBehavoir( this@Invoice_detail_Activity,item.itemId)
                // Returning true tells BottomNavigationView to show the tapped item as selected.
                return true
            }
        })
    }

    /**
     * Shows the progress bar and sends one GET for the current invoice code. On success it
     * rebuilds both student lists, writes the counts and shows debtors. On failure it hides the
     * progress bar, shows a toast and opens ConnectionErrorActivity.
     */
    fun getStudents() {
        findViewById<ProgressBar>(R.id.id_progressBar).visibility = View.VISIBLE
        val queue = Volley.newRequestQueue(this)
        // Clearing the cache here, together with setShouldCache(false) below, makes every call
        // fetch fresh data from the server.
        queue.cache.clear()
        // Emptied before the request so that a repeated call does not add the same students twice
        // to these lists.
        selectedInvoice.debtors.clear()
        selectedInvoice.paids.clear()

        // The invoice code is appended as the c query parameter exactly as it stands, with no
        // encoding.
        val url =  BASE_URL+"invoice.php?c=${selectedInvoice.code}"
        val stringRequest = StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
            kotlin.run {
                // The response must be a JSON object that holds both a debtors array and a paids
                // array. Each entry needs studentID, firstName and lastName as strings, and paid
                // entries also need payDate and refID.
                val json: JSONObject = JSONObject(response)

                val debtorsArray: JSONArray = json.getJSONArray("debtors")
                for (i in 0 until debtorsArray.length()) {
                    val itemObj: JSONObject = debtorsArray.getJSONObject(i)
                    var debtorsItem = Students()
                    debtorsItem.studentID = itemObj.getString("studentID")
                    debtorsItem.firstName = itemObj.getString("firstName")
                    debtorsItem.lastName = itemObj.getString("lastName")

                    selectedInvoice.debtors.add(debtorsItem)
                    // The same object is also appended to the shared studentsList, which this
                    // method does not clear.
                    studentsList.add(debtorsItem)

                }

                val paidsArray: JSONArray = json.getJSONArray("paids")
                for (i in 0 until paidsArray.length()) {
                    val itemObj: JSONObject = paidsArray.getJSONObject(i)
                    var payItem = Students()
                    payItem.studentID = itemObj.getString("studentID")
                    payItem.firstName = itemObj.getString("firstName")
                    payItem.lastName = itemObj.getString("lastName")

                    // payDate must match this pattern, for example "2020-01-31 14:05:00". Text
                    // that does not match makes parse throw.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    val persianDateTime = PersianDate(sdf.parse(itemObj.getString("payDate")))

                    // For paid students, descripte holds the payment line: the payDate label, then
                    // day, month name and year, then the refID label and the reference value.
                    payItem.descripte = getString(R.string.payDate) + " " + persianDateTime.shDay.toString()+" ${persianDateTime.monthName()} "+persianDateTime.shYear.toString() + " " + getString( R.string.refID )+ " " + itemObj.getString("refID")

                    selectedInvoice.paids.add(payItem)
                    studentsList.add(payItem)

                }

                // The counts come from the lists just filled. Three debtors gives the debtors
                // label, " : 3 ", then the people label.
                findViewById<TextView>(R.id.id_debtors).text = getString(R.string.debtors) + " : " + selectedInvoice.debtors.size.toString() + " " +getString(R.string.people)
                findViewById<TextView>(R.id.id_paids).text = getString(R.string.paid) + " : " + selectedInvoice.paids.size.toString()  + " " +getString(R.string.people)

                // After every load the list shows debtors, whatever position the switch is in.
                findViewById<RecyclerView>(R.id.id_Recycler).adapter = Students_Adapter(selectedInvoice.debtors, object : Students_Adapter.OnItemClickListener {
                    override fun onItemClick(item: Students) {

                    }
                })

                findViewById<ProgressBar>(R.id.id_progressBar).visibility = View.GONE

            }

        }, Response.ErrorListener { error ->
            findViewById<ProgressBar>(R.id.id_progressBar).visibility = View.GONE
            Toast.makeText(this@Invoice_detail_Activity, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
            // ConnectionErrorActivity opens on top of this screen, which stays on the back stack.
            startActivity(Intent(this@Invoice_detail_Activity, ConnectionErrorActivity::class.java))

        })

        stringRequest.setShouldCache(false)
        queue.add(stringRequest)
    }




}
