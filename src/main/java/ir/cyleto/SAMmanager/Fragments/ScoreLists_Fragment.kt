/*
 * Shows score lists filtered by a class chosen in a spinner, with a first entry that shows all of
 * them. onCreateView builds the spinner entries from classesList. It also installs a listener that
 * attaches a new ScoreLists_Adapter on each selection. onResume calls that listener directly so
 * the recycler is filled again for the current selection, so the listener must be set in
 * onCreateView before onResume runs.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.cyleto.SAMmanager.Adapter.ScoreLists_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.ScoreList
import ir.cyleto.SAMmanager.models.classesList
import ir.cyleto.SAMmanager.models.scorelists

class ScoreLists_Fragment : Fragment() {

    var classNames:ArrayList<String> = arrayListOf()
    var classID:ArrayList<Int> = arrayListOf()
    private lateinit var recycler : RecyclerView
    private lateinit var selectedClass : Spinner
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.scorelists_layout,container,false)

        recycler = view.findViewById(R.id.sl_Recycler)
        selectedClass = view.findViewById(R.id.sl_classesSpinner)

        recycler.layoutManager = LinearLayoutManager(
            context)

        // Position 0 is the "all classes" entry with placeholder ID 0. classNames and classID are
        // parallel lists, so index i of one belongs to index i of the other. A rebuilt view fills
        // them again from empty.
        classNames.clear()
        classID.clear()
        classNames.add("همه کلاس ها")
        classID.add(0)
        for(cl in classesList){
            // Each label joins the _class string, the class name and the grade name. It is added
            // together with its ID so both lists stay aligned by index.
            classNames.add(getString(R.string._class)+" "+cl.className +" (پایه ${cl.gradeName})")
            classID.add(cl.ID)
        }

        val adapter = ArrayAdapter(context!!,android.R.layout.simple_spinner_dropdown_item,classNames)
        selectedClass.adapter = adapter
        selectedClass.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A position above 0 takes the class ID at the same index and keeps only the score
                // lists whose classroom has that ID. Position 0 shows scorelists whole.
                if(position>0){
                    val fListScoreList = scorelists.filter {
                        it.classroom.ID==classID[position]
                    } as ArrayList<ScoreList>
                    recycler.adapter = ScoreLists_Adapter(
                        fListScoreList
                    )
                }else{
                    recycler.adapter = ScoreLists_Adapter(
                        scorelists
                    )

                }
            }

            // When nothing is selected, the current adapter is left as it is.
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        return view
    }

    /**
     * Every resume shows the score lists under the class the spinner still shows, through the
     * spinner listener.
     */
    override fun onResume() {
        super.onResume()
        // A null view and id 0 are passed because the listener reads only the position.
        selectedClass.onItemSelectedListener!!.onItemSelected(selectedClass, null, selectedClass.selectedItemPosition, 0)
    }

}
