/*
 * Lists the students from studentsList who are not marked present, using RollCall_Adapter in
 * ABSENTLIST mode. The filtered list is built once in onCreateView, so later changes to
 * studentsList appear only when the view is rebuilt.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.cyleto.SAMmanager.Adapter.RollCall_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.rollcallMode
import ir.cyleto.SAMmanager.models.studentsList

class RollCall_fragment : Fragment() {

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: RollCall_Adapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.public_tabs_layout, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.pt_recycler)
        linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager

        //Show only Absent Students
        val newList = arrayListOf<Students>()
        // newList is a separate list, so the adapter is never given present students. If no one is
        // absent, the adapter gets an empty list.
        for (student in studentsList) {
            if (!student.present) {
                newList.add(student)
            }
        }
        val mod: rollcallMode = rollcallMode.ABSENTLIST
        // The same layout manager that was given to the recycler is also passed to the adapter.
        adapter = RollCall_Adapter(newList, false, mod, linearLayoutManager)
        recycler.adapter = adapter

        return view
    }


}
