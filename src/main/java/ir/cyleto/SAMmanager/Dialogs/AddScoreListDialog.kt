/*
 * Lets the user build a batch of score lists from the shared scheduleList and post them to the
 * server as one JSON array. The view is a three-page wizard (schLay, classLay, lessonLay), and the
 * class spinner narrows the lesson spinner. Confirm turns the spinner positions into ScoreList
 * objects in newLists. These are checked against the shared scorelists by classroom and list name,
 * turned into JSON with toParam and sent by sendList. On success, sendList appends the server's
 * copies to scorelists and swaps the progress page for the finish page.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.ScoreList
import ir.cyleto.SAMmanager.models.scheduleList
import ir.cyleto.SAMmanager.models.scorelists

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AddScoreListDialog : DialogFragment() {
    lateinit var pDialog : ProgressDialog
    /**
     * Lists built by the last confirm press; cleared at the start of each press and again after a
     * successful post.
     */
    var newLists = ArrayList<ScoreList>()
    /**
     * Spinner labels: index 0 is the "all" entry, so label i matches justLessons[i - 1] and
     * classNames[i] matches justClasses[i - 1].
     */
    var lessonNames = ArrayList<String>()
    var classNames = ArrayList<String>()

    lateinit var progressLay : LinearLayout
    lateinit var finishLay : LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //برای تصمیم گیری در مورد شکل ظاهری دیالوگ
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var v =inflater.inflate(R.layout.add_scorelist_dialog_layout,container,false)

        val confirmButton = v.findViewById<Button>(R.id.asl_confirm)
        val cancelButton = v.findViewById<Button>(R.id.asl_cancel)
        val nameSpinner = v.findViewById<Spinner>(R.id.asl_listsNameSpinner)
        val lessonSpinner = v.findViewById<Spinner>(R.id.asl_lessonSpinner)
        val classSpinner = v.findViewById<Spinner>(R.id.asl_classSpinner)
        val errorMessage = v.findViewById<TextView>(R.id.asl_error)
        val schLay = v.findViewById<LinearLayout>(R.id.asl_SchLay)
        val lessonLay = v.findViewById<LinearLayout>(R.id.asl_LessonLay)
        val classLay = v.findViewById<LinearLayout>(R.id.asl_ClassLay)
        progressLay = v.findViewById(R.id.asl_progressLay)
        finishLay = v.findViewById(R.id.asl_finishLay)

        val next = v.findViewById<Button>(R.id.asl_next)
        val previous = v.findViewById<Button>(R.id.asl_previews)


        // Both label lists open with their "all" entry, so spinner position 0 means no filter and
        // position p maps to index p - 1 of the matching row list.
        lessonNames.add(getString(R.string.allLessons))
        classNames.add(getString(R.string.allClasses))
        // Keeps one row per lesson ID, taken from the first schedule row that has it, ordered by
        // classroom ID. A lesson taught in several classes is therefore listed once, with that
        // first row's grade name. Every schedule row must have a lesson and a classroom here.
        var justLessons = scheduleList.distinctBy { it.lesson!!.ID }.sortedBy { it.classroom!!.ID }
        // One row per classroom, sorted by classroom ID; a class's label and schedule row share
        // the same shifted index.
        val justClasses = scheduleList.distinctBy { it.classroom!!.ID }.sortedBy { it.classroom!!.ID }
        justLessons.forEach {
            lessonNames.add("${it.lesson!!.name} ${it.classroom!!.gradeName}")
        }
        justClasses.forEach {
            classNames.add(it.classroom!!.className)
        }
        lessonSpinner.adapter = ArrayAdapter(context!!,android.R.layout.simple_spinner_dropdown_item,lessonNames)
        classSpinner.adapter = ArrayAdapter(context!!,android.R.layout.simple_spinner_dropdown_item,classNames)

        classSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
               try {
                   lessonNames.clear()
                   lessonNames.add(getString(R.string.allLessons))
                   // Rebuilds the lesson names whenever the class changes. Position 0 is the "all
                   // classes" entry, so class position p maps to justClasses[p - 1]; lessons are
                   // that class's own timetable rows, so a new list takes that class's teacher.
                   justLessons = if (pos == 0) scheduleList.distinctBy { it.lesson!!.ID }.sortedBy { it.classroom!!.ID }
                   else scheduleList.filter { it.classroom!!.ID == justClasses[pos - 1].classroom!!.ID}.distinctBy { it.lesson!!.ID }.sortedBy { it.classroom!!.ID }
                   justLessons.forEach {
                       lessonNames.add("${it.lesson!!.name} ${it.classroom!!.gradeName}")
                   }
                   // A fresh adapter is set because lessonNames was refilled in place; setting it
                   // moves the lesson selection back to its first entry.
                   lessonSpinner.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, lessonNames)
               }catch (e : Exception){

               }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        cancelButton.setOnClickListener {
            dismiss()
        }
        confirmButton.setOnClickListener {
            errorMessage.text = ""
            newLists.clear()

            val classPos = classSpinner.selectedItemPosition
            val lessonPos = lessonSpinner.selectedItemPosition

            // Example: a class is chosen, the name position is 1 and justLessons holds three
            // lessons of that class. Each lesson yields the selected-name list plus a
            // firstContinuous list, six lists in all. The filter only blocks a second pass over
            // the same class and lesson pair.
            if (classPos > 0 && lessonPos == 0){//if user selected a class
                val class_ = justClasses[classPos - 1].classroom!!
                justLessons.forEach { schedule ->
                    if(newLists.filter { it.classroom.ID == class_.ID && it.lesson.ID == schedule.lesson!!.ID }.size == 0){
                        newLists.add(ScoreList(schedule.teacher!!,nameSpinner.selectedItem.toString(),class_,schedule.lesson!!))
                        // Name positions 1 and 3 add a second list with the same teacher, class
                        // and lesson; any other position adds only the selected name.
                        when(nameSpinner.selectedItemPosition){
                            1 ->
                                newLists.add(ScoreList(schedule.teacher!!,getString(R.string.firstContinuous),class_,schedule.lesson!!))
                            3 ->
                                newLists.add(ScoreList(schedule.teacher!!,getString(R.string.secendContinuous),class_,schedule.lesson!!))
                        }
                    }
                }
            }
            else if(classPos > 0 && lessonPos > 0){//if user selected a lesson and a class
                // Both indices are shifted by one for the "all" entry; justLessons is the list
                // last rebuilt by the class listener.
                val lesson = justLessons[lessonPos - 1].lesson!!
                val class_ = justClasses[classPos - 1].classroom!!
                justLessons[lessonPos - 1].let { sch ->
                    if(newLists.filter { it.classroom.ID == class_.ID && it.lesson.ID == lesson.ID }.size == 0){
                        newLists.add(ScoreList(sch.teacher!!,nameSpinner.selectedItem.toString(),class_,lesson))
                        when(nameSpinner.selectedItemPosition){
                            1 ->
                                newLists.add(ScoreList(sch.teacher!!,getString(R.string.firstContinuous),class_,lesson))
                            3 ->
                                newLists.add(ScoreList(sch.teacher!!,getString(R.string.secendContinuous),class_,lesson))
                        }
                    }
                }
            }

            else {//otherwise use every schedule
                // Reached whenever the class position is 0, whatever the lesson position. Every
                // schedule row is used, and the filter leaves one class and lesson pair with one
                // list, or two with name positions 1 or 3.
                scheduleList.forEach { sch ->
                    val class_ = sch.classroom!!
                    if(newLists.filter { it.classroom.ID == class_.ID && it.lesson.ID == sch.lesson!!.ID }.size == 0){
                        newLists.add(ScoreList(sch.teacher!!,nameSpinner.selectedItem.toString(),class_,sch.lesson!!))
                        when(nameSpinner.selectedItemPosition){
                            1 ->
                                newLists.add(ScoreList(sch.teacher!!,getString(R.string.firstContinuous),class_,sch.lesson!!))
                            3 ->
                                newLists.add(ScoreList(sch.teacher!!,getString(R.string.secendContinuous),class_,sch.lesson!!))
                        }
                    }
                }
            }

            // The batch is posted only if none of it clashes with scorelists. Otherwise nothing is
            // sent, and newLists keeps the built lists until the next press clears them.
            if(existCheck()){
                val params : MutableList<JSONObject> = ArrayList()
                newLists.forEach {
                    params.add(it.toParam())
                }
                sendList(params)
            }else{
                errorMessage.text = getString(R.string.newScoreListAlertMessage)
            }
        }

        // Steps through the pages in the order schLay, classLay, lessonLay. Next is hidden and
        // confirm is shown only on the last page, and previous is hidden on the first.
        next.setOnClickListener {
            errorMessage.text = ""
            if(schLay.visibility == View.VISIBLE){
                schLay.visibility = View.GONE
                classLay.visibility = View.VISIBLE
                previous.visibility = View.VISIBLE
            }else if(classLay.visibility == View.VISIBLE){
                classLay.visibility = View.GONE
                next.visibility = View.GONE
                lessonLay.visibility = View.VISIBLE
                confirmButton.visibility = View.VISIBLE
            }
        }
        // Undoes next one page at a time: from classLay back to schLay, or from lessonLay back to
        // classLay with next restored and confirm hidden.
        previous.setOnClickListener {
            errorMessage.text = ""
            if(classLay.visibility == View.VISIBLE){
                schLay.visibility = View.VISIBLE
                classLay.visibility = View.GONE
                previous.visibility = View.GONE
            }else if(lessonLay.visibility == View.VISIBLE){
                classLay.visibility = View.VISIBLE
                next.visibility = View.VISIBLE
                lessonLay.visibility = View.GONE
                confirmButton.visibility = View.GONE
            }
        }

        // finishLay becomes visible only after a successful post, so tapping it closes the dialog.
        finishLay.setOnClickListener {
            dismiss()
        }

        return  v
    }

    /**
     * Returns false if any new list has the same classroom ID and list name as any entry of
     * scorelists, and true when scorelists is empty. The lesson is not compared, so a name already
     * used for one lesson of a class blocks that name for the whole batch in that class.
     */
    private fun  existCheck() : Boolean{
        var unique = true
        scorelists.forEach { score ->
            if( newLists.filter { it.classroom.ID == score.classroom.ID && it.listName == score.listName}.size > 0)
                unique = false
        }
        return  unique
    }

    /**
     * Posts the lists as one JSON array through Volley. view!! requires the dialog's view to exist
     * when this starts, which holds when it is called from the confirm handler.
     */
    private fun sendList(param: MutableList<JSONObject>) {
        view!!.findViewById<ProgressBar>(R.id.asl_progressBar).visibility = View.VISIBLE
        val jsonArray = JSONArray()
        param.forEach { jsonArray.put(it) }
        // BASE_URL comes from the models package and is joined directly to the relative script
        // path.
        val url = BASE_URL + "post/scoreList.php"


        val jsonArrayRequest = JsonArrayRequest(Request.Method.POST, url, jsonArray,
                Response.Listener<JSONArray> { response ->
                    try {
                        // progressLay and finishLay are fields set in onCreateView, so these lines
                        // use the views held from that call.
                        progressLay.visibility = View.GONE
                        finishLay.visibility = View.VISIBLE
                        // Adds the stored lists the server answers (with their ids) to scorelists
                        // so that a later existCheck treats them as existing. Clearing newLists
                        // afterwards keeps them from being sent twice.
                        for (i in 0 until response.length()) {
                            // Each element of the response array is parsed by the ScoreList JSON
                            // constructor. A JSONException stops the loop, leaving earlier
                            // elements added and newLists uncleared.
                            scorelists.add(ScoreList(response.getJSONObject(i)))
                        }
                        newLists.clear()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // The stored lists are kept even when the dialog has closed meanwhile.
                    view?.findViewById<ProgressBar>(R.id.asl_progressBar)?.visibility = View.GONE
                }, Response.ErrorListener { error ->
            // Nothing is left to show once the dialog has closed.
            if (!isAdded) return@ErrorListener
            // The success path of the listener is not reached here, so the progress and finish
            // pages keep their current state.
            view!!.findViewById<ProgressBar>(R.id.asl_progressBar).visibility = View.GONE
                // Shows a long toast with the Volley error appended, then opens
                // ConnectionErrorActivity on top of the dialog.
                Toast.makeText(context, "خطا در اتصال به اینترنت" + error, Toast.LENGTH_LONG).show()
                startActivity(Intent(context, ConnectionErrorActivity::class.java))
        })


        // Volley's DefaultRetryPolicy gives a 1000 ms first timeout and one retry. With backoff
        // 1.0, the retry's timeout becomes 1000 + 1000 * 1.0 = 2000 ms before the error listener
        // runs.
        jsonArrayRequest.setRetryPolicy(DefaultRetryPolicy(1000, 1, 1.0f))
        // A new request queue is created on every call, bound to the dialog's context.
        Volley.newRequestQueue(context).add(jsonArrayRequest)

    }
}
