/*
 * Shows students in a RecyclerView, with one row per entry inflated from students_item_layout. On
 * bind, a holder fills the row from one Students object: photo, name, father, an app icon, a
 * description and an absence marker. Tapping a row sends that row's student to the
 * OnItemClickListener given to the adapter.
 */
package ir.cyleto.SAMmanager.Adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.Students
import kotlinx.android.synthetic.main.students_item_layout.view.*
import saman.zamani.persiandate.PersianDate

class Students_Adapter(
    private val students: ArrayList<Students>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<Students_Adapter.StudentsHolder>() {

    /**
     * Callback supplied by the host; it receives the Students object of the tapped row.
     */
    interface OnItemClickListener {
        fun onItemClick(item: Students)
    }

    class StudentsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View =v

        /**
         * Makes the holder itself the click handler, but bindstudent replaces it with a listener
         * that reports the bound student. So this logging handler runs only for a row that has not
         * been bound yet.
         */
        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        /**
         * Sets every field on each call, including the blank and hidden cases, because
         * RecyclerView reuses a row view for other students.
         */
        fun bindstudent(student: Students, listener: OnItemClickListener?) {
            // The photo URL is BASE_USER_PIC_URL followed by the student ID and .jpg, e.g. ID 42
            // ends in 42.jpg; the user drawable shows until the image loads.
            Glide.with(view)
                .load(BASE_USER_PIC_URL + student.studentID + ".jpg")
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(view.sti_image)
            view.sti_name.text = student.lastName +" "+student.firstName
            if (student.father.isNotEmpty())
                view.sti_father.text = view.context.getString(R.string.father) + " " + student.father
            else
                view.sti_father.text =""
            // The icon shows only for students whose last log isn't the zero date
            if (student.lastLog.compareTo(PersianDate(0L)) != 0)
                view.sti_hasApp.visibility = View.VISIBLE
            else
                view.sti_hasApp.visibility =View.GONE
            view.sti_desc.text = student.descripte
            // Hidden first so a reused row does not keep the marker from an earlier student; it is
            // shown only when present is false.
            view.sti_isAbsent.visibility = View.GONE
            if (!student.present) {

                view.sti_isAbsent.visibility = View.VISIBLE
            }


            // Captures this student, so the callback reports the row's current item; the !! throws
            // if a null listener is passed, though onBindViewHolder always passes the adapter's
            // non-null one.
            view.setOnClickListener {
                listener!!.onItemClick(student)

            }

        }


        companion object {
            private const val Grad = "GRAD"
        }
    }
    override fun onBindViewHolder(holder: StudentsHolder, position: Int) {

        // Every holder gets the same adapter-level listener.
        holder.bindstudent(students[position], listener)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsHolder {

        val view = parent.inflate(R.layout.students_item_layout, false)
        return StudentsHolder(view)

    }

    override fun getItemCount() = students.size
}
