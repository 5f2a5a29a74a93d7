/*
 * Shows a frameless dialog that lists students from the shared studentsList and filters them by
 * last name as the user types or speaks. newInstance stores a rollcallMode in the arguments.
 * onCreateView reads that mode to decide whether the full list appears at once and whether the
 * cancel button is visible. Opening the view clears the shared hmResultList and exResultList. Each
 * change to the search text builds a new RollCall_Adapter over the matching students, and a speech
 * recognition result written into the search box triggers the same filtering.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.RollCall_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Absent
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.rollcallMode
import ir.cyleto.SAMmanager.models.studentsList
import ir.cyleto.SAMmanager.models.hmResultList

import java.util.ArrayList

import kotlin.text.Regex

/**
 * Top-level, so one list is shared by every instance and by any other code that imports it.
 */
var absentsUN: ArrayList<Absent> = ArrayList()

var rollcallDialogresult: Boolean = false

class RollCall_Dialoge_Fragment : DialogFragment() {


    var result: Boolean = false
    /**
     * Defaults to ROLLCALL but is overwritten from the arguments in onCreateView.
     */
    var mod: rollcallMode = rollcallMode.ROLLCALL

    private lateinit var searchBox: TextView

    private lateinit var recycler: RecyclerView
    private var adapter: RollCall_Adapter? = null
    private lateinit var title: TextView
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.rollcall_layout, container, false)

        searchBox = view.findViewById(R.id.rc_Search)
        title = view.findViewById(R.id.rc_title)
        val cancel = view.findViewById<Button>(R.id.rc_cancel)
        recycler = view.findViewById(R.id.rc_RecyclerView)

        // Arguments must come from newInstance; a missing bundle or a value that is not a
        // rollcallMode throws here.
        mod = arguments!!.get("mod") as rollcallMode

        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recycler.layoutManager = linearLayoutManager
        // Only SELECTSTUDENTS fills the list at once and hides cancel; in any other mode the list
        // has no adapter until the search text changes.
        when (mod) {
            rollcallMode.SELECTSTUDENTS -> {
                recycler.adapter = RollCall_Adapter(studentsList, false, mod, linearLayoutManager)
                cancel.visibility = View.GONE
            }
            else -> {
            }
        }

        // Cleared each time the view is created, so entries left by an earlier dialog are dropped.
        hmResultList.clear()
        exResultList.clear()

        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Rebuilt from the full studentsList on every edit, so deleting characters widens
                // the match again; empty text matches every student.
                val newStudentsList = ArrayList<Students>()
                for (student in studentsList) {
                    // match the typed text literally so characters like "(" do not break the pattern
                    if (student.lastName.contains(Regex(Regex.escape(searchBox.text.toString())))) {
                        newStudentsList.add(student)
                    }
                }
                // A fresh adapter replaces the old one on each edit, reusing the same mode and
                // layout manager.
                recycler.adapter = RollCall_Adapter(newStudentsList, false, mod, linearLayoutManager)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })



        cancel.setOnClickListener { dismiss() }




        return view
    }


    companion object {

        fun newInstance(mod: rollcallMode): RollCall_Dialoge_Fragment {

            val fragment = RollCall_Dialoge_Fragment()

            val b = Bundle()
            // Stored as a Serializable argument, so the mode survives fragment recreation.
            b.putSerializable("mod", mod)

            fragment.arguments = b

            return fragment
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The host activity must implement DialogInterface.OnDismissListener whenever result is
        // true, or the cast throws.
        if (result)
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)// let the host activity know the dialog closed with a result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed recognition leaves the search text unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // first speech recognition candidate becomes the search text
            val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

            // Assigning the text fires afterTextChanged, so the list is filtered by the spoken
            // words.
            searchBox.text = matches[0]
        }

    }
}
