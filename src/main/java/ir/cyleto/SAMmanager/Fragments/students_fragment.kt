/*
 * Lists every student from the shared studentsList in a vertical recycler. Tapping a row stores
 * that student in the global selectedStudent and opens a brief student dialog. The fragment must
 * be hosted by ClassLesson_Activity, because the dialog is shown through that activity's fragment
 * manager.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.Students_Adapter
import ir.cyleto.SAMmanager.ClassLesson_Activity
import ir.cyleto.SAMmanager.Dialogs.ST_Brief_Dialoge_Fragment
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.selectedStudent
import ir.cyleto.SAMmanager.models.studentsList

class students_fragment : Fragment() {
	private lateinit var recycler: RecyclerView
	private lateinit var linearLayoutManager: LinearLayoutManager
	private lateinit var adapter: Students_Adapter

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val view = inflater.inflate(R.layout.public_tabs_layout, container, false)
		recycler = view.findViewById<RecyclerView>(R.id.pt_recycler)
		fillRecycler()

		return view
	}

	/**
	 * Builds a new layout manager and adapter on each call, so a repeat call redraws the list from
	 * the current contents of studentsList.
	 */
	fun fillRecycler() {
		linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
		recycler.layoutManager = linearLayoutManager

		adapter = Students_Adapter(studentsList, object : Students_Adapter.OnItemClickListener {
			override fun onItemClick(item: Students) {
				// selectedStudent is set before the dialog is created and shown, so anything the
				// dialog reads from it already holds the tapped student.
				selectedStudent = item
				// The safe cast gives null under any other host activity, and then the !! on the
				// next line throws.
				val fa = context as? ClassLesson_Activity
				val studentDialog = ST_Brief_Dialoge_Fragment()
				studentDialog.show(fa!!.supportFragmentManager, "dialog")
			}
		})

		recycler.adapter = adapter
	}
}
