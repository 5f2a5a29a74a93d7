/*
 * Lists disciplines fetched from the server and reloads them when New_Discipline_Activity, opened
 * from the fab, returns RESULT_OK. getDiscipline clears the shared disciplineList, sends an
 * uncached GET, and on success refills the list from the "t_d" array and attaches a new adapter.
 * On failure it shows a toast and opens ConnectionErrorActivity. onResume resets the bottom bar
 * and hands its clicks to the shared buttomNavigationBehavoir helper.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.Adapter.Discipline_Adapter
import ir.cyleto.SAMmanager.models.Discipline
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.disciplineList

import kotlinx.android.synthetic.main.public_layout.*

import org.json.JSONObject

class Disciplines_Activity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.public_layout)
        p_title.text = getString(R.string.disciplinePage)

        p_Recycler.layoutManager = LinearLayoutManager(this@Disciplines_Activity)
        p_goBack.setOnClickListener {
            finish()
        }
        p_fab.setOnClickListener {
            val i = Intent(this, New_Discipline_Activity::class.java)
            // Request code 100 is what onActivityResult checks; only that code with RESULT_OK
            // triggers a reload.
            startActivityForResult(i, 100)
        }

        getDiscipline()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            getDiscipline()
        }
    }

    override fun onResume() {
        super.onResume()
        p_bottomNavigationView.selectedItemId = R.id.bnm_Noitem
        p_bottomNavigationView.setOnNavigationItemSelectedListener {
            buttomNavigationBehavoir(this, it.itemId)
            true
        }
    }

    fun getDiscipline() {
        p_progressBar.visibility = View.VISIBLE
        // The shared list is emptied before the request, so a failed load leaves it empty.
        disciplineList.clear()
        // A new queue per call, its cache cleared, plus setShouldCache(false) on the request,
        // makes each load go to the server.
        val queue = Volley.newRequestQueue(this)
        queue.cache.clear()
        val url = BASE_URL + "disciplines.php?c=0&l=0"

        val request = StringRequest(com.android.volley.Request.Method.GET, url, Response.Listener {

            // The body must be a JSON object holding the array "t_d"; each element becomes one
            // Discipline in order. A malformed body throws here instead of reaching the error
            // listener.
            val array = JSONObject(it).getJSONArray("t_d")

            for (i in 0 until array.length()) {
                val disciplineObj = array.getJSONObject(i)
                disciplineList.add(Discipline(disciplineObj))
            }

            // A new adapter is attached on every successful load, wrapping the same shared list.
            p_Recycler.adapter = Discipline_Adapter(disciplineList)
            p_progressBar.visibility = View.GONE

        }, Response.ErrorListener {
            p_progressBar.visibility = View.GONE

            Toast.makeText(this@Disciplines_Activity, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
            // This activity stays beneath the error screen, whose retry only closes it, and
            // nothing in onResume fetches again, so the list is not reloaded automatically.
            startActivity(Intent(this, ConnectionErrorActivity::class.java))
        })

        request.setShouldCache(false)
        queue.add(request)
    }

}
