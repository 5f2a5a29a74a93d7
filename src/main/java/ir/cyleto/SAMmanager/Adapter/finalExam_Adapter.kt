/*
 * Shows a list of FinalExam entries as rows with the lesson name, a Jalali date with its day name,
 * and the start time, and lets the user edit or remove each entry in place. Removal is a soft
 * delete: after confirmation, descripte is set to "delete" and the row is hidden, but the item
 * stays in the list. Tapping the time or the date opens a Persian picker dialog shown through the
 * Add_FinalExams_Activity fragment manager. Picked values are written straight into the shared
 * FinalExam objects, and a new date re-sorts the whole backing list.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog
import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog

import ir.cyleto.SAMmanager.Add_FinalExams_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.FinalExam

class finalExam_Adapter(private val finalEx: ArrayList<FinalExam>) :
        RecyclerView.Adapter<finalExam_Adapter.ExmSchHolder>() {

    override fun onBindViewHolder(holder: ExmSchHolder, position: Int) {
        val exam = finalEx[position]

        holder.itemView.findViewById<TextView>(R.id.fei_examName).text = exam.lessonName
        // The date is built as day name, two spaces, then year/month/day without zero padding, for
        // example a day name followed by 1402/7/3.
        val date: String = "${exam.exDate.dayName()}  ${exam.exDate.getShYear()}/${exam.exDate.getShMonth()}/${exam.exDate.getShDay()}"
        holder.itemView.findViewById<TextView>(R.id.fei_Date).text = date
        holder.itemView.findViewById<TextView>(R.id.fei_Time).text = exam.exTime
        // Exams marked as "delete" stay in the list but are hidden
        if (exam.descripte == "delete") {
            holder.itemView.visibility = View.GONE
        }
        else{
            // This reset is needed because a recycled holder may still be GONE from a deleted item
            // it showed earlier.
            holder.itemView.visibility = View.VISIBLE
        }

        holder.itemView.findViewById<ImageView>(R.id.fei_delete).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val builder = AlertDialog.Builder(holder.itemView.context)
                builder.setTitle("حذف امتحان")
                builder.setMessage("آیا از حذف امتحان ${exam.lessonName}   اطمینان دارید؟")
                builder.setPositiveButton("بله", object :DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        // Only the marker changes: the item stays in finalEx and is still counted
                        // by getItemCount, and the check in onBindViewHolder keeps it hidden on
                        // later binds.
                        exam.descripte = "delete"
                        holder.itemView.visibility = View.GONE
                    }
                })
                builder.setNegativeButton("خیر",object : DialogInterface.OnClickListener{
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        p0?.dismiss()
                    }

                })
                builder.create().show()
            }
        })

        holder.itemView.findViewById<TextView>(R.id.fei_Time).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The picker opens at 8:00 in 24-hour mode, not at the exam's current time.
                val tpd = TimePickerDialog.newInstance(object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(view: RadialPickerLayout?, hourOfDay: Int, minute: Int) {
                        // The minute is not padded, so 9:05 is stored as "9:5".
                        exam.exTime = "$hourOfDay:$minute"
                        holder.itemView.findViewById<TextView>(R.id.fei_Time).text = exam.exTime
                    }
                }, 8, 0, true)

                // This requires the row's context to be Add_FinalExams_Activity; with any other
                // context the cast throws.
                val activity = holder.itemView.context as Add_FinalExams_Activity
                tpd.setTitle("ساعت شروع امتحان را مشخص کنید")
                tpd.show(activity.fragmentManager, "select")
            }
        })

        holder.itemView.findViewById<TextView>(R.id.fei_Date).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The picker uses zero-based months, so one is subtracted from the stored month
                // when the picker opens and added back in onDateSet.
                val dpd = DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePickerDialog?, year: Int, month: Int, day: Int) {
                        exam.exDate.initJalaliDate(year, month + 1, day)
                        // Changing a date can move the exam to another position, so the list is
                        // re-sorted by date and every row is rebound with notifyDataSetChanged.
                        finalEx.sortBy {
                            it.exDate.toDate()
                        }
                        notifyDataSetChanged()
                        holder.itemView.findViewById<TextView>(R.id.fei_Date).text = "${exam.exDate.dayName()}  ${exam.exDate.getShYear()}/${exam.exDate.getShMonth()}/${exam.exDate.getShDay()}"
                    }
                }, exam.exDate.getShYear(), exam.exDate.getShMonth() - 1, exam.exDate.getShDay())
                dpd.setThemeDark(false)
                val activity = holder.itemView.context as Add_FinalExams_Activity
                dpd.show(activity.fragmentManager, "tpd")
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExmSchHolder {
        val inflatedView = parent.inflate(R.layout.final_exam_item_layout, false)
        return ExmSchHolder(inflatedView)
    }

    /**
     * This count includes soft-deleted items, which are bound but shown as GONE.
     */
    override fun getItemCount(): Int = finalEx.size

    /**
     * The holder's own row click only writes a debug log; the date, time and delete views have
     * their own listeners set in onBindViewHolder.
     */
    class ExmSchHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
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
    }

}
