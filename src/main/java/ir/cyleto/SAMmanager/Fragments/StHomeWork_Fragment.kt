/*
 * Shows the selected student's homework for one lesson. The lesson id travels from newInstance
 * through the arguments bundle into onCreateView, which keeps only the selectedStudent.homeWorks
 * entries with that Le_ID and gives them to StHomeWork_Adapter in a vertical list.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.StHomeWork_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.selectedStudent

class StHomeWork_Fragment : Fragment() {

    private lateinit var adapter: StHomeWork_Adapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.st_lesson_tabs_layout,container,false)

        linearLayoutManager = LinearLayoutManager(context)

        val recyclerView = v.findViewById<RecyclerView>(R.id.st_ct_recycler)
        recyclerView.layoutManager = linearLayoutManager

        val list= selectedStudent.homeWorks.filter {
            // This needs arguments that were set by newInstance. For example, id 3 keeps only
            // homework whose Le_ID is 3.
            it.Le_ID == arguments!!.getInt("LessonID")
        }

        adapter = StHomeWork_Adapter(list)
        recyclerView.adapter = adapter


        return v
    }

    companion object{
        fun newInstance(lessID: Int):StHomeWork_Fragment{

            val fragment = StHomeWork_Fragment()

            val b = Bundle()
            // onCreateView reads this key back, so both spellings must stay the same.
            b.putInt("LessonID",lessID)
            fragment.arguments = b

            return fragment
        }

    }
}
