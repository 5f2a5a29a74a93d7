/*
 * Lists teachers in a RecyclerView, one row per entry inflated from teachers_item_layout, showing
 * a photo and the first name followed by the last name. Tapping a row sets the shared
 * selectedTeacher from the global teachersList and then opens TeacherActivity. No callback leaves
 * the adapter.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.TeacherActivity
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.Teacher
import ir.cyleto.SAMmanager.models.selectedTeacher
import ir.cyleto.SAMmanager.models.teachersList
import kotlinx.android.synthetic.main.teachers_item_layout.view.*

class TeachersAdapter(private val teachers: ArrayList<Teacher>) : RecyclerView.Adapter<TeachersAdapter.teachersHolder>() {


    class teachersHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View =v

        /**
         * The holder is the click handler only until bindItems installs the per-teacher listener,
         * so this logging runs just for unbound rows.
         */
        init {
            v.setOnClickListener(this)

        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }


        fun bindItems(teacher: Teacher) {
            // Uses the same URL scheme as for students: BASE_USER_PIC_URL plus the ID and .jpg,
            // with the user drawable as placeholder.
            Glide.with(view)
                .load(BASE_USER_PIC_URL + teacher.ID + ".jpg")
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(view.ti_tImage)
            view.ti_tName.text = teacher.firstName +" "+teacher.lastName
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                   // Looks the ID up in the global teachersList, not this adapter's list, and
                   // takes the last match if IDs repeat. The !! throws NullPointerException when
                   // no teacher there has that ID. The selection is stored before the activity is
                   // started.
                   selectedTeacher = teachersList.findLast { t -> t.ID == teacher.ID }!!
                    view.context.startActivity(Intent(view.context, TeacherActivity::class.java))

                }
            })
        }

       companion object {
            private const val News = "News"
        }
    }

    override fun onBindViewHolder(holder: teachersHolder, position: Int) {
        // Binding rewrites the name, image and click target, so a recycled row shows the teacher
        // at this position.
        holder.bindItems(teachers[position])

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): teachersHolder {
        val view = parent.inflate(R.layout.teachers_item_layout, false)
        return teachersHolder(view)

    }

    override fun getItemCount() = teachers.size
}
