/*
 * Shows a dialog listing students with their exam scores, built on the roll-call layout and
 * adapter. The "mod" argument picks the path: SCORELIST shows the shared studentsList as is. Any
 * other mode first seeds the shared exResultList with one empty row per student for selectedEX. It
 * then fetches that exam's results over HTTP, fills the matching rows and rebuilds the list. A
 * search box filters rows by last name, and if result is set, closing the dialog is passed on to
 * the host activity.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.app.ProgressDialog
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
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.cyleto.SAMmanager.Adapter.RollCall_Adapter
import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.selectedEX
import ir.cyleto.SAMmanager.models.studentsList
import ir.cyleto.SAMmanager.models.exResults
import ir.cyleto.SAMmanager.models.rollcallMode
import android.content.DialogInterface
import org.json.JSONObject

/**
 * Shared at file level; after seeding, entry i belongs to studentsList[i], because both are filled
 * in the same order.
 */
var exResultList = ArrayList<exResults>()

class ExamResults_Dialoge_Fragment  : DialogFragment() {

    lateinit var pDialog : ProgressDialog
    private lateinit var title : TextView
    private lateinit var recycler : RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    // Read only in onDismiss; when true, the host activity must implement
    // DialogInterface.OnDismissListener or the cast there throws.
    var result = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The base dismissal runs first, then the host is notified with the same dialog object.
        if (result) (activity as DialogInterface.OnDismissListener).onDismiss(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.rollcall_layout, container, false)
        val search= view.findViewById<TextView>(R.id.rc_Search)
        val cancel = view.findViewById<Button>(R.id.rc_cancel)
        recycler = view.findViewById(R.id.rc_RecyclerView)
        linearLayoutManager = LinearLayoutManager( context, RecyclerView.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager
        title= view.findViewById(R.id.rc_title)
        title.text = context!!.getString(R.string.ListOfScores)
        // Requires the "mod" argument that newInstance stores; a fragment built without it fails
        // here.
        val mode: rollcallMode =  arguments!!.getSerializable("mod") as rollcallMode

        if (mode == rollcallMode.SCORELIST)
            recycler.adapter = RollCall_Adapter(studentsList, false, mode, linearLayoutManager)
        else {
            // Cleared first so rows from an earlier exam never mix with this one; -1.0 and an
            // empty description mark a student with no result yet.
            exResultList.clear()
            for (item in studentsList) exResultList.add(exResults(selectedEX!!.Ex_ID,item.studentID,-1.0,""))
            // Every non-SCORELIST mode is shown as EXAM here, whatever value was passed.
            recycler.adapter = RollCall_Adapter(studentsList, false, rollcallMode.EXAM, linearLayoutManager)
            // The request is asynchronous; the list is shown with placeholders until the response
            // rebuilds the adapter.
            getEXresults()
        }

        search.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val matches: ArrayList<Students> = arrayListOf()
                for (item in studentsList) {
                    val txt = item.lastName
                    // fromLiteral makes the typed text match as plain characters,
                    // case-sensitively; empty text matches every student, restoring the full list.
                    if (txt.contains(Regex.fromLiteral(search.text.toString()))) {
                        matches.add(item)
                    }
                }
                recycler.adapter = RollCall_Adapter(matches, false, mode, linearLayoutManager)

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        cancel.setOnClickListener{
            dismiss()
        }

        return view
    }

    fun getEXresults(){
        val queue = Volley.newRequestQueue(context)
        val url = BASE_URL + "examresult.php?i=" + selectedEX!!.Ex_ID
        val stringRequest = StringRequest( Request.Method.GET, url, Response.Listener<String> { response ->
            val jsonObj = JSONObject(response)
            // Each element of "t_exr" must carry studentID, score, id and descripte.
            val jsonArray = jsonObj.getJSONArray("t_exr")
            val size = jsonArray.length()
            for ( i in 0 until size) {
                val item = jsonArray.getJSONObject(i)
                // finding student position:
                var studentID_Position = -1
                // Searches from the end, so if a student ID appears twice the later row is filled.
                // After previous() returns the match, nextIndex() is that match's index: with
                // three rows and a match at index 1, it gives 1.
                val iterator = exResultList.listIterator(exResultList.size)
                while (iterator.hasPrevious()) {
                    if (iterator.previous().studentID == item.getString("studentID")) {
                        studentID_Position = iterator.nextIndex()
                        break
                    }
                }

                // end of finding position
                // A result of a student who is not in this list has no row to fill.
                if (studentID_Position < 0) continue

                // Rows are updated in place, so their order still lines up with studentsList.
                exResultList[studentID_Position].score = item.getDouble("score")
                exResultList[studentID_Position].R_id = item.getInt("id")
                exResultList[studentID_Position].descripte = item.getString("descripte")
            }
            // Rebuilt from the full studentsList, so any active search filter is dropped when
            // results arrive.
            recycler.adapter = RollCall_Adapter(studentsList, false, rollcallMode.EXAM, linearLayoutManager)
        }, Response.ErrorListener { error ->
           // Nothing is left to show once the dialog has closed.
           if (!isAdded) return@ErrorListener
           Toast.makeText(context, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
           // Opens the connection-error screen on top of the current one.
           context!!.startActivity(Intent(context , ConnectionErrorActivity::class.java))
        })
        // A new request queue is created on every call.
        queue.add(stringRequest)
    }

    companion object {
        /**
         * The mode goes into the arguments under "mod", the key onCreateView reads back.
         */
        fun newInstance(mod: rollcallMode) : ExamResults_Dialoge_Fragment {
            val examResults_dialoge_fragment = ExamResults_Dialoge_Fragment()
            val args = Bundle()
            args.putSerializable("mod", mod)
            examResults_dialoge_fragment.arguments = args
            return examResults_dialoge_fragment
        }
    }

    fun DisplayProgressDialog(caption : String) {
        // Each call builds a new dialog and overwrites pDialog, so only the latest one stays
        // reachable for dismissal.
        pDialog =  ProgressDialog(context)
        pDialog.setMessage( caption )
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }

}
