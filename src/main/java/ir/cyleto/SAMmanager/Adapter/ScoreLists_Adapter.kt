/*
 * Binds each ScoreList to a row that shows its name, teacher, registered-score count, sum and
 * average, and status. Rows with status 0 get a delete icon. After the user confirms, it sends a
 * GET to delete.php and, on success, removes the list locally. Tapping a row that has a status
 * above 0 and at least one registered score clears the shared studentsList and sets
 * selectedScoreList. getStudents then refills studentsList from the server and opens
 * ExamResults_Dialoge_Fragment in SCORELIST mode, so both shared values must be set before the
 * dialog appears.
 */
package ir.cyleto.SAMmanager.Adapter

import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.Dialogs.ExamResults_Dialoge_Fragment
import ir.cyleto.SAMmanager.Exams_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.FinalScore
import ir.cyleto.SAMmanager.models.ScoreList
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.connErr
import ir.cyleto.SAMmanager.models.rollcallMode
import ir.cyleto.SAMmanager.models.scorelists
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedScoreList
import ir.cyleto.SAMmanager.models.studentsList

import org.json.JSONObject

/**
 * scoreList is the adapter's own backing list; deletions remove from it, so getItemCount shrinks
 * with it.
 */
class ScoreLists_Adapter(val scoreList:ArrayList<ScoreList>):RecyclerView.Adapter<ScoreLists_Adapter.ScoreListsHolder>() {
    /**
     * v is the holder's itemView, so the listener set in init only logs until onBindViewHolder
     * replaces it with the row's real click handler.
     */
    class ScoreListsHolder(v:View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {

            private val Grad = "GRAD"
        }

    }
    override fun onBindViewHolder(holder: ScoreListsHolder, position: Int) {
        val scList=scoreList[position]
        holder.itemView.findViewById<TextView>(R.id.sli_Name).text="${scList.listName} ${scList.lesson.name} ${scList.classroom.className}"
        holder.itemView.findViewById<TextView>(R.id.sli_teacher).text="${holder.itemView.context.getString(R.string.teacher)} ${scList.teacher.firstName} ${scList.teacher.lastName}"
        holder.itemView.findViewById<TextView>(R.id.sli_num).text="${holder.itemView.context.getString(R.string.registeredScores)} ${scList.registered} ( از ${scList.totalNum} )"
        holder.itemView.findViewById<TextView>(R.id.sli_sumAvg).text="${holder.itemView.context.getString(R.string.sum)} ${scList.sumScores}    ${holder.itemView.context.getString(R.string.avg)} ${scList.avgScores}"
        // statuse is used directly as an index into scListStatuses, so a value outside that
        // array's range throws here.
        holder.itemView.findViewById<TextView>(R.id.sli_status).text= holder.itemView.resources.getStringArray(R.array.scListStatuses)[scList.statuse]

        if (selectedProfile.school.sc_IsDescriptive)holder.itemView.findViewById<TextView>(R.id.sli_sumAvg).visibility= View.GONE
        // Only statuses 1, 2 and 0 set a background here; any other value sets none.
        when(scList.statuse){
            1->holder.itemView.findViewById<TextView>(R.id.sli_status).background= holder.itemView.context.resources.getDrawable(R.drawable.title_r_bg)
            2->holder.itemView.findViewById<TextView>(R.id.sli_status).background= holder.itemView.context.resources.getDrawable(R.drawable.title_d_bg)
            0->holder.itemView.findViewById<TextView>(R.id.sli_status).background= holder.itemView.context.resources.getDrawable(R.drawable.title_u_bg)
        }
        // A status-1 list that is complete, for example 12 registered of 12 total, has its status
        // text and background replaced with the finished label and title_g_bg.
        if (scList.statuse==1&&scList.registered==scList.totalNum){
            holder.itemView.findViewById<TextView>(R.id.sli_status).text=holder.itemView.resources.getString(R.string.finishScoreList)
            holder.itemView.findViewById<TextView>(R.id.sli_status).background= holder.itemView.context.resources.getDrawable(R.drawable.title_g_bg)
        }
        // The delete icon is offered only for status 0.
        if (scList.statuse==0)holder.itemView.findViewById<ImageView>(R.id.sli_delete).visibility=View.VISIBLE
        else holder.itemView.findViewById<ImageView>(R.id.sli_delete).visibility=View.GONE

        holder.itemView.findViewById<ImageView>(R.id.sli_delete).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val builder=AlertDialog.Builder(holder.itemView.context)
                builder.setTitle("حذف امتحان")
                builder.setMessage("آیا از حذف ${holder.itemView.findViewById<TextView>(R.id.sli_Name).text}  اطمینان دارید؟")
                builder.setPositiveButton("بله") { _, _ ->
                    val url="${BASE_URL}delete.php?i=${scList.ID}"
                    val queue = Volley.newRequestQueue(holder.itemView.context)
                    val req=StringRequest(Request.Method.GET, url, Response.Listener {
                        // Removes this row's list, wherever it stands now, and the list from the
                        // shared scorelists (this list may be a filtered copy), then redraws the
                        // whole list.
                        scoreList.remove(scList)
                        scorelists.remove(scList)
                        notifyDataSetChanged()
                    }, Response.ErrorListener {
                        // On failure the rows are left unchanged and connErr takes over with the
                        // row's context.
                        Toast.makeText(holder.itemView.context,holder.itemView.context.getString(R.string.connectionError),Toast.LENGTH_LONG).show()
                        connErr(holder.itemView.context)
                    })
                    queue.add(req)
                }
                builder.setNegativeButton("خیر") { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            }
        })
        holder.itemView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // For example, status 1 with 0 registered gets the toast instead of a fetch.
                if (scList.statuse>0&&scList.registered>0){
                    // studentsList is cleared first because getStudents only appends to it.
                    // selectedScoreList must be set before the call because the response handler
                    // reads it.
                    studentsList.clear()
                    selectedScoreList=scList
                    getStudents(scList,holder.itemView)
                }else Toast.makeText(holder.itemView.context,"هنوز نمره ای ثبت نشده است",Toast.LENGTH_LONG).show()
            }
        })
    }
    /**
     * Fetches the students and final scores for one list, fills the shared studentsList, then
     * shows the results dialog. It needs a view whose context is an Exams_Activity.
     */
    fun getStudents(list: ScoreList,v:View){
        v.findViewById<ProgressBar>(R.id.sli_progressBar).visibility=View.VISIBLE
        val queue=Volley.newRequestQueue(v.context)
        // Clearing the cache and turning caching off on the request below make every tap fetch
        // fresh data.
        queue.cache.clear()

        val url="${BASE_URL}scorelist.php?cl_id=${list.classroom.ID}&l=${list.lesson.ID}&s=${list.ID}"
        val req=StringRequest(Request.Method.GET, url, Response.Listener {
            val jobj= JSONObject(it)

            val jsonArray=jobj.getJSONArray("students")
            val length=jsonArray.length()
            // An empty students array runs no iterations, and the dialog still opens.
            for (i in 0..(length)-1){
                val jstudent=jsonArray.getJSONObject(i)
                val student= Students(jstudent, false).apply {
                    // avg is optional: if it is missing or not an integer, the exception is
                    // swallowed and avg keeps its value from the constructor.
                    try {
                        avg = jstudent.getInt("avg")
                    }catch (e:Exception){}
                    // Each student starts with a FinalScore built from selectedScoreList and the
                    // student's own ID. The finalScores pass below may overwrite its id and score.
                    finalscore= FinalScore(selectedScoreList,studentID)
                    // Fscore is read without a guard, so a student without it throws a
                    // JSONException inside the listener.
                    val jFinalScore=jstudent.getJSONArray("Fscore")
                    val len2=jFinalScore.length()
                    for (j in 0..(len2)-1){
                        allFinalscores.add(FinalScore(jFinalScore.getJSONObject(j) ))
                    }
                }
                studentsList.add(student)
            }
            val jfinal=jobj.getJSONArray("finalScores")
            val length1=jfinal.length()
            //set finalScores
            for (i in 0..length1-1){
                val jFing=jfinal.getJSONObject(i)
                studentsList.forEach {
                    if (it.studentID==jFing.getString("studentID")){
                        it.finalscore.ID=jFing.getInt("id")
                        it.finalscore.score=jFing.getDouble("score")
                    }
                }
            }
            val dialog=(ExamResults_Dialoge_Fragment.newInstance(rollcallMode.SCORELIST))
            // The safe cast plus !! means any host other than Exams_Activity throws a
            // NullPointerException here.
            dialog.show((v.context as? Exams_Activity)!!.supportFragmentManager,"dialog")

            // The progress bar is hidden in this success path.
            v.findViewById<ProgressBar>(R.id.sli_progressBar).visibility=View.GONE

        }, Response.ErrorListener {
            // On a network error the user sees a toast and is moved to ConnectionErrorActivity.
            Toast.makeText(v.context,"خطا در اتصال به اینترنت",Toast.LENGTH_LONG).show()
            v.context.startActivity(Intent(v.context, ConnectionErrorActivity::class.java))
        })
        req.setShouldCache(false)
        queue.add(req)
    }

    /**
     * Each holder wraps a newly inflated scorelist_item_layout row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreListsHolder {
        var v=parent.inflate(R.layout.scorelist_item_layout,false)
        return ScoreListsHolder(v)
    }

    override fun getItemCount(): Int {
       return scoreList.size
    }
}
