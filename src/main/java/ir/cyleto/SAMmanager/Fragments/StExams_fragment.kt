/*
 * Lists the selected student's exams for one lesson. newInstance puts the lesson id under
 * "LessonID", and onCreateView filters selectedStudent.exams by Le_ID against that id and shows
 * the matches through StExam_Adapter in a vertical list.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.StExam_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.selectedStudent

class StExams_fragment : Fragment() {

    private lateinit var adapter: StExam_Adapter
    private lateinit var  linearLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val v = inflater.inflate(R.layout.st_lesson_tabs_layout,container,false)

        linearLayoutManager =
            LinearLayoutManager(context)

        val recyclerView = v.findViewById<RecyclerView>(R.id.st_ct_recycler)
        recyclerView.layoutManager = linearLayoutManager

        val list = selectedStudent.exams
            .filter {
                // The arguments are read once per exam, so the fragment must be created through
                // newInstance. If no exam has a matching Le_ID, the list stays empty.
                it.Le_ID == arguments!!.getInt("LessonID")
            }

        adapter =
            StExam_Adapter(
                list
            )
        recyclerView.adapter = adapter


        return v
    }

    companion object{
        fun newInstance(lessID: Int):StExams_fragment{

            val fragment = StExams_fragment()

            val b = Bundle()
            // This key must match the "LessonID" read in the filter in onCreateView.
            b.putInt("LessonID",lessID)
            fragment.arguments = b

            return fragment
        }

    }
}
