/*
 * Lists the lessons of one classroom in a RecyclerView. Each row shows the lesson name and a
 * teacher found by scanning the shared scheduleList for entries that match both the classroom ID
 * and the lesson ID. Tapping a row stores the matching schedule in the shared selectedSchedule and
 * opens ClassLesson_Activity. The edit icon opens Change_Teacher_Dialog_Fragment with the class,
 * lesson and current teacher IDs.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Class_Activity
import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.Dialogs.Change_Teacher_Dialog_Fragment
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.Lesson
import ir.cyleto.SAMmanager.models.Teacher
import ir.cyleto.SAMmanager.models.scheduleList
import ir.cyleto.SAMmanager.models.selectedSchedule

/**
 * classID is the same for every row and is passed into each bind, because the holder is a nested,
 * non-inner class with no reference to the adapter.
 */
class Lessons_Adapter(private val lessons: List<Lesson>,private val classID: Int) : RecyclerView.Adapter<Lessons_Adapter.lessonsHolder>() {

    class lessonsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener{
        private var view : View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView","CLICK")
        }
        companion object {
            private const val News = "News"

        }

        fun bindItems(lesson: Lesson,classid:Int) {
            // The teacher shown is the one of the last schedule for this class and lesson
            val schedule=scheduleList.filter { it.classroom!!.ID == classid && it.lesson!!.ID==lesson.ID }
            // When no schedule matches, a fresh Teacher() is shown, and its ID is the one the edit
            // dialog receives.
            val teacher=if(schedule.isNotEmpty())schedule.last().teacher else Teacher()

            view.findViewById<TextView>(R.id.li_Lname).text=lesson.name
            // The !! here also lets Kotlin treat teacher as non-null inside the edit listener
            // below.
            view.findViewById<TextView>(R.id.li_Tname).text="${teacher!!.firstName} ${teacher.lastName}"
            // This replaces the logging listener set in init. The filter runs again at tap time,
            // so the row uses scheduleList as it is then, and it opens nothing when no schedule
            // exists.
            view.setOnClickListener {
                val schedulesNow=scheduleList.filter { it.lesson!!.ID == lesson.ID && it.classroom!!.ID==classid }
                if(schedulesNow.isNotEmpty()) {
                    selectedSchedule = schedulesNow.last()
                    view.context.startActivity(
                        Intent(
                            view.context,
                            ClassLesson_Activity::class.java
                        )
                    )
                }else{Toast.makeText(view.context, "\u0635\u0641\u062d\u0647 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_LONG).show()}
            }

            view.findViewById<ImageView>(R.id.li_edit).setOnClickListener {
                // The hosting context must be a Class_Activity; otherwise the safe cast gives null
                // and the !! below throws.
                val activity = view.context as? Class_Activity
                val fragment = Change_Teacher_Dialog_Fragment.newInstance(classid,lesson.ID,teacher.ID)
                fragment.show(activity!!.supportFragmentManager,"dalog")
            }
        }
    }

    override fun onBindViewHolder(holder: lessonsHolder, position: Int) {
        holder.bindItems(lessons[position],classID)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): lessonsHolder {
        val inflatedView = parent.inflate(R.layout.lessons_item_layout, false)
        return lessonsHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return lessons.size
    }
}
