/*
 * Shows the homework-visit roll call for the selected homework in a frameless dialog. When the
 * view is built, the shared result list is rebuilt with one entry per student, each marked as
 * having done the homework. If the homework was already visited, saved results are fetched from
 * the server and overwrite the matching entries before the list appears. A search box filters
 * students by a literal substring of the last name. On dismissal the hosting activity is notified
 * only while result is true, so in that case it must implement the dismiss listener.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.Adapter.RollCall_Adapter
import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.hmResult
import ir.cyleto.SAMmanager.models.hmResultList
import ir.cyleto.SAMmanager.models.rollcallMode
import ir.cyleto.SAMmanager.models.selectedHM
import ir.cyleto.SAMmanager.models.studentsList

import org.json.JSONObject

class HMvisit_Dialoge_Fragment : DialogFragment() {

    private lateinit var recycler: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Only DisplayProgressDialog assigns this, so reading it before that call throws because it is
     * lateinit.
     */
    public lateinit var pDialog: ProgressDialog
    private var adapter: RollCall_Adapter? = null
    /**
     * Gates the host notification in onDismiss.
     */
    var result = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Let the hosting activity know about the dismissal
        super.onDismiss(dialog)
        // The cast throws ClassCastException if the activity does not implement OnDismissListener;
        // it is skipped entirely when result is false.
        if(result)
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.rollcall_layout, container, false)
        val searchBox = view.findViewById<TextView>(R.id.rc_Search)
        val cancel = view.findViewById<Button>(R.id.rc_cancel)
        val title = view.findViewById<TextView>(R.id.rc_title)

        // Clearing first keeps a reopened dialog from stacking duplicate entries. Each entry
        // starts with an empty description and doHM true, so three students give three "done"
        // entries.
        hmResultList.clear()
        for(student in studentsList){
            hmResultList.add(hmResult(selectedHM!!.HW_ID, student.studentID,"",true))
        }

        title.text = "بازدید تکالیف"
        recycler = view.findViewById(R.id.rc_RecyclerView)
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager


        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                var sList : ArrayList<Students> = ArrayList<Students>()
                for(item in studentsList){
                    val lName = item.lastName
                    val keyword = searchBox.text.toString()
                    // Escaping makes the keyword match literally, so "a.b" matches only that exact
                    // text. An empty keyword matches every name and restores the full list.
                    val matched = Regex(Regex.escape(keyword)).containsMatchIn(lName)
                   if (matched){
                       sList.add(item)
                   }

                }
                // A new adapter is built from the filtered list on every text change.
                recycler.adapter = RollCall_Adapter(sList,false,rollcallMode.HOMEWORKVISIT, linearLayoutManager)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                return
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                return
            }
        })

        cancel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // selectedHM must be non-null here, or the !! throws.
        if (selectedHM!!.isVisited){
            gethmresults()
        }else
            recycler.adapter = RollCall_Adapter(studentsList, false, rollcallMode.HOMEWORKVISIT, linearLayoutManager)

        return view
    }

    fun gethmresults(){
        val queue = Volley.newRequestQueue(context)
        // The homework id is sent as the query parameter i.
        var url = "$BASE_URL" + "hmresult.php?i=" + "${selectedHM!!.HW_ID}"
        val strReq = StringRequest(Request.Method.GET, url, object : Response.Listener<String> {
            override fun onResponse(response: String) {
                val jsonObject = JSONObject(response)
                var mArray = jsonObject.getJSONArray("t_hmr")

                // Each server row marks that student as not having done the homework and stores
                // its description and result id.
                for (index in 0..mArray.length() - 1) {
                    val jsonObj = mArray.getJSONObject(index)

                    // Last position in the result list holding this student, or -1
                    val position = hmResultList.listIterator(hmResultList.size).let { iterator ->
                        while (iterator.hasPrevious()) {
                            if (iterator.previous().studentID == jsonObj.getString("studentID")) return@let iterator.nextIndex()
                        }
                        return@let -1
                    }
                    // A result of a student who is not in this list has no entry to fill.
                    if (position < 0) continue
                    hmResultList[position].studentID = jsonObj.getString("studentID")
                    hmResultList[position].descripte = jsonObj.getString("descripte")
                    hmResultList[position].R_id = jsonObj.getInt("id")
                    hmResultList[position].doHM = false

                }
                // The adapter is rebuilt once, after all rows are applied, and shows the full list
                // even if search text is present.
                recycler.adapter = RollCall_Adapter(studentsList, false, rollcallMode.HOMEWORKVISIT, linearLayoutManager)


            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                // Nothing is left to show once the dialog has closed.
                if (!isAdded) return
                Toast.makeText(context, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
            }
        })
        queue.add(strReq)
    }

    /**
     * The dialog cannot be cancelled by the user, so the caller must dismiss pDialog itself.
     */
    fun DisplayProgressDialog(caption: String) {
        pDialog = ProgressDialog(context)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false

        pDialog.show()
    }

}
