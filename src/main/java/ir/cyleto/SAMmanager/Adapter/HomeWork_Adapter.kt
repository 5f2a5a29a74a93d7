/*
 * Shows homeworks as rows of homework_item_layout in a RecyclerView. Each row holds the
 * description, the registration and visit dates turned from Gregorian "year-month-day" strings
 * into Persian calendar text, and a green or red visited status. onCreateViewHolder inflates a
 * row, and onBindViewHolder passes the homework at that position to HomeWorkHolder.bindHomework,
 * which fills the row and sets its tap handler. Tapping a visited homework stores it in the shared
 * selectedHM and opens HMvisit_Dialoge_Fragment. Tapping an unvisited one shows a toast with the
 * same notVisited text the row already shows.
 */
package ir.cyleto.SAMmanager.Adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.Dialogs.HMvisit_Dialoge_Fragment
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.selectedHM
import ir.cyleto.SAMmanager.models.HomeWorks

import saman.zamani.persiandate.PersianDate

class HomeWork_Adapter(private val homeworks: List<HomeWorks>) : RecyclerView.Adapter<HomeWork_Adapter.HomeWorkHolder>() {

    override fun onBindViewHolder(holder: HomeWorkHolder, position: Int) {
        holder.bindHomework(homeworks[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeWork_Adapter.HomeWorkHolder {
        val view = parent.inflate(R.layout.homework_item_layout, false)
        return HomeWorkHolder(view)
    }

    override fun getItemCount(): Int = homeworks.size


    class HomeWorkHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            // This listener only logs. bindHomework puts a new listener on the same root view, so
            // once a row is bound, a tap runs that one instead.
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private val Grad = "GRAD"
        }


        @SuppressLint("ResourceAsColor")
        fun bindHomework(homework: HomeWorks) {

            val txtName = view.findViewById(R.id.hwi_HWName) as TextView
            txtName.setText(homework.HW_Descripte)

            // HW_RegDate must split on "-" into at least three integer parts, read as a Gregorian
            // date. For example, "2021-4-9" gives year 2021, month 4, day 9. Fewer parts throw an
            // index exception, and non-digit parts throw NumberFormatException.
            var date_reg = PersianDate()
            val params_1 = homework.HW_RegDate.split("-".toRegex())
            val year_1 = params_1[0].toInt()
            val month_1 = params_1[1].toInt()
            val day_1 = params_1[2].toInt()
            date_reg = date_reg.initGrgDate(year_1, month_1, day_1)

            // HW_VisitDate goes through the same parsing, so it needs the same three-part form
            // even for a homework that was never visited.
            var date_visit = PersianDate()
            val params_2 = homework.HW_VisitDate.split("-".toRegex())
            val year_2 = params_2[0].toInt()
            val month_2 = params_2[1].toInt()
            val day_2 = params_2[2].toInt()
            date_visit = date_visit.initGrgDate(year_2, month_2, day_2)

            // The registration date shows as Persian day, month name and year, with two spaces
            // between them. The visit date below uses slashes.
            val RegDate = view.findViewById(R.id.hwi_date) as TextView
            RegDate.setText(date_reg.shDay.toString() + "  " + date_reg.monthName() + "  " + date_reg.shYear)

            val VisitDate = view.findViewById(R.id.hwi_visitDate) as TextView
            VisitDate.setText("تاریخ بازدید  : " + date_visit.shDay + "/" + date_visit.monthName() + "/" + date_visit.shYear)

            // Both branches set the color and the text, because a recycled row would otherwise
            // keep the status of the homework shown before.
            if (homework.isVisited) {
                (view.findViewById(R.id.hwi_visited) as TextView).setTextColor(Color.GREEN)
                val tvvisited = view.findViewById(R.id.hwi_visited) as TextView
                tvvisited.setText(view.context.getString(R.string.isVisited))
            } else {
                (view.findViewById(R.id.hwi_visited) as TextView).setTextColor(Color.RED)
                val tvvisited = view.findViewById(R.id.hwi_visited) as TextView
                tvvisited.setText(view.context.getString(R.string.notVisited))
            }


            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (homework.isVisited){
                        selectedHM = homework
                        // The row's context must be a ClassLesson_Activity, or the !! throws.
                        // selectedHM is set first, and the dialog is shown with the tag "dialog".
                        val manager=(view.context as? ClassLesson_Activity)!!.supportFragmentManager
                        HMvisit_Dialoge_Fragment().show(manager,"dialog")
                    }else{
                        Toast.makeText(view.context ,view.context.getString(R.string.notVisited),Toast.LENGTH_LONG).show()
                    }
                }

            })
        }
    }

}
