/*
 * Lists a student's homeworks, with each row showing the description, the visit date and, once the
 * homework is visited, its outcome. onBindViewHolder passes the item at each position to
 * HomeWorkHolder.bindHM. Every branch of bindHM sets the visibility of all four conditional views,
 * so a recycled row does not keep another homework's state.
 */
package ir.cyleto.SAMmanager.Adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.StHomeWorks

import kotlinx.android.synthetic.main.st_homework_item_layout.view.*

class StHomeWork_Adapter(private val homeworks: List<StHomeWorks>) :
    RecyclerView.Adapter<StHomeWork_Adapter.HomeWorkHolder>() {
    override fun onBindViewHolder(holder: StHomeWork_Adapter.HomeWorkHolder, position: Int) {
        val item = homeworks[position]
        holder.bindHM(item)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StHomeWork_Adapter.HomeWorkHolder {
        val inflatedView = parent.inflate(R.layout.st_homework_item_layout, false)
        return StHomeWork_Adapter.HomeWorkHolder(inflatedView)
    }

    override fun getItemCount(): Int = homeworks.size

    class HomeWorkHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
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

        fun bindHM(homework: StHomeWorks) {
            view.st_hwi_HWName.text = homework.Descripte
            // The date reads as day, month name and year, all taken from visitDate.
            view.st_hwi_date.text =
                "${homework.visitDate.shDay} ${homework.visitDate.monthName()} ${homework.visitDate.shYear}"
            // A visited homework shows r_descripte as its result. When DoHM is false the no_done
            // icon appears beside it, and when DoHM is true the icon is hidden.
            if (homework.isVisited) {
                if (homework.DoHM){
                    view.st_hwi_ResultKind.visibility = View.GONE
                    view.st_hwi_Result.visibility = View.VISIBLE
                    view.st_hwi_Result.text = homework.r_descripte
                }else {
                    view.st_hwi_ResultKind.setImageResource(R.drawable.no_done)
                    view.st_hwi_ResultKind.visibility = View.VISIBLE
                    view.st_hwi_Result.text = homework.r_descripte
                }

                view.st_hwi_Result.visibility = View.VISIBLE
                view.st_hwi_NoVisited.visibility = View.GONE
                // Only descriptions longer than two characters get the extra line, so "ok" (length
                // 2) is hidden and "good" (length 4) is shown.
                if (homework.r_descripte.length > 2) {
                    view.st_hwi_HWRDescripte.visibility = View.VISIBLE
                    view.st_hwi_HWRDescripte.text = homework.r_descripte
                } else {
                    // a recycled row may still show the previous homework's description
                    view.st_hwi_HWRDescripte.visibility = View.GONE
                }
            } else {
                // Unvisited homeworks show only the not-visited label, with all result views
                // hidden.
                view.st_hwi_ResultKind.visibility = View.GONE
                view.st_hwi_Result.visibility = View.GONE
                view.st_hwi_NoVisited.visibility = View.VISIBLE
                view.st_hwi_HWRDescripte.visibility = View.GONE
            }
        }

    }
}
