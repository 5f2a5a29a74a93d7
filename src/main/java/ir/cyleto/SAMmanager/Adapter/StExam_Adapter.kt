/*
 * Shows a student's exams as expandable rows with the exam name, description, class average, the
 * student's own score and the registration date. onBindViewHolder passes the exam at each position
 * to ExamHolder.bindExam, which fills the row. bindExam also reads the shared selectedProfile to
 * decide whether scores appear as numbers or as text from scoreToDescriptive.
 */
package ir.cyleto.SAMmanager.Adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.scoreToDescriptive
import ir.cyleto.SAMmanager.models.StExam

import kotlinx.android.synthetic.main.st_exam_item_layout.view.*

class StExam_Adapter(private val exams: List<StExam>) : RecyclerView.Adapter<StExam_Adapter.ExamHolder>() {
    override fun onBindViewHolder(holder: ExamHolder, position: Int) {
        val item = exams[position]
        holder.bindExam(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamHolder {
        val inflatedView = parent.inflate(R.layout.st_exam_item_layout, false)
        return StExam_Adapter.ExamHolder(inflatedView)
    }

    override fun getItemCount(): Int = exams.size

    class ExamHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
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

        fun bindExam(exam: StExam) {
            // Details start hidden on every bind, whatever state the toggle below left a recycled
            // row in.
            view.st_si_details.visibility = View.GONE
            view.st_si_exmName.text = exam.Exm_Name
            // The fixed template wraps the exam description and puts ex_Scores in parentheses
            // after it.
            view.st_si_Descripte.text = "توضیحات : ${exam.Exm_Descripte} ( از ${exam.ex_Scores} نمره )"
            view.st_si_avg.text = exam.ex_Avg.toString()
            // For schools flagged as descriptive, scoreToDescriptive's text replaces the numeric
            // average, and the same rule applies to the student's score below.
            if (selectedProfile.school.sc_IsDescriptive) view.st_si_avg.text =
                scoreToDescriptive(exam.ex_Avg)
            view.st_si_date.text = "${exam.Exm_RegisterDate.shDay} ${exam.Exm_RegisterDate.monthName()} ${exam.Exm_RegisterDate.shYear}"
            if (exam.ex_Avg == 0) view.st_si_avg.visibility = View.GONE
            // Untested exams hide both scores and the result description and show only the
            // not-tested label. Tested exams show both scores, and they show the description only
            // when it is non-empty.
            if (exam.Exm_Tested) {
                view.st_si_grade.visibility = View.VISIBLE
                view.st_si_avg.visibility = View.VISIBLE
                view.st_si_NoTested.visibility = View.GONE
                view.st_si_grade.text = exam.r_Score.toString()
                if (selectedProfile.school.sc_IsDescriptive) view.st_si_grade.text =
                    scoreToDescriptive(exam.r_Score)
                if (exam.r_Descripte.isNotEmpty()) {
                    view.st_si_RDescripte.text = exam.r_Descripte
                    view.st_si_RDescripte.visibility = View.VISIBLE
                } else {
                    // a recycled row may still show the previous exam's description
                    view.st_si_RDescripte.visibility = View.GONE
                }
            } else {
                view.st_si_grade.visibility = View.GONE
                view.st_si_avg.visibility = View.GONE
                view.st_si_NoTested.visibility = View.VISIBLE
                view.st_si_RDescripte.visibility = View.GONE
            }

            // The listener is attached again on every bind and captures this holder's view, so it
            // toggles the current row. The arrow turns to -90 when the row expands and back to 90
            // when it collapses.
            view.st_si_more.setOnClickListener {
                if (view.st_si_details.visibility == View.VISIBLE) {
                    view.st_si_details.visibility = View.GONE
                    view.st_si_more.rotation = 90f
                } else {
                    view.st_si_details.visibility = View.VISIBLE
                    view.st_si_more.rotation = -90f
                }
            }
        }

    }
}
