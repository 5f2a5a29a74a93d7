/*
 * Lets the user record a disciplinary or positive entry for one or more students and post it to
 * the server, or edit an existing entry. It works through shared state from the models package:
 * selectedDisc decides between creating and editing, studentsList holds the chosen students, and
 * selectedProfile supplies the school and profile IDs. Students are found by a GET search, and
 * tapping a result adds it to studentsList and refreshes the label. On register, checkdata
 * validates the form, fillDisciplineList builds one JSON object per chosen student, and sendList
 * posts them as one array and finishes with RESULT_OK.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.Adapter.Students_Adapter
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.Discipline
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.selectedDisc
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedStudents
import ir.cyleto.SAMmanager.models.studentsList

import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class New_Discipline_Activity : AppCompatActivity() {
    /**
     * Date of the record: it starts as today, is replaced by the stored date when editing, and the
     * date picker changes it in place.
     */
    var pd = PersianDate()
    /**
     * Results of the latest search only, backing the recycler; the students actually chosen live
     * in the shared studentsList.
     */
    var students = ArrayList<Students>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_discipline_layout)
        val disciplinesCases = ArrayAdapter.createFromResource(this, R.array.disciplineCases, android.R.layout.simple_spinner_dropdown_item)
        val positiveCases = ArrayAdapter.createFromResource(this, R.array.positiveCases, android.R.layout.simple_spinner_dropdown_item)
        // The shared selections are emptied so choices from an earlier visit to this screen do not
        // leak into this one.
        selectedStudents.clear()
        studentsList.clear()
        val cal = Calendar.getInstance(TimeZone.getDefault())
        pd = PersianDate(cal.time)
        // An ID above zero means an existing record is being edited. The add button is hidden so
        // the edit stays tied to its single student, and selectedDisc must be non-null here or the
        // !! throws.
        if (selectedDisc!!.ID > 0) {
            findViewById<ImageView>(R.id.ndl_add).visibility = View.GONE
            studentsList.add(selectedDisc!!.student)
            findViewById<TextView>(R.id.ndl_selectedStudents).text = selectedDisc!!.student.firstName + " " + selectedDisc!!.student.lastName
            if (selectedDisc!!.isdiscipline)
                findViewById<Spinner>(R.id.ndl_spinner).setSelection(disciplinesCases.getPosition(selectedDisc!!.subject))
            else {
                // The type listener is not set yet, so the positive cases are put in here.
                findViewById<Spinner>(R.id.ndl_spinner).adapter = positiveCases
                findViewById<Spinner>(R.id.ndl_spinner).setSelection(positiveCases.getPosition(selectedDisc!!.subject))
            }
            findViewById<EditText>(R.id.ndl_desc).setText(selectedDisc!!.descripte)
            findViewById<EditText>(R.id.ndl_point).setText(selectedDisc!!.point.toString())
            // The radio listener is only registered further down, so setting these buttons here
            // does not swap the spinner adapter chosen above.
            findViewById<RadioButton>(R.id.ndl_isDiscipline).isChecked = selectedDisc!!.isdiscipline
            findViewById<RadioButton>(R.id.ndl_noDiscipline).isChecked = !selectedDisc!!.isdiscipline
            // This is a reference to the stored record's date object, so picking a new date also
            // changes selectedDisc's date before anything is posted.
            pd = selectedDisc!!.ddate
        }
        // Shows the Persian-calendar date as day name, day, month name and year.
        findViewById<TextView>(R.id.ndl_regDate).text = getString(R.string.date) + " : " + pd.dayName() + "  " + pd.getShDay() + "/" + pd.monthName() + "/" + pd.getShYear()
        findViewById<Button>(R.id.ndl_register).setOnClickListener {
            if (checkdata())
                // Nothing is sent unless validation passes; the path is appended to BASE_URL in
                // sendList.
                sendList(fillDisciplineList(), "post/discipline.php")
        }
        findViewById<Button>(R.id.ndl_Cancel).setOnClickListener {
            // Replacing selectedDisc with a blank Discipline keeps the next opening of this screen
            // from seeing the record being left.
            selectedDisc = Discipline()
            finish()
        }
        findViewById<TextView>(R.id.ndl_regDate).setOnClickListener {
            // The picker counts months from zero while PersianDate counts from one. So the picker
            // opens at getShMonth() - 1, and the listener adds 1 back: picking index 0 stores
            // month 1.
            val dpd = com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.newInstance(
                    com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        pd.initJalaliDate(year, monthOfYear + 1, dayOfMonth)
                        findViewById<TextView>(R.id.ndl_regDate).text = getString(R.string.date) + " : " + pd.getShDay() + "/" + pd.monthName() + "/" + pd.getShYear()
                    }, pd.getShYear(), pd.getShMonth() - 1, pd.getShDay())
            dpd.isThemeDark = true
            dpd.show(fragmentManager, "tpd")
        }
        findViewById<ImageView>(R.id.ndl_add).setOnClickListener {
            // The add button toggles the search panel open or closed.
            if (findViewById<RelativeLayout>(R.id.ndl_list).visibility == View.VISIBLE)
                findViewById<RelativeLayout>(R.id.ndl_list).visibility = View.GONE
            else
                findViewById<RelativeLayout>(R.id.ndl_list).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.ndl_undo).setOnClickListener {
            // Undo drops the most recently added student. If someone remains, the label is
            // rebuilt; otherwise it returns to the default text.
            if (studentsList.size > 0) {
                studentsList.removeAt(studentsList.size - 1)
                if (studentsList.size > 0)
                    selectStudent()
                else
                    findViewById<TextView>(R.id.ndl_selectedStudents).text = getString(R.string.selectedStudents)
            }
        }
        findViewById<ImageView>(R.id.ndl_goSearch).setOnClickListener {
            // An empty query sends no request.
            if (findViewById<EditText>(R.id.ndl_search).text.isNotEmpty()) {
                searchStudents()
            }
        }
        findViewById<EditText>(R.id.ndl_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                // Any edit resets the red colour that a search with no results sets.
                findViewById<EditText>(R.id.ndl_search).setTextColor(Color.BLACK)
            }
        })
        // Switching type replaces the spinner's list of subjects with the matching array.
        findViewById<RadioButton>(R.id.ndl_isDiscipline).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<Spinner>(R.id.ndl_spinner).adapter = disciplinesCases
            } else {
                findViewById<Spinner>(R.id.ndl_spinner).adapter = positiveCases
            }
        }
    }

    /**
     * Hides the results and rebuilds the label from studentsList, appending "first last - " per
     * student; two students give "A B - C D - ". Clearing the search box also fires the watcher,
     * which turns the text black again.
     */
    fun selectStudent() {
        findViewById<RecyclerView>(R.id.ndl_recycler).visibility = View.GONE
        if (studentsList.size > 0) {
            val builder = StringBuilder()
            studentsList.forEach {
                builder.append(it.firstName + " " + it.lastName + " - ")
            }
            findViewById<TextView>(R.id.ndl_selectedStudents).text = builder
            findViewById<EditText>(R.id.ndl_search).text.clear()

        }
    }

    /**
     * Searches students of the profile's school by the URL-encoded query. A new queue is made for
     * each call, and with the cache cleared and caching off, each search hits the server.
     */
    fun searchStudents() {
        findViewById<ProgressBar>(R.id.ndl_progressBar2).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.ndl_recycler).visibility = View.VISIBLE
        // Each new search drops the previous results.
        students.clear()
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.cache.clear()
        val address = BASE_URL + "st_search.php?i=" + selectedProfile.school.ID.toString() + "&q=" + URLEncoder.encode(findViewById<EditText>(R.id.ndl_search).text.toString(), "UTF-8")
        val request = StringRequest(Request.Method.GET, address,
                Response.Listener<String> { response ->
                    try {
                        // The reply must be an object with a "students" array; each element is
                        // parsed by Students with false as the second argument.
                        val jsonObject = JSONObject(response)
                        val jsonArray = jsonObject.getJSONArray("students")
                        if (jsonArray.length() > 0) {
                            for (i in 0 until jsonArray.length()) {
                                val s = Students(jsonArray.getJSONObject(i), false)
                                students.add(s)
                            }
                            findViewById<RecyclerView>(R.id.ndl_recycler).layoutManager = LinearLayoutManager(this)
                            // Tapping a result closes the panel and appends the student. Nothing
                            // stops the same student being added twice.
                            findViewById<RecyclerView>(R.id.ndl_recycler).adapter = Students_Adapter(students, object : Students_Adapter.OnItemClickListener {
                                override fun onItemClick(item: Students) {
                                    findViewById<RelativeLayout>(R.id.ndl_list).visibility = View.GONE
                                    studentsList.add(item)
                                    selectStudent()
                                }
                            })
                        } else {
                            // Red query text signals that the search matched nobody.
                            findViewById<EditText>(R.id.ndl_search).setTextColor(Color.RED)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // A malformed reply is reported in a toast, and the spinner is hidden on
                        // both the success and parse-failure paths.
                        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    }
                    findViewById<ProgressBar>(R.id.ndl_progressBar2).visibility = View.GONE
                },
                Response.ErrorListener {
                    // A network failure shows a message and opens ConnectionErrorActivity.
                    Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, ConnectionErrorActivity::class.java))
                })
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    fun checkdata(): Boolean {
        // When the last spinner entry is chosen, a written description is required. The check then
        // needs at least one student, and the first failure writes its message to ndl_error and
        // returns false.
        if (findViewById<Spinner>(R.id.ndl_spinner).selectedItemPosition == findViewById<Spinner>(R.id.ndl_spinner).count - 1) {
            if (findViewById<EditText>(R.id.ndl_desc).text.isEmpty()) {
                findViewById<TextView>(R.id.ndl_error).text = "موضوع مورد انضباطی/تشویقی را باید بنویسید"
                return false
            }
        }
        if (studentsList.size == 0) {
            findViewById<TextView>(R.id.ndl_error).text = "دانش آموزی انتخاب نشده است"
            return false
        }
        return true
    }

    fun fillDisciplineList(): ArrayList<JSONObject> {
        val studentsParams = ArrayList<JSONObject>()
        var point = 0
        if (findViewById<EditText>(R.id.ndl_point).text.isNotEmpty())
            // An empty points field means 0 points.
            point = Integer.parseInt(findViewById<EditText>(R.id.ndl_point).text.toString())
        studentsList.forEach {
            // Every chosen student gets a Discipline sharing the same ID, date, profile ID, type,
            // subject, description and points. Entering one record for three students therefore
            // posts three objects.
            val dis = Discipline(selectedDisc!!.ID, pd, it.studentID, it.device, selectedProfile.ID, findViewById<RadioButton>(R.id.ndl_isDiscipline).isChecked, findViewById<Spinner>(R.id.ndl_spinner).selectedItem.toString(), findViewById<EditText>(R.id.ndl_desc).text.toString(), point)
            studentsParams.add(dis.toParams())
        }
        return studentsParams
    }

    fun sendList(list: List<JSONObject>, url: String) {
        // Hiding the buttons while the request runs keeps the form from being submitted twice.
        findViewById<ProgressBar>(R.id.ndl_progressBar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ndl_buttoms).visibility = View.GONE
        val jsonArray = JSONArray()
        // each row goes in as its own element of the posted array
        list.forEach { jsonArray.put(it) }
        val requestQueue = Volley.newRequestQueue(this)
        val address = BASE_URL + url
        val request = JsonArrayRequest(Request.Method.POST, address, jsonArray,
                Response.Listener<JSONArray> { response ->
                    try {
                        // The response body is not read. Success resets selectedDisc and returns
                        // RESULT_OK with extra "r" set to 100 before closing.
                        selectedDisc = Discipline()
                        val intent = Intent()
                        intent.putExtra("r", 100)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    findViewById<ProgressBar>(R.id.ndl_progressBar).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ndl_buttoms).visibility = View.VISIBLE
                },
                Response.ErrorListener {
                    // On failure the buttons come back so the user can try again after the error
                    // screen.
                    findViewById<ProgressBar>(R.id.ndl_progressBar).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ndl_buttoms).visibility = View.VISIBLE
                    Toast.makeText(this, "خطا در اتصال به اینترنت" + it, Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, ConnectionErrorActivity::class.java))
                })
        // It waits 5000 ms with no retry, so records the server stored but answered late are not
        // posted twice.
        request.setRetryPolicy(DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(request)
    }

}
