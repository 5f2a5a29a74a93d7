/*
 * Lets the user pick one of two lessons held in the same day and time slot, for either a teacher
 * or a classroom, and opens the class lesson screen for the chosen one. newInstance packs the
 * mode, day, time and id into the fragment arguments. onCreateView filters the shared scheduleList
 * by those arguments and labels the two buttons. A click stores the chosen entry in the shared
 * selectedSchedule before starting ClassLesson_Activity. Build the fragment through newInstance,
 * because the arguments are read with !!.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.scheduleList
import ir.cyleto.SAMmanager.models.selectedSchedule

class chooseSC_Dialoge_Fragment : DialogFragment() {
    /**
     * Filled from the arguments in onCreateView. True matches schedules by teacher ID string;
     * false matches by classroom ID.
     */
    var isTeacher = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.choose_schedule_layout, container, false)
        val sc1b = view.findViewById<Button>(R.id.cs_sc1)
        val sc2b = view.findViewById<Button>(R.id.cs_sc2)

        isTeacher = arguments!!.getBoolean("isteacher")
        val scs: List<Schedule>
        // In teacher mode, each button shows the lesson name followed by the classroom name in
        // parentheses.
        if (isTeacher) {
            scs = scheduleList.filter {
                it.scd_DayNum == arguments!!.getInt("day") && it.scd_TimeNum == arguments!!.getInt(
                    "time"
                ) && it.teacher?.ID == arguments!!.getString("id")
            }

            if (scs.isNotEmpty()) {
                sc1b.text = scs[0].lesson!!.name + " (" + scs[0].classroom!!.className + ")"
                sc2b.text = scs[1].lesson!!.name + " (" + scs[1].classroom!!.className + ")"

            }
        } else {
            // In classroom mode, the id argument is parsed as an Int, so "12" matches classroom ID
            // 12. Entries with a null classroom never match. The buttons show the lesson name and
            // the teacher's last name.
            scs = scheduleList.filter {
                it.scd_DayNum == arguments!!.getInt("day") && it.scd_TimeNum == arguments!!.getInt(
                    "time"
                ) && it.classroom.let { room -> room != null && room.ID == arguments!!.getString("id")!!.toInt() }
            }
            if (scs.isNotEmpty()) {
                sc1b.text = scs[0].lesson!!.name + " (" + scs[0].teacher!!.lastName + ")"
                sc2b.text = scs[1].lesson!!.name + " (" + scs[1].teacher!!.lastName + ")"

            }
        }

        // The chosen schedule is stored before the activity starts, so ClassLesson_Activity finds
        // it in selectedSchedule. The dialog itself stays open.
        sc1b.setOnClickListener {
            selectedSchedule = scs[0]
            view.context.startActivity(Intent(view.context, ClassLesson_Activity::class.java))
        }
        sc2b.setOnClickListener {
            selectedSchedule = scs[1]
            view.context.startActivity(Intent(view.context, ClassLesson_Activity::class.java))
        }
        return view
    }

    /**
     * newInstance writes the arguments under the keys "isteacher", "day", "time" and "id", which
     * onCreateView reads back.
     */
    companion object {
        fun newInstance(
            isteacher: Boolean, day: Int, time: Int, id: String
        ): chooseSC_Dialoge_Fragment {
            val f = chooseSC_Dialoge_Fragment()
            val args = Bundle()
            args.putBoolean("isteacher", isteacher)
            args.putInt("day", day)
            args.putInt("time", time)
            args.putString("id", id)
            f.arguments = args
            return f
        }
    }
}
