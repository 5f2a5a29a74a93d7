/*
 * Shows the lessons of one grade in a vertical list. newInstance stores the grade and the clid
 * value in the arguments bundle, and onCreateView reads both back, filters the shared lessonsList
 * by Grade, and passes the result with the clid value to Lessons_Adapter.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.Lessons_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.lessonsList

class Select_Lesson_Fragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.public_tabs_layout, container, false)

        val rec = v.findViewById<RecyclerView>(R.id.pt_recycler)
        rec.layoutManager = LinearLayoutManager(context)
        // Only lessons whose Grade equals the stored grade are kept. For example, grade 7 keeps
        // just the grade-7 entries, and no match gives an empty list.
        val list = lessonsList.filter { it.Grade == arguments!!.getInt("grade") }
        val clID = arguments!!.getInt("clid")
        rec.adapter = Lessons_Adapter(list, clID)

        return v
    }

    companion object{
        fun newInstance(grade:Int,clID:Int):Select_Lesson_Fragment{
            val fragment = Select_Lesson_Fragment()
            val bundle = Bundle()
            // These keys must match the ones read in onCreateView.
            bundle.putInt("grade",grade)
            bundle.putInt("clid",clID)

            fragment.arguments = bundle

            return fragment
        }
    }
}
