/*
 * Downloads the discipline records for the classroom and lesson of selectedSchedule and lists
 * them. onCreateView starts getDiscipline, which shows a progress dialog, empties the shared
 * disciplineList and sends a Volley GET. The response fills disciplineList and calls fillRecycler.
 * Because onResume also calls fillRecycler, the list can first show empty and then be replaced
 * when the reply arrives.
 */
package ir.cyleto.SAMmanager.Fragments

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.Adapter.Discipline_Adapter
import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.Discipline
import ir.cyleto.SAMmanager.models.disciplineList
import ir.cyleto.SAMmanager.models.selectedSchedule

import org.json.JSONObject

class Discipline_Fragment : Fragment() {
  private lateinit var ct_recycler: RecyclerView
  private lateinit var Disciplineadapter: Discipline_Adapter
  private lateinit var linearLayoutManager: LinearLayoutManager
  /**
   * Set by DisplayProgressDialog before each request is queued, so both listeners can dismiss it.
   */
  lateinit var pDialog: ProgressDialog

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.public_tabs_layout, container, false)
    ct_recycler = view.findViewById(R.id.pt_recycler)
    getDiscipline()
    return view
  }

  override fun onResume() {
    super.onResume()
    fillRecycler()
  }

  fun fillRecycler() {
    linearLayoutManager = LinearLayoutManager(context)
    ct_recycler.layoutManager = linearLayoutManager
    Disciplineadapter = Discipline_Adapter(disciplineList)
    ct_recycler.adapter = Disciplineadapter
  }

  fun getDiscipline() {
    DisplayProgressDialog("در حال دریافت انضباطی ...")
    // Cleared before the request so that a repeated call does not append duplicates to earlier
    // results.
    disciplineList.clear()
    val queue = Volley.newRequestQueue(context)
    // Clearing the cache here and turning off caching on the request make every call reach the
    // server.
    queue.cache.clear()
    // Requires selectedSchedule with a classroom and a lesson. For example, classroom ID 3 and
    // lesson ID 12 give BASE_URL + disciplines.php?cl_id=3&l=12.
    val url = BASE_URL + "disciplines.php?cl_id=" +
        selectedSchedule!!.classroom!!.ID.toString() + "&l=" +
        selectedSchedule!!.lesson!!.ID.toString()

    val stringRequest = StringRequest(
      Request.Method.GET,
      url,
      Response.Listener { response ->

        val obj = JSONObject(response)
        // Expects a JSON object whose t_d key holds an array; each element becomes one Discipline,
        // appended in order.
        val disciplineJsonArray = obj.getJSONArray("t_d")
        for (i in 0 until disciplineJsonArray.length()) {
          val disciplineObject = disciplineJsonArray.getJSONObject(i)
          disciplineList.add(Discipline(disciplineObject))
        }
        fillRecycler()
        if (pDialog != null) {
          if (pDialog.isShowing) {
            pDialog.dismiss()
          }
        }
      },
      Response.ErrorListener { error ->
        pDialog.dismiss()
        Toast.makeText(context, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
        // context!! throws if the fragment has been detached before the error arrives.
        context!!.startActivity(Intent(context,
          ConnectionErrorActivity::class.java))
      })
    stringRequest.setShouldCache(false)
    queue.add(stringRequest)
  }

  fun DisplayProgressDialog(caption: String) {
    pDialog = ProgressDialog(context)
    pDialog.setMessage(caption)
    // The user cannot dismiss the dialog, so only the response or error listener closes it.
    pDialog.setCancelable(false)
    pDialog.isIndeterminate = false
    pDialog.show()
  }
}
