/*
 * Shows a list of ClassRoom records in a RecyclerView, inflating class_item_layout for each row
 * and filling it in bindItems. Tapping a row looks in the shared scheduleList for entries that
 * belong to that classroom. If there are any, it opens Class_Activity with the classroom ID under
 * "id"; if not, it shows a long toast. The edit icon opens New_Class_Dialog_Fragment for the same
 * ID, which needs the hosting context to be a Home activity.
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
import ir.cyleto.SAMmanager.Dialogs.New_Class_Dialog_Fragment
import ir.cyleto.SAMmanager.Home
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.ClassRoom
import ir.cyleto.SAMmanager.models.scheduleList

/**
 * The adapter holds the list it was given and reads its items and size on every call, so later
 * changes to that list show only after the adapter is notified.
 */
class Classes_Adapter(private val classes: ArrayList<ClassRoom>) : RecyclerView.Adapter<Classes_Adapter.classesHolder>() {
    override fun onBindViewHolder(holder: classesHolder, position: Int) {
        val item = classes[position]
        holder.bindItems(item)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): classesHolder {
        val inflatedView = parent.inflate(R.layout.class_item_layout, false)
        return classesHolder(inflatedView)
    }
    override fun getItemCount(): Int {
        return classes.size
    }
    class classesHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        init {
            v.setOnClickListener(this)
        }
        companion object {
            private val News = "News"
        }

        fun bindItems(classroom: ClassRoom) {
            view.findViewById<TextView>(R.id.ci_name).text = view.context!!.getString(R.string._class) + " " +  classroom.className
            // The grade line joins the step label, gradeName, " - ", stCount and the people label,
            // so gradeName 7 with stCount 25 reads "<step> 7 - 25 <people>".
            view.findViewById<TextView>(R.id.ci_grade).text = view.context!!.getString(R.string.step) + " " +  classroom.gradeName + " - " + classroom.stCount + " " + view.context!!.getString(R.string.people)
            // This listener replaces the one set in init, so after the first bind a row tap runs
            // this handler and not the logging onClick.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Each schedule entry needs a non-null classroom, because the !! throws on the
                    // first entry without one.
                    val sc = scheduleList.filter { x -> x.classroom!!.ID == classroom.ID }
                    if (sc.size > 0) {
                        var intent = Intent(view.context, Class_Activity::class.java)
                        intent.putExtra("id", classroom.ID)
                        view.context!!.startActivity(intent)
                    } else {
                        Toast.makeText(view.context, "درسی برای این کلاس ثبت نشده است", Toast.LENGTH_LONG).show()
                    }
                }
            })
            view.findViewById<ImageView>(R.id.ci_edit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The safe cast gives null for any context that is not Home, and the !! below
                    // then throws.
                    val activity = view.context as? Home
                    val newClassFragment = New_Class_Dialog_Fragment.newInstance(classroom.ID)
                    newClassFragment.show(activity!!.supportFragmentManager, "dialog")
                }
            })
        }
    }
}
