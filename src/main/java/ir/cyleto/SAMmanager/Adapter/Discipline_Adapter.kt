/*
 * Shows Discipline records in homework_item_layout, reusing that layout's views for the student's
 * name and father, the subject and description, the date and the points. bindItems hides the
 * visited field and sets the point field's visibility, text and colour on every bind. This keeps a
 * recycled row from carrying over state from the record it showed before.
 */
package ir.cyleto.SAMmanager.Adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.Discipline

/**
 * Rows come straight from the given list by position, and the count is that list's size.
 */
class Discipline_Adapter(private val disciplines: ArrayList<Discipline>) : RecyclerView.Adapter<Discipline_Adapter.DisciplineHolder>() {
    override fun onBindViewHolder(holder: DisciplineHolder, position: Int) {
        val item = disciplines[position]
        holder.bindItems(item)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisciplineHolder {
        val inflatedView = parent.inflate(R.layout.homework_item_layout, false)
        return DisciplineHolder(inflatedView)
    }
    override fun getItemCount(): Int {
        return disciplines.size
    }
    /**
     * This holder's own onClick only logs, and the click listener set in init is the only one
     * attached to the item view.
     */
    class DisciplineHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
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
        fun bindItems(discipline: Discipline) {
            // disciplinary entries are shown as negative points
            val point = if (discipline.isdiscipline) discipline.point * -1 else discipline.point
            view.findViewById<TextView>(R.id.hwi_visited).visibility = View.GONE
            // The father is shown in parentheses only when the name is non-empty. Otherwise the
            // text is cleared so that a recycled row does not keep another student's father.
            if (discipline.student.father.length > 0) {
                view.findViewById<TextView>(R.id.hwi_father).text = "(" + view.context!!.getString(R.string.father) + " " + discipline.student.father + ")"
            } else {
                view.findViewById<TextView>(R.id.hwi_father).text = ""
            }
            view.findViewById<TextView>(R.id.hwi_HWName).text = discipline.student.firstName + " " + discipline.student.lastName
            view.findViewById<TextView>(R.id.hwi_visitDate).text = discipline.subject + " : " + discipline.descripte
            // The date is shown as shDay, the month name and shYear, separated by double spaces.
            view.findViewById<TextView>(R.id.hwi_date).text = discipline.ddate.shDay.toString() + "  " + discipline.ddate.monthName() + "  " + discipline.ddate.shYear
            // Visibility is set on every bind so the field does not depend on what an earlier bind
            // left.
            view.findViewById<TextView>(R.id.hwi_point).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.hwi_point).text = "امتیاز : " + point
            // Both branches set a colour. For example, point 3 with isdiscipline true shows -3 in
            // red, and with false it shows 3 in green.
            if (discipline.isdiscipline)
                view.findViewById<TextView>(R.id.hwi_point).setTextColor(android.graphics.Color.RED)
            else
                view.findViewById<TextView>(R.id.hwi_point).setTextColor(android.graphics.Color.GREEN)

        }
    }
}
