/*
 * Shows one row per final-exam set in scorelist_item_layout. The exams in a set are the entries of
 * the global allFinalExams that share the item's grade and name. Each bind hides the status field
 * and turns the delete icon into an edit icon. It then shows the number of exams, the earliest and
 * latest dates, the first exam's time and a title with the grade name taken from classesList.
 * Tapping the icon opens Add_FinalExams_Activity with changeSch set to true, plus gradeid and
 * examName. All the binding happens in onBindViewHolder, and the holder only keeps its view.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Add_FinalExams_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.FinalExam
import ir.cyleto.SAMmanager.models.allFinalExams
import ir.cyleto.SAMmanager.models.classesList

class ExamSetsAdapter(private val examSets: ArrayList<FinalExam>) : RecyclerView.Adapter<ExamSetsAdapter.ExamSetsHolder>() {
    override fun onBindViewHolder(holder: ExamSetsHolder, position: Int) {
        val item = examSets[position]
        with(holder.itemView){
            findViewById<TextView>(R.id.sli_status).visibility = View.GONE
            findViewById<ImageView>(R.id.sli_delete).setImageDrawable(context.resources.getDrawable(R.drawable.edit))
            // This set is recomputed from the global list on every bind, so the count and dates
            // follow allFinalExams as it is at that moment.
            val exames = allFinalExams.filter { x -> x.grade == item.grade && x.name == item.name}
            findViewById<TextView>(R.id.sli_teacher).text = context.getString(R.string.examsCount, exames.size.toString())
            // Sorting by exDate.toDate() puts the earliest exam first and the latest last. Each is
            // then written as shYear/shMonth/shDay without zero padding.
            val sortedDates = exames.sortedBy { it.exDate.toDate() }
            val startDate =  "${sortedDates[0].exDate.shYear}/${sortedDates[0].exDate.shMonth}/${sortedDates[0].exDate.shDay}"
            val endDate = "${sortedDates[sortedDates.size-1].exDate.shYear}/${sortedDates[sortedDates.size-1].exDate.shMonth}/${sortedDates[sortedDates.size-1].exDate.shDay}"
            findViewById<TextView>(R.id.sli_num).text = context.getString(R.string.examsRange, startDate, endDate)
            // The time comes from the first exam in filter order, not in sorted order.
            findViewById<TextView>(R.id.sli_sumAvg).text = context.getString(R.string.examsTime, exames[0].exTime)
            // lastOrNull takes the last classroom whose grade matches. If no classroom matches,
            // the !! throws.
            val gradeName = classesList.lastOrNull { x -> x.grade == item.grade }!!.gradeName
            findViewById<TextView>(R.id.sli_Name).text = context.getString(R.string.examSetItemTitle, item.name, gradeName)
            // The item view is captured here because, inside the object expression below, this
            // refers to the listener.
            val row: View = this
            findViewById<ImageView>(R.id.sli_delete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    var intent = Intent(row.context, Add_FinalExams_Activity::class.java)
                    intent.putExtra("changeSch",true)
                    // These extras come from the first filtered exam, whose grade and name equal
                    // the item's because of the filter.
                    intent.putExtra("gradeid",exames[0].grade)
                    intent.putExtra("examName",exames[0].name)
                    row.context!!.startActivity(intent)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamSetsHolder {
        val inflatedView = parent.inflate(R.layout.scorelist_item_layout, false)
        return ExamSetsHolder(inflatedView)
    }
    override fun getItemCount(): Int {
        return examSets.size
    }
    class ExamSetsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        init {
            v.setOnClickListener(this)
        }

        companion object {
            private val Grad = "GRAD"
        }
    }
}
