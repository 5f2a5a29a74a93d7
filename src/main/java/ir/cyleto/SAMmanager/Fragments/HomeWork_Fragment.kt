/*
 * Lists homeworks, exams or discipline records in a single RecyclerView, chosen by the ex_hm_Mode
 * passed to newInstance. The mode is stored in the arguments bundle under the key "mod" and read
 * back in onCreateView, so the fragment must be built through newInstance for the arguments!!
 * lookup to find it. Each onResume builds a new layout manager and adapter over the shared list
 * for the mode, so changes to that list show when the user returns.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.cyleto.SAMmanager.Adapter.Discipline_Adapter
import ir.cyleto.SAMmanager.Adapter.Exam_Adapter
import ir.cyleto.SAMmanager.Adapter.HomeWork_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.disciplineList
import ir.cyleto.SAMmanager.models.examList
import ir.cyleto.SAMmanager.models.homeWorksList
import ir.cyleto.SAMmanager.models.ex_hm_Mode

class HomeWork_Fragment : Fragment() {


    private lateinit var Exadapter: Exam_Adapter
    private lateinit var HMadapter: HomeWork_Adapter
    private lateinit var Disciplineadapter: Discipline_Adapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var ct_recycler:RecyclerView
    /**
     * Starts as EXAM but is replaced in onCreateView by the mode taken from the arguments.
     */
    var mod: ex_hm_Mode = ex_hm_Mode.EXAM

    companion object{
        fun newInstance(mod:ex_hm_Mode):HomeWork_Fragment{
            val fragment =HomeWork_Fragment()
            val args = Bundle()
            // Stored as Serializable so the enum value is kept with the arguments when the
            // fragment is recreated.
            args.putSerializable("mod",mod)
            fragment.arguments = args
            return fragment
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.public_tabs_layout, container, false)

        ct_recycler = view.findViewById(R.id.pt_recycler)
        mod=arguments!!.get("mod") as ex_hm_Mode
        return view
    }

    override fun onResume() {
        super.onResume()
        fillRecycler()
    }

    fun fillRecycler() {
        linearLayoutManager = LinearLayoutManager(context)
        ct_recycler.layoutManager = linearLayoutManager
        // Each branch creates a new adapter over the matching shared list and replaces whatever
        // the recycler showed before.
        when(mod){
            ex_hm_Mode.HOMEWORK->{
                HMadapter = HomeWork_Adapter(
                    homeWorksList
                )
                ct_recycler.adapter = HMadapter
            }
            ex_hm_Mode.EXAM->{
                Exadapter = Exam_Adapter(
                    examList
                )
                ct_recycler.adapter =Exadapter
            }
            ex_hm_Mode.DISCIPLINE -> {
                Disciplineadapter = Discipline_Adapter(
                    disciplineList
                )
                ct_recycler.adapter = Disciplineadapter
            }
        }


    }
}
