/*
 * edu_state_Adapter lists lessons, one row each, showing the lesson name, its average and its
 * rate. A zero average or a non-positive rate leaves that field blank. When the selected profile's
 * school uses descriptive grading, the average is turned into text through scoreToDescriptive
 * instead of the number. Tapping the arrow image opens StLesson_Activity with the lesson's ID
 * under the "le_id" extra, while a tap on the row itself only logs.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.StLesson_Activity
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.Lesson
import ir.cyleto.SAMmanager.models.scoreToDescriptive
import ir.cyleto.SAMmanager.models.selectedProfile

class edu_state_Adapter(private val lessons: ArrayList<Lesson>) : androidx.recyclerview.widget.RecyclerView.Adapter<edu_state_Adapter.edu_stateHolder>() {

    override fun onBindViewHolder(holder: edu_stateHolder, position: Int) {
        holder.bindItems(lessons[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): edu_stateHolder {
        val v = parent.inflate(R.layout.edu_state_item_layout, false)

        return edu_stateHolder(v)
    }

    override fun getItemCount(): Int {
        return lessons.size
    }

    class edu_stateHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {

            private const val News = "News"
        }

        fun bindItems(lesson: Lesson) {

            view.findViewById<TextView>(R.id.esi_lesson).text = lesson.name
            // This text is always replaced by one of the branches below.
            view.findViewById<TextView>(R.id.esi_avg).text = lesson.le_Ave.toString()

            // An average of zero counts as not yet scored and shows empty, even at a descriptive
            // school.
            if (lesson.le_Ave == 0)
                view.findViewById<TextView>(R.id.esi_avg).text = ""
            else if (selectedProfile.school.sc_IsDescriptive)
                view.findViewById<TextView>(R.id.esi_avg).text = scoreToDescriptive(lesson.le_Ave)
            else
                view.findViewById<TextView>(R.id.esi_avg).text = lesson.le_Ave.toString()

            // Zero or negative rates show nothing.
            if (lesson.le_Rate > 0)
                view.findViewById<TextView>(R.id.esi_rate).text = lesson.le_Rate.toString()
            else
                view.findViewById<TextView>(R.id.esi_rate).text = ""

            // The listener is set again on each bind, so it always carries the lesson currently
            // shown in this recycled row.
            view.findViewById<ImageView>(R.id.esi_goPage).setOnClickListener {
                val intent = Intent(view.context, StLesson_Activity::class.java)
                intent.putExtra("le_id", lesson.ID)
                view.context.startActivity(intent)
            }
        }
    }

}
