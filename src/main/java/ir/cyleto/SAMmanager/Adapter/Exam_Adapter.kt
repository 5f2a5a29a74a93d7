/*
 * Shows exams as rows of homework_item_layout in a RecyclerView. Each row holds the name and
 * description, the registration and exam dates turned from Gregorian "year-month-day" strings into
 * Persian calendar text, and a green or red scored status. onCreateViewHolder inflates a row, and
 * onBindViewHolder passes the exam at that position to ExamHolder.bindExam, which fills the row
 * and sets its tap handler. Tapping a scored exam stores it in the shared selectedEX and opens
 * ExamResults_Dialoge_Fragment in EXAM mode. Tapping an unscored exam only shows a toast.
 */
package ir.cyleto.SAMmanager.Adapter

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.Dialogs.ExamResults_Dialoge_Fragment
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Exams
import ir.cyleto.SAMmanager.models.selectedEX
import ir.cyleto.SAMmanager.models.rollcallMode

import saman.zamani.persiandate.PersianDate

class Exam_Adapter(private val exams: List<Exams>) : RecyclerView.Adapter<Exam_Adapter.ExamHolder>() {

    override fun onBindViewHolder(holder: Exam_Adapter.ExamHolder, position: Int) {
        holder.bindExam(exams[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Exam_Adapter.ExamHolder {
        val view = parent.inflate(R.layout.homework_item_layout, false)
        return Exam_Adapter.ExamHolder(view)
    }

    override fun getItemCount(): Int = exams.size


    class ExamHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            // This listener only logs. bindExam puts a new listener on the same root view, so once
            // a row is bound, a tap runs that one instead.
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private val Grad = "GRAD"
        }


        fun bindExam(exam: Exams) {

            val txtName = view.findViewById(R.id.hwi_HWName) as TextView
            txtName.setText(exam.Ex_Name + " " + exam.Ex_Descripte)

            // Ex_RegDate must split on "-" into at least three integer parts, read as a Gregorian
            // date. For example, "2021-4-9" gives year 2021, month 4, day 9. Fewer parts throw an
            // index exception, and non-digit parts throw NumberFormatException.
            var date_reg = PersianDate()
            val params_1 = exam.Ex_RegDate.split("-".toRegex())
            val year_1 = params_1[0].toInt()
            val month_1 = params_1[1].toInt()
            val day_1 = params_1[2].toInt()
            date_reg = date_reg.initGrgDate(year_1, month_1, day_1)

            // Ex_examDate is parsed the same way and has the same need for three integer parts.
            var date_exam = PersianDate()
            val params_2 = exam.Ex_examDate.split("-".toRegex())
            val year_2 = params_2[0].toInt()
            val month_2 = params_2[1].toInt()
            val day_2 = params_2[2].toInt()
            date_exam = date_exam.initGrgDate(year_2, month_2, day_2)

            // The registration date shows as Persian day, month name and year, with two spaces
            // between them.
            val RegDate = view.findViewById(R.id.hwi_date) as TextView
            RegDate.setText(date_reg.shDay.toString() + "  " + date_reg.monthName() + "  " + date_reg.shYear)

            val ExamDate = view.findViewById(R.id.hwi_visitDate) as TextView
            ExamDate.setText("تاریخ امتحان  : " + date_exam.shDay + "/" + date_exam.monthName() + "/" + date_exam.shYear)

            // Both branches set the color and the text, because a recycled row would otherwise
            // keep the status of the exam shown before.
            if (exam.isExamed) {
                (view.findViewById(R.id.hwi_visited) as TextView).setTextColor(Color.GREEN)
                val tvvisited = view.findViewById(R.id.hwi_visited) as TextView
                tvvisited.setText(view.context.getString(R.string.hasScore))
            } else {
                (view.findViewById(R.id.hwi_visited) as TextView).setTextColor(Color.RED)
                val tvvisited = view.findViewById(R.id.hwi_visited) as TextView
                tvvisited.setText(view.context.getString(R.string.nothasScore))
            }


            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!exam.isExamed){
                        Toast.makeText(view.context ,view.context.getString(R.string.notTested),Toast.LENGTH_LONG).show()
                        return
                    }else{
                        selectedEX = exam
                        // The row's context must be a ClassLesson_Activity, or the !! throws. Its
                        // fragment manager hosts the dialog under the tag "dialog".
                        val manager=(view.context as? ClassLesson_Activity)!!.supportFragmentManager
                        ExamResults_Dialoge_Fragment.newInstance(rollcallMode.EXAM).show(manager,"dialog")
                    }
                    }
                })

        }

    }
}
