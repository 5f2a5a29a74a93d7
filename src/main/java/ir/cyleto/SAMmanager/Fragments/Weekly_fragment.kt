/*
 * Shows one day of the week's class schedule and lets the user step between days with next and
 * previous arrows. A single PersianDate field holds the viewed day and is changed by the arrow
 * handlers; each change refreshes the label and calls fillRecycler. fillRecycler filters the
 * shared scheduleList by that day and groups the matches into one list per classroom for
 * Weekly_Adapter. The recycler and layout manager are only set in onResume, so fillRecycler must
 * not run before onResume.
 */
package ir.cyleto.SAMmanager.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.Weekly_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Schedule
import ir.cyleto.SAMmanager.models.classesList
import ir.cyleto.SAMmanager.models.scheduleList

import java.util.Calendar
import java.util.TimeZone

import saman.zamani.persiandate.PersianDate

class Weekly_fragment : Fragment() {
	private lateinit var ct_recycler: RecyclerView
	private lateinit var linearLayoutManager: LinearLayoutManager
	private lateinit var adapter: Weekly_Adapter
	/**
	 * The day being viewed, starting at today; the arrow handlers change it and fillRecycler reads
	 * it.
	 */
	var date = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)
	/**
	 * Today's day-of-week, fixed when the fragment is created; the label turns white only when the
	 * viewed day matches it.
	 */
	var dayofweek = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time).dayOfWeek()

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val view = inflater.inflate(R.layout.weekly_layout, container, false)
		val w_date = view.findViewById<TextView>(R.id.w_date)
		val nxtDay = view.findViewById<ImageView>(R.id.w_nextDay)
		val prvDay = view.findViewById<ImageView>(R.id.w_previewsDay)
		w_date.text = date.dayName().toString()

		nxtDay.setOnClickListener {
			// Moving forward stops at day 6, so the view never leaves the current week; on day 6 a
			// tap still redraws the label and list.
			if (date.dayOfWeek() < 6) {
				date.addDay(1)
			}
			w_date.text = date.dayName().toString()
			if (date.dayOfWeek() == dayofweek) {
				w_date.setTextColor(Color.WHITE)
			} else {
				w_date.setTextColor(Color.LTGRAY)
			}
			fillRecycler()
		}
		prvDay.setOnClickListener {
			// Moving back stops at day 0, the other end of the same week.
			if (date.dayOfWeek() > 0) {
				date.addDay(-1)
			}
			w_date.text = date.dayName().toString()
			if (date.dayOfWeek() == dayofweek) {
				w_date.setTextColor(Color.WHITE)
			} else {
				w_date.setTextColor(Color.LTGRAY)
			}
			fillRecycler()
		}

		return view
	}

	override fun onResume() {
		super.onResume()
		// The recycler and layout manager are set here rather than in onCreateView, so onResume
		// must run before any fillRecycler call.
		ct_recycler = view!!.findViewById<RecyclerView>(R.id.w_Recycler)
		linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
		fillRecycler()
	}

	fun fillRecycler() {

		ct_recycler.layoutManager = linearLayoutManager
		//show daily classrooms
		var ct_list = scheduleList.filter {
			it.scd_DayNum == date.dayOfWeek()
		}

		// One inner list per classroom, in the order of classesList; classrooms with no sessions
		// that day are left out, and an empty day gives an empty adapter.
		var newlist = arrayListOf<List<Schedule>>()
		if (ct_list.isNotEmpty()) {
			for (classRoom in classesList) {
				var list1 = ct_list.filter {
					// Every schedule for the day must have a classroom set, because the !! throws
					// on a null classroom. A schedule whose classroom is not in classesList
					// appears in no group.
					it.classroom!!.ID == classRoom.ID
				}
				if (list1.isNotEmpty())
					newlist.add(list1)
			}
		}

		adapter = Weekly_Adapter(newlist)
		ct_recycler.adapter = adapter
	}
}
