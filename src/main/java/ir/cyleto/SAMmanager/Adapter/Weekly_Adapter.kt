/*
 * Weekly_Adapter shows one row per list of Schedule entries, headed by a class name and split into
 * six period cells by scd_TimeNum 0 to 5. Each cell gets a label built from the entries for its
 * period, and the cells for periods 3 to 5 are hidden unless a lesson exists at or after them.
 * Tapping a cell looks at how many entries share that period. With one entry, it stores that entry
 * in the shared selectedSchedule and opens ClassLesson_Activity. With two entries, it opens
 * chooseSC_Dialoge_Fragment on the hosting Home activity.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.Dialogs.chooseSC_Dialoge_Fragment
import ir.cyleto.SAMmanager.Home
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.selectedSchedule

/**
 * Each element of schedules fills one row. The row header reads the classroom from the first entry
 * only, so the entries in one list are expected to share a classroom.
 */
class Weekly_Adapter(private val schedules: ArrayList<List<Schedule>>) : androidx.recyclerview.widget.RecyclerView.Adapter<Weekly_Adapter.WeeklyHolder>() {

    override fun onBindViewHolder(holder: WeeklyHolder, position: Int) {
        val item = schedules[position]
        // A row whose list is empty is not bound at all, so its views keep whatever they showed
        // before.
        if (item.size > 0)
            holder.bindItems(schedules[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeeklyHolder {
        val v = parent.inflate(R.layout.weekly_item_layout, false)

        return WeeklyHolder(v)
    }

    override fun getItemCount(): Int {
        return schedules.size
    }

    class WeeklyHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private const val Grad = "GRAD"
        }


        fun bindItems(schedule: List<Schedule>) {
            if (schedule.size > 0) {
                // Hide the later periods before the loop so a recycled view does not stay expanded
                // from an earlier row; the loop makes them visible again only when needed.
                view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.GONE
                view.findViewById<TextView>(R.id.WI_Cl04).visibility = View.GONE
                view.findViewById<TextView>(R.id.WI_Cl05).visibility = View.GONE

                view.findViewById<TextView>(R.id.WI_day).text = view.context.getString(R.string._class) + " " + schedule[0].classroom!!.className
                val sdList = ArrayList<String>()
                // Index i maps to cell WI_Cl0i. sdList gets exactly one string per index, so
                // indexes 0 to 5 read below always exist.
                for (i in 0..5) {
                    val sdItems = schedule.filter { it.scd_TimeNum == i }
                    // Later periods are shown only up to the last one that has a lesson
                    if (sdItems.isNotEmpty()) {
                        if (i == 3)
                            view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.VISIBLE
                        if (i == 4) {
                            view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.WI_Cl04).visibility = View.VISIBLE
                        }
                        if (i == 5) {
                            view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.WI_Cl04).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.WI_Cl05).visibility = View.VISIBLE
                        }
                    }
                    // For example, two entries at period 2 with lessons Math and Art give "Math -
                    // Art". Three or more entries, or none, give an empty cell.
                    if (sdItems.size == 1)
                        sdList.add(sdItems[0].lesson!!.name + " (" + sdItems[0].teacher!!.lastName + ")")
                    else if (sdItems.size == 2)
                        sdList.add(sdItems[0].lesson!!.name + " - " + sdItems[1].lesson!!.name)
                    else
                        sdList.add("")
                }
                view.findViewById<TextView>(R.id.WI_Cl00).text = sdList[0]
                view.findViewById<TextView>(R.id.WI_Cl01).text = sdList[1]
                view.findViewById<TextView>(R.id.WI_Cl02).text = sdList[2]
                view.findViewById<TextView>(R.id.WI_Cl03).text = sdList[3]
                view.findViewById<TextView>(R.id.WI_Cl04).text = sdList[4]
                view.findViewById<TextView>(R.id.WI_Cl05).text = sdList[5]
                // Each listener filters the row's list again at click time, so textClick gets
                // every entry for that period.
                view.findViewById<TextView>(R.id.WI_Cl00).setOnClickListener {
                    textClick(schedule.filter { it.scd_TimeNum == 0 })
                }
                view.findViewById<TextView>(R.id.WI_Cl01).setOnClickListener {
                    textClick(schedule.filter { it.scd_TimeNum == 1 })
                }
                view.findViewById<TextView>(R.id.WI_Cl02).setOnClickListener {
                    textClick(schedule.filter { it.scd_TimeNum == 2 })
                }
                view.findViewById<TextView>(R.id.WI_Cl03).setOnClickListener {
                    textClick(schedule.filter { it.scd_TimeNum == 3 })
                }
                view.findViewById<TextView>(R.id.WI_Cl04).setOnClickListener {
                    textClick(schedule.filter { it.scd_TimeNum == 4 })
                }
                view.findViewById<TextView>(R.id.WI_Cl05).setOnClickListener {
                    textClick(schedule.filter { it.scd_TimeNum == 5 })
                }
            }
        }

        /**
         * Only one or two entries trigger an action, matching the label cases above. An empty cell
         * or three or more entries does nothing.
         */
        private fun textClick(schedule: List<Schedule>) {
            if (schedule.size == 1) {
                // selectedSchedule is a shared global and is set before the ID check, so it keeps
                // this entry even when no activity starts.
                selectedSchedule = schedule[0]
                if (selectedSchedule!!.lesson!!.ID > 0) {
                    view.context.startActivity(Intent(view.context, ClassLesson_Activity::class.java))
                }
            } else if (schedule.size == 2) {
                // The dialog gets the day and period of the first entry and the classroom ID as a
                // string. The !! on the cast throws if the view's context is not a Home.
                chooseSC_Dialoge_Fragment.newInstance(false, schedule[0].scd_DayNum, schedule[0].scd_TimeNum, schedule[0].classroom!!.ID.toString()).show((view.context as? Home)!!.supportFragmentManager, "dialog")
            }
        }
    }

}
