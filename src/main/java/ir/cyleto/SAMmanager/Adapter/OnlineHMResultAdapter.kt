/*
 * Binds a list of students into rows that show each student's photo, name, father's name and
 * online homework result. onCreateViewHolder inflates a row, and onBindViewHolder hands the
 * student at that position to StudentsHolder.bindstudent, which fills the views. When the homework
 * has images, bindstudent attaches a nested horizontal list backed by ImagesAdapter. The adapter
 * reads the ArrayList it was given directly, so the row count and contents follow that list.
 */
package ir.cyleto.SAMmanager.Adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.Students

import kotlinx.android.synthetic.main.onlinehm_result_item_layout.view.*

class OnlineHMResultAdapter(private val students: ArrayList<Students>) :
    RecyclerView.Adapter<OnlineHMResultAdapter.StudentsHolder>() {

    override fun onBindViewHolder(holder: StudentsHolder, position: Int) {
        val item = students[position]
        holder.bindstudent(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsHolder {
        val inflatedView = parent.inflate(R.layout.onlinehm_result_item_layout, false)
        return StudentsHolder(inflatedView)
    }

    override fun getItemCount(): Int = students.size


    class StudentsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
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


        fun bindstudent(student: Students) {
            // The photo URL is BASE_USER_PIC_URL followed by the student ID and ".jpg", and the
            // user drawable shows until the image has loaded.
            Glide.with(view).load(BASE_USER_PIC_URL + student.studentID + ".jpg")
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(view.ohri_image)
            view.ohri_name.text = student.lastName + "  " + student.firstName
            view.ohri_className.text = view.context.getString(R.string.father) + " " + student.father
            // A positive onlineHM id marks a submitted homework, which shows its description and
            // images; any other id shows the not-done view instead.
            if (student.onlineHM.id > 0) {
                view.ohri_dontDoOnlineHM.visibility = View.GONE
                view.ohri_onlineHMLay.visibility = View.VISIBLE
                view.ohri_desc.text = student.onlineHM.resultDescripte
                if (student.onlineHM.images.isNotEmpty()) {
                    // images holds names joined by hyphens, so "a-b" becomes ["a", "b"], with one
                    // entry per image in the nested list.
                    val imgs = student.onlineHM.images.split("-".toRegex())
                    if (imgs.isNotEmpty()) {
                        view.ohri_recyclerView.visibility = View.VISIBLE
                        // reverseLayout is true, so the first image is placed at the end of the
                        // horizontal row rather than the start.
                        view.ohri_recyclerView.layoutManager = LinearLayoutManager(
                            view.context,
                            LinearLayoutManager.HORIZONTAL,
                            true
                        )
                        view.ohri_recyclerView.adapter = ImagesAdapter(imgs)
                    } else view.ohri_recyclerView.visibility = View.GONE
                } else view.ohri_recyclerView.visibility = View.GONE
            } else {
                view.ohri_dontDoOnlineHM.visibility = View.VISIBLE
                view.ohri_onlineHMLay.visibility = View.GONE
            }
            view.ohri_onlineHMLay.setOnClickListener {
            }
        }

    }
}
