/*
 * Lets the user pick a spreadsheet, reads the rows of its first sheet into lists of cells, turns
 * those rows into student JSON objects and posts them to the server as one array. Tapping tv_Post
 * opens a file chooser, and onActivityResult fills sheetData. fillStudentList reads sheetData
 * later, so a file has to be chosen before tv_button is tapped or no rows are sent. tv_button
 * shows a progress dialog that can't be cancelled, and only sendList's callbacks dismiss it. Other
 * methods load schedules and homeworks into shared lists from the models package or post homework
 * data, and each one builds its own Volley request queue. tv_users serves both as the status
 * display and as the source of the classroom ID attached to every student.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.HomeWorks
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.homeWorksList
import ir.cyleto.SAMmanager.models.scheduleList
import ir.cyleto.SAMmanager.models.selectedSchedule

import kotlinx.android.synthetic.main.activity_main22.*

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.hssf.usermodel.HSSFRow
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Main22Activity : AppCompatActivity() {


    var sh = StringBuilder()

    /**
     * Only DisplayProgressDialog assigns this, so any callback that dismisses it needs that call
     * to have run first.
     */
    lateinit var pDialog: ProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main22)
        // Shows the fabs layout; nothing in this class hides it again.
        fab0.setOnClickListener {
            val layoutFabs = findViewById<LinearLayout>(R.id.fabs)
            layoutFabs.visibility = View.VISIBLE
        }
        tv_users.setText(Calendar.getInstance(TimeZone.getDefault()).time.toString())
        tv_button.setOnClickListener {

            DisplayProgressDialog()

            // The dialog goes up before the request is queued, and sendList's success or error
            // callback takes it down.
            sendList(fillStudentList(), "post/student.php")
        }
        tv_Post.setOnClickListener {
            val openFolder =
                Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(
                Intent.createChooser(openFolder, "Select a file"),
                111
            )
        }
    }


    /**
     * Expects an active network, because the !! throws when getActiveNetworkInfo returns null; as
     * a side effect it writes the network info into tv_users.
     */
    fun checkConnection(context: Context): Boolean {
        val connectivityManager: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
        val isConnected: Boolean = activeNetworkInfo!!.isConnected
        tv_users.setText(activeNetworkInfo.toString())
        return isConnected
    }

    /**
     * Every picked file appends its rows here and the list is never cleared, so picking a second
     * file puts its rows after the first file's rows.
     */
    val sheetData: ArrayList<List<HSSFCell>> = ArrayList()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            val selectedMediaUri = data?.data
            tv_users.setText(selectedMediaUri!!.path)
            val file = contentResolver.openInputStream(selectedMediaUri)
            // HSSFWorkbook parses only the binary .xls format, and the whole first sheet is read
            // while this callback runs.
            val workbook = HSSFWorkbook(file)
            val sheet = workbook.getSheetAt(0)
            // collect the cells of every row of the first sheet
            val rowIterator = sheet.rowIterator()
            while (rowIterator.hasNext()) {
                // The row iterator skips rows that are absent from the file, so positions in
                // sheetData need not match sheet row numbers.
                val row = rowIterator.next() as HSSFRow
                val cellIterator = row.cellIterator()
                var cells: MutableList<HSSFCell> = ArrayList()
                while (cellIterator.hasNext()) {
                    val cell = cellIterator.next() as HSSFCell
                    // The iterator skips blank cells; empty ones take their place, so every cell
                    // keeps its column index.
                    while (cells.size < cell.columnIndex) cells.add(row.createCell(cells.size))
                    cells.add(cell)
                }
                sheetData.add(cells)
            }
            // Shows the fourth student's username, or nothing when there are fewer than four.
            tv_users.setText(fillStudentList().getOrNull(3)?.getString("userName"))
        }
    }

    /**
     * Builds one JSONObject per row through Students.toParams and adds a classroomID to each. For
     * example, a column 6 value "ABC12345" gives studentID "12345", while "ABC" alone is skipped.
     */
    fun fillStudentList(): ArrayList<JSONObject> {
        val ret = ArrayList<JSONObject>()
        for (row in sheetData) {
            // Columns 1, 2 and 6 are read, and the others are ignored. A row with no ID past its
            // three-character prefix in column 6 holds no student.
            if ((row.getOrNull(6)?.toString() ?: "").length <= 3) continue
            val student = Students()
            // A row that passed the column 6 check has at least seven entries because of the
            // padding, so indexes 1 and 2 exist.
            student.firstName = row[1].toString()
            student.lastName = row[2].toString()
            // the ID cell carries a three-character prefix
            student.studentID = row[6].toString().removeRange(0, 3)
            val jsonObj = student.toParams()
            // Reads whatever tv_users shows at this moment, so the value depends on which write to
            // tv_users happened last.
            jsonObj.put("classroomID", tv_users.text.toString())
            ret.add(jsonObj)
        }
        return ret
    }

    fun sendList(list: List<JSONObject>, url: String) {
        // The button label shows how many student rows are being posted.
        tv_button.setText(list.size.toString())
        val ListParams = JSONArray()
        // Each row is added as its own element, so the body is an array of the rows.
        list.forEach { ListParams.put(it) }

        // On success the response body is not read; the dialog is only dismissed.
        val request = JsonArrayRequest(
            Request.Method.POST, BASE_URL + url, ListParams,
            Response.Listener { response ->
                if (pDialog.isShowing()) pDialog.dismiss()
            },
            Response.ErrorListener { error ->
                tv_users.setText("errorrrrrrr: " + error.toString() + "***")
                pDialog.dismiss()
            }
        )
        // 5000 ms first timeout, with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        Volley.newRequestQueue(this).add(request)
    }

    /**
     * Appends each entry of t_schedule to the shared scheduleList, groups the list by day, and
     * shows the lesson name of the last entry with time number 3. The !! calls throw if no entry
     * has time number 3.
     */
    fun getUsers(){
        val queue = Volley.newRequestQueue(this)
        val url = "http://school-portal.example/teachers/homeworks.php?cl_id=1"

// Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                val schedule = JSONObject(response).getJSONArray("t_schedule")
                val size: Int = schedule.length()
                for (i in 0 until size) {
                    val listItem: JSONObject = schedule.getJSONObject(i)
                    scheduleList.add(Schedule(listItem))
                }


                val classroomList = arrayListOf<MutableList<Schedule>>()
                // Days 0 to 5 inclusive give six groups, and entries with any other day number
                // fall out. The groups exist only inside this callback.
                for (i in 0..5) {
                    classroomList.add(scheduleList.filter { it.scd_DayNum == i }.toMutableList())
                }
                tv_users.setText(scheduleList.lastOrNull { it.scd_TimeNum == 3 }!!.lesson!!.name)

                if (pDialog.isShowing()) {
                    pDialog.dismiss()
                }
            },
            Response.ErrorListener {
                tv_users.setText("That didn't work!")
            })
        queue.add(stringRequest)

    }
    fun getHomeWorks() {
        val queue = Volley.newRequestQueue(this)
        // Replaces the shared selectedSchedule, and the classroom ID set just below is the one the
        // URL uses.
        selectedSchedule = Schedule()
        selectedSchedule!!.classroom!!.ID = 1
        val url = BASE_URL + "homeworks.php?cl_id=" + selectedSchedule!!.classroom!!.ID

// Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                val hw = JSONObject(response).getJSONArray("t_hm")
                val size: Int = hw.length()
                for (i in 0 until size) {
                    val listItem: JSONObject = hw.getJSONObject(i)
                    // Appends to the shared homeWorksList without clearing it, so repeated calls
                    // add duplicates.
                    homeWorksList.add(HomeWorks(listItem))
                }
                tv_users.setText(response)


                if (pDialog.isShowing()) pDialog.dismiss()
            },
            Response.ErrorListener {
            })
        queue.add(stringRequest)

    }

    fun sendRequests(absents: List<JSONObject>) {
        val ListParams = JSONArray()
        // The whole list goes in as a single element, unlike sendList, which adds each object on
        // its own.
        ListParams.put(absents)


        val request =
            JsonArrayRequest(Request.Method.POST, BASE_URL + "post/homeworks.php", ListParams,
                Response.Listener { response ->
                    try {
                        tv_users.setText(response.toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        tv_users.setText(e.toString())
                    }
                },
                Response.ErrorListener { error ->
                    tv_users.setText("errorrrrrrr: " + error.toString() + "***")
                })
        request.retryPolicy = DefaultRetryPolicy(
            5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        Volley.newRequestQueue(this).add(request)
    }

    fun sendRequest(param: JSONObject) {
        // Volley's constructor without a method argument sends POST when the body is non-null, as
        // it is here.
        val request = JsonObjectRequest(BASE_URL + "post/homeworks.php",
            param,
            Response.Listener { response ->
                try {
                    tv_users.setText(response.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    tv_users.setText(e.toString())
                }
            },
            Response.ErrorListener { error ->
                tv_users.setText("errorrrrrrr: " + error.toString() + "***")
            })
        request.retryPolicy = DefaultRetryPolicy(
            5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        Volley.newRequestQueue(this).add(request)
    }
    private var rocketAnimation: AnimationDrawable? = null
    /**
     * Makes a new dialog on every call. Because it can't be cancelled, it stays up until a
     * callback dismisses it.
     */
    fun DisplayProgressDialog() {
        pDialog = ProgressDialog(this)
        pDialog.setMessage("Loading..")
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }
}
