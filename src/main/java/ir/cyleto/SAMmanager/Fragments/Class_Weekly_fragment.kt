/*
 * Shows the weekly timetable of one teacher or one classroom, grouped by day. newInstance puts the
 * ID and teacher flag into the arguments, and onCreateView reads them back. Each onResume calls
 * fillRecycler, which splits the shared scheduleList into per-day lists for Class_Weekly_Adapter.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.Class_Weekly_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.scheduleList

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import saman.zamani.persiandate.PersianDate

class Class_Weekly_fragment : Fragment() {

  private lateinit var ct_recycler: RecyclerView
  private lateinit var linearLayoutManager: LinearLayoutManager
  var isTeacher = false
  var ID = "0"

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    val view = inflater.inflate(R.layout.class_weekly_layout, container, false)
    // Both reads throw if the fragment was not built through newInstance, since the arguments or
    // the ID key would be missing.
    isTeacher = arguments!!.getBoolean("isTeacher")
    ID = arguments!!.getString("ID")!!
    return view
  }

  override fun onResume() {
    super.onResume()
    ct_recycler = view!!.findViewById(R.id.cw_Recycler)
    linearLayoutManager = LinearLayoutManager(context)
    fillRecycler()
  }

  fun fillRecycler() {
    ct_recycler.layoutManager = linearLayoutManager
    val dayList = ArrayList<List<Schedule>>()

    val calendar = Calendar.getInstance(TimeZone.getDefault())
    val time = calendar.time
    val persianDate = PersianDate(time)

    for (schedule in scheduleList) {
      // Marks the entries that fall on today's Persian weekday by setting the flag on the shared
      // scheduleList objects themselves.
      if (schedule.scd_DayNum == persianDate.dayOfWeek()) {
        schedule.scd_Selected = true
      }
    }


    // Builds six lists for day numbers 0 through 5, so the adapter position equals the day number,
    // and entries with other day numbers are left out. A teacher matches on the teacher ID string
    // and a classroom on the ID parsed to Int: for example, "7" matches classroom ID 7, and a
    // non-numeric ID throws.
    for (i in 0..5) {
      if (isTeacher)
        dayList.add(
          scheduleList.filter { j ->
            j.scd_DayNum == i && j.teacher!!.ID == ID
          }
        )
      else dayList.add(
        scheduleList.filter { j ->
          j.scd_DayNum == i && j.classroom!!.ID == ID.toInt()
        }
      )
    }

    ct_recycler.adapter = Class_Weekly_Adapter(dayList, isTeacher)
  }

  companion object {
    fun newInstance(ID: String, isTeacher: Boolean): Class_Weekly_fragment {
      val fragment = Class_Weekly_fragment()
      val args = Bundle()
      args.putBoolean("isTeacher", isTeacher)
      args.putString("ID", ID)
      fragment.arguments = args
      return fragment
    }
  }
}
