/*
 * Shows one message's online homework results for each student, filtered by the class picked in a
 * spinner. onCreate reads the class IDs and message ID from the intent, looks up a name for each
 * class ID to fill the spinner, and starts a fetch. Each spinner selection fetches again.
 * retGetResults sends the message ID with the class ID at the spinner's selected position,
 * attaches each student's matching result, and builds the list adapter. classIDs and classNames
 * share indexes, so a spinner position maps directly to a class ID.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import ir.cyleto.SAMmanager.Adapter.OnlineHMResultAdapter
import ir.cyleto.SAMmanager.models.getClient
import ir.cyleto.SAMmanager.models.classesList
import ir.cyleto.SAMmanager.models.OnlineHMresult
import ir.cyleto.SAMmanager.models.OnlineHMresultResponse
import ir.cyleto.SAMmanager.models.Students

import kotlinx.android.synthetic.main.online_hmresults_layout.*

import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OnlineHMresultsActivity : AppCompatActivity() {

    var messageID  = 0
    var results = ArrayList<OnlineHMresult>()
    var classNames = ArrayList<String>()
    var classIDs = ArrayList<Int>()
    var students = ArrayList<Students>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.online_hmresults_layout)
        // The order of these IDs sets the spinner order, because classNames is filled in the same
        // loop order.
        classIDs = intent.getIntegerArrayListExtra("classes")
        for (classID in classIDs){
            // If several classesList entries share an ID, findLast takes the name from the last
            // one.
            classNames.add(classesList.findLast { it.ID == classID }!!.className)
        }

        val classSpinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, classNames)
        ohr_classesSpinner.adapter = classSpinnerArrayAdapter


        messageID = intent.getIntExtra("id",0)
        retGetResults(messageID)
        ohr_recyclerView.layoutManager = LinearLayoutManager(this)
        ohr_classesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
               TODO("not implemented")
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                retGetResults(messageID)
            }

        }




    }

    private fun retGetResults(messageID: Int) {
        ohr_progressBar.visibility = View.VISIBLE
        val api = getClient().create(APIInterface::class.java)
        // The spinner position indexes classIDs directly, which only holds while classNames and
        // classIDs stay index-aligned.
        api.getOnlineHMresults(messageID,classIDs[ohr_classesSpinner.selectedItemPosition]).enqueue(object : Callback<OnlineHMresultResponse>{
            override fun onFailure(call: Call<OnlineHMresultResponse>, t: Throwable) {
                ohr_progressBar.visibility = View.GONE
                Toast.makeText(this@OnlineHMresultsActivity,"خطا در اتصال به اینترنت"+t.message,Toast.LENGTH_LONG).show()
                // The user sees both the toast and the connection error screen.
                startActivity(Intent(this@OnlineHMresultsActivity, ConnectionErrorActivity::class.java))
            }

            override fun onResponse(call: Call<OnlineHMresultResponse>, response: Response<OnlineHMresultResponse>) {
                if (response.isSuccessful) try {

                    results = response.body()!!.hmrList
                    students = response.body()!!.studentsList
                    // Students with no matching result keep whatever onlineHM they already had.
                    for (student in students){
                        if (results.any { x -> x.studentId == student.studentID })
                         // With several results for one student, the last match wins; for example,
                         // matches at list positions 2 and 5 give position 5's result.
                         student.onlineHM = results.findLast { x->x.studentId == student.studentID }!!
                    }
                    // A new adapter is built for every fetch, so the list shows only the latest
                    // class's students.
                    ohr_recyclerView.adapter = OnlineHMResultAdapter(students)

                }catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this@OnlineHMresultsActivity, e.toString(), Toast.LENGTH_LONG).show()
                }
                // The progress bar is hidden after a success, a non-successful response or a JSON
                // error alike.
                ohr_progressBar.visibility = View.GONE
            }
        })
    }

}
