/*
 * Shows exam sets from allFinalExams, one per distinct grade and name pair, ordered by exam date.
 * onCreateView sets up the recycler once. Each onResume merges unseen pairs into examSetsList,
 * sorts the list and attaches a new ExamSetsAdapter.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.cyleto.SAMmanager.Adapter.ExamSetsAdapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.FinalExam
import ir.cyleto.SAMmanager.models.allFinalExams

class ExamSetsFragment : Fragment() {

    private lateinit var recycler:RecyclerView

    /**
     * Kept for the fragment's life, so earlier entries stay, and each pass adds only pairs not yet
     * listed.
     */
    var examSetsList:ArrayList<FinalExam> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.public_tabs_layout,container,false)

        recycler = view.findViewById(R.id.pt_recycler)
        recycler.layoutManager = LinearLayoutManager(context)

        return view
    }

    override fun onResume() {
        super.onResume()

        for(ex in allFinalExams){
            // When two exams share grade and name, only the first one met is added.
            val sets = examSetsList.filter {
                (it.grade==ex.grade && it.name==ex.name)
            }
            if(sets.size==0){
                examSetsList.add(ex)
            }
        }

        if(examSetsList.size>1)
            examSetsList.sortBy { it.exDate.toDate() }

        recycler.adapter = ExamSetsAdapter(examSetsList)
    }

}
