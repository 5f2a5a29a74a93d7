/*
 * Shows a weekly timetable in a RecyclerView, one row per day, where each row fills six period
 * slots from that day's Schedule entries. The adapter pairs each position's schedule list with a
 * day name and hands both to WeeklyHolder.bindItems. bindItems resets the optional slots, styles
 * selected rows, builds slot labels and attaches slot click handlers. A tap on a slot runs
 * textclick, which either stores the chosen entry in the shared selectedSchedule and opens a
 * lesson screen, or opens a chooser dialog when two entries share that period. The isteacher flag
 * switches both the label text and which host activity the dialog uses.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.Class_Activity
import ir.cyleto.SAMmanager.Dialogs.chooseSC_Dialoge_Fragment
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.TeacherActivity
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.selectedSchedule

/**
 * schedules holds one list of entries per day. The same adapter position indexes both schedules
 * and DayNames, so row 0 gets the first list and the first name.
 */
class Class_Weekly_Adapter(private val schedules: ArrayList<List<Schedule>> , val isteacher:Boolean): RecyclerView.Adapter<Class_Weekly_Adapter.WeeklyHolder>() {

    /**
     * There are seven labels. Because getItemCount is taken from schedules, each row position
     * needs a matching label here.
     */
    val DayNames= arrayListOf("شنبه","یکشنبه","دوشنبه","سه شنبه","چهارشنبه","پنجشنبه","جمعه")

    override fun onBindViewHolder(holder: WeeklyHolder, position: Int)  {
        val list= schedules[position]
        holder.bindItems(list,DayNames[position],isteacher)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeeklyHolder {

        val inflatedView=parent.inflate(R.layout.weekly_item_layout,false)

        return WeeklyHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return schedules.count()
    }

    /**
     * The holder keeps the inflated row. Each bindItems call looks up its child views again with
     * findViewById.
     */
    class WeeklyHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        companion object {
            private val Grad:String="GRAD"
        }
        init {
            v.setOnClickListener(this)
        }

        /**
         * A tap on the row itself only writes a log line. Slot taps are handled by the listeners
         * set in bindItems.
         */
        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        /**
         * Builds one row from that day's entries, grouping them by scd_TimeNum into slots 0 to 5.
         */
        fun bindItems(schedule: List<Schedule>,dayname:String,isTeacher: Boolean ) {

            this.view.findViewById<TextView>(R.id.WI_day).text=dayname
            // An empty day list runs the same resets, so a recycled row shows no earlier lesson.
            run {
                this.view.findViewById<TextView>(R.id.WI_Cl03).visibility=View.GONE
                this.view.findViewById<TextView>(R.id.WI_Cl04).visibility=View.GONE
                this.view.findViewById<TextView>(R.id.WI_Cl05).visibility=View.GONE
                // Only the first entry of the day is checked. If it is marked selected, the row
                // gets the selected background, and the day text and slots 0 to 3 get the default
                // colour at size 12.
                if (schedule.firstOrNull()?.scd_Selected == true) {

                    this.view.findViewById<LinearLayout>(R.id.WI_Cl0).setBackgroundResource(R.drawable.selected_row)
                    this.view.findViewById<TextView>(R.id.WI_Cl00).setTextColor(
                        ContextCompat.getColor(
                            this.view.context,
                            R.color.defaultColor
                        )
                    )
                    this.view.findViewById<TextView>(R.id.WI_Cl01).setTextColor(
                        ContextCompat.getColor(
                            this.view.context,
                            R.color.defaultColor
                        )
                    )
                    this.view.findViewById<TextView>(R.id.WI_Cl02).setTextColor(
                        ContextCompat.getColor(
                            this.view.context,
                            R.color.defaultColor
                        )
                    )
                    this.view.findViewById<TextView>(R.id.WI_Cl03).setTextColor(
                        ContextCompat.getColor(
                            this.view.context,
                            R.color.defaultColor
                        )
                    )
                    this.view.findViewById<TextView>(R.id.WI_day).textSize = 12F
                    this.view.findViewById<TextView>(R.id.WI_Cl00).textSize = 12F
                    this.view.findViewById<TextView>(R.id.WI_Cl01).textSize = 12F
                    this.view.findViewById<TextView>(R.id.WI_Cl02).textSize = 12F
                    this.view.findViewById<TextView>(R.id.WI_Cl03).textSize = 12F

                }
                // There is one label per period number from 0 to 5. Entries with any other
                // scd_TimeNum never appear. A slot with no entries keeps its empty label.
                val ls= arrayListOf<String>("","","","","","")

                // Periods 3 to 5 are shown only when that period or a later one is used
                (0..5).forEach {
                    var sclist =schedule.filter { s -> s.scd_TimeNum == it }

                    if (!sclist.isEmpty()) {
                        if(it==3)  this.view.findViewById<TextView>(R.id.WI_Cl03).visibility=View.VISIBLE
                        if(it==4) {
                            this.view.findViewById<TextView>(R.id.WI_Cl03).visibility=View.VISIBLE
                            this.view.findViewById<TextView>(R.id.WI_Cl04).visibility=View.VISIBLE
                        }
                        if(it==5) {
                            this.view.findViewById<TextView>(R.id.WI_Cl03).visibility=View.VISIBLE
                            this.view.findViewById<TextView>(R.id.WI_Cl04).visibility=View.VISIBLE
                            this.view.findViewById<TextView>(R.id.WI_Cl05).visibility=View.VISIBLE
                        }
                    }
                    // One entry shows the lesson name and, in brackets, the classroom name for
                    // teachers or the teacher's last name otherwise. Two entries show both lesson
                    // names joined by " - ". Three or more leave the slot blank. For example, a
                    // teacher's entries at periods 1 and 4 give ls[1] = "Math (10A)" and ls[4] =
                    // "Art (9B)". Slots 03 and 04 become visible and slot 05 stays gone.
                    if (sclist.size == 1) {
                        if(isTeacher)  ls[it] =
                            sclist.get(0).lesson!!.name + " (" + sclist.get(0).classroom!!.className+")"
                        else  ls[it] =
                            sclist.get(0).lesson!!.name + " (" + sclist.get(0).teacher!!.lastName+")"

                    } else if(sclist.size == 2){
                        ls[it] =
                            sclist.get(0).lesson!!.name + " - " + sclist.get(1).lesson!!.name
                    }
                }
                this.view.findViewById<TextView>(R.id.WI_Cl00).text = ls[0]
                this.view.findViewById<TextView>(R.id.WI_Cl01).text = ls[1]
                this.view.findViewById<TextView>(R.id.WI_Cl02).text = ls[2]
                this.view.findViewById<TextView>(R.id.WI_Cl03).text = ls[3]
                this.view.findViewById<TextView>(R.id.WI_Cl04).text = ls[4]
                this.view.findViewById<TextView>(R.id.WI_Cl05).text = ls[5]
                // Each listener filters the captured day list again when tapped. It passes
                // textclick the same entries that built that slot's label.
                this.view.findViewById<TextView>(R.id.WI_Cl00).setOnClickListener { textclick(schedule.filter { s -> s.scd_TimeNum == 0}, isTeacher) }
                this.view.findViewById<TextView>(R.id.WI_Cl01).setOnClickListener { textclick(schedule.filter { s -> s.scd_TimeNum == 1}, isTeacher) }
                this.view.findViewById<TextView>(R.id.WI_Cl02).setOnClickListener { textclick(schedule.filter { s -> s.scd_TimeNum == 2}, isTeacher) }
                this.view.findViewById<TextView>(R.id.WI_Cl03).setOnClickListener { textclick(schedule.filter { s -> s.scd_TimeNum == 3}, isTeacher) }
                this.view.findViewById<TextView>(R.id.WI_Cl04).setOnClickListener { textclick(schedule.filter { s -> s.scd_TimeNum == 4}, isTeacher) }
                this.view.findViewById<TextView>(R.id.WI_Cl05).setOnClickListener { textclick(schedule.filter { s -> s.scd_TimeNum == 5}, isTeacher) }

            }
        }

        /**
         * Acts on how many entries share the tapped period. With zero entries, or with three or
         * more, nothing happens.
         */
        fun textclick(sclist: List<Schedule>, isTeacher: Boolean){
            if (sclist.size == 1) {
                selectedSchedule=sclist.get(0)
                // selectedSchedule is a shared top-level value assigned before the launch. The
                // lesson screen opens only when the lesson ID is above 0.
                if(selectedSchedule!!.lesson!!.ID >0)  view.context.startActivity(Intent(view.context, ClassLesson_Activity::class.java))
            }else if(sclist.size == 2){
                // For two entries, the dialog receives the day and period of the first entry. It
                // also gets the teacher ID when isTeacher is true, or the classroom ID as a string
                // otherwise.
                if(isTeacher){
                    val dayNum = sclist.get(0).scd_DayNum
                    val timeNum=sclist.get(0).scd_TimeNum
                    val teacherId = sclist.get(0).teacher!!.ID
                    val newFragment = chooseSC_Dialoge_Fragment.newInstance(isTeacher,dayNum, timeNum,teacherId)
                    // The row's context is cast to the host activity to reach its fragment
                    // manager. Teacher rows expect TeacherActivity, and other rows expect
                    // Class_Activity.
                    newFragment.show((view.context as? TeacherActivity)!!.supportFragmentManager, "dialog")
                }else {
                    val dayNum = sclist.get(0).scd_DayNum
                    val timeNum=sclist.get(0).scd_TimeNum
                    val classroomid = sclist.get(0).classroom!!.ID.toString()
                    val newFragment = chooseSC_Dialoge_Fragment.newInstance(isTeacher,dayNum, timeNum,
                        classroomid)
                    newFragment.show((view.context as? Class_Activity)!!.supportFragmentManager, "dialog")
                }
            }
        }
    }
}
