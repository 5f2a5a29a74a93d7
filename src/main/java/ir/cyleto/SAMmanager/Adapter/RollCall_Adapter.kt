/*
 * Shows a list of Students in a RecyclerView, in one of several modes fixed when the adapter is
 * built. The adapter picks a row layout and calls the holder's binder for that mode. Each binder
 * fills the shared row views and wires listeners that write edits back into shared state: the
 * Students object itself, hmResultList, exResultList or selectedStudents. Rows are recycled, so
 * binders set the visibility of the views they use on every bind, and the description TextWatcher
 * is swapped through descWatcher.
 */
package ir.cyleto.SAMmanager.Adapter

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.SAMmanager.Dialogs.exResultList
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.FinalScore
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.hmResultList
import ir.cyleto.SAMmanager.models.rollcallMode
import ir.cyleto.SAMmanager.models.scoreToDescriptive
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedStudents

/**
 * students is read by position on every bind; isHorizontal picks the row layout; mode picks the
 * binder; lm is handed to the exam binder so the editor's Next action can scroll the list.
 */
class RollCall_Adapter(private val students: ArrayList<Students>, private val isHorizontal: Boolean,private val mode:rollcallMode,private val lm:LinearLayoutManager) : RecyclerView.Adapter<RollCall_Adapter.rollcallHolder>() {

    /**
     * In ABSENTLIST mode only students whose present is false are bound, with their switch hidden;
     * every other mode binds each row.
     */
    override fun onBindViewHolder(holder: rollcallHolder, position: Int) {
        val item = students.get(position)

        when (this.mode) {
            rollcallMode.ABSENTLIST->{
                if(!item.present){holder.bindRollCall(item,true)}
            }
            rollcallMode.ROLLCALL->{holder.bindRollCall(item,false)}
            rollcallMode.HOMEWORKVISIT->{holder.bindHomework(item)}
            rollcallMode.EXAM->{holder.bindExam(item,lm)}
            rollcallMode.SCORELIST->{holder.bindScoreList(item)}
            rollcallMode.SELECTSTUDENTS->{holder.bindSelect(item)}
        }
    }


    /**
     * Both layouts must contain every id the binders look up, because binders call findViewById on
     * them without null checks.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): rollcallHolder {

        var inf: View = parent.inflate(R.layout.rollcall_item_layout, false)
        if (isHorizontal)
            inf = parent.inflate(R.layout.rollcall_item_layout_h, false)


        return rollcallHolder(inf)

    }

    /**
     * The count is the whole list in every mode, ABSENTLIST included.
     */
    override fun getItemCount(): Int {
        return students.count()
    }


    /**
     * Holds one row view; clicks on the row itself only write a log line.
     */
    class rollcallHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        // The description watcher of the current bind; a rebind removes it before adding its own.
        private var descWatcher: TextWatcher? = null

        init {
            v.setOnClickListener(this)
        }

        companion object {
            private val Grad: String = "GRAD"

        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        /**
         * Name is shown as last name then first name. The photo URL is BASE_USER_PIC_URL +
         * studentID + ".jpg", so ID 42 loads the base URL followed by "42.jpg", with the user
         * drawable shown until Glide finishes.
         */
        fun bindRollCall(student: Students,absentList:Boolean) {

            val tv_name: TextView = view.findViewById(R.id.rci_name)
            tv_name.text = student.lastName + " " + student.firstName
            val sw_present: Switch = view.findViewById(R.id.rci_present_switch)
            sw_present.isChecked = student.present

             Glide.with(view)
                 .load(BASE_USER_PIC_URL+student.studentID + ".jpg")
                 .centerCrop().placeholder(R.drawable.user)
                 .into(view.findViewById<CircleImageView>(R.id.rci_image))
            if (absentList){
                sw_present.visibility=View.GONE
            }
            // A click listener rather than a checked-change listener: setting isChecked in code
            // does not call OnClickListener, so the rebind above never writes a value back into
            // the student.
            sw_present.setOnClickListener { student.present = sw_present.isChecked }

        }


        /**
         * Uses the switch as a done / not-done toggle for the homework entry in hmResultList, with
         * a description field that is shown only when the homework is not done.
         */
        fun bindHomework(student: Students) {

            // Take the last match because several entries may share the same studentID
            val resultIndex = hmResultList.indexOfLast { t -> t.studentID == student.studentID }
            // The old watcher captured the previous student's resultIndex. Removing it before the
            // text is set below keeps this student's description from being written into the other
            // student's entry.
            view.findViewById<TextView>(R.id.rci_desc).removeTextChangedListener(descWatcher)

            val tv_name: TextView = view.findViewById(R.id.rci_name)
            tv_name.text = student.lastName + " " + student.firstName
            val sw_present: Switch = view.findViewById(R.id.rci_present_switch)
            sw_present.textOn = "انجام داده"
            sw_present.textOff = "انجام نداده"

            Glide.with(view)
                .load(BASE_USER_PIC_URL+student.studentID + ".jpg")
                .centerCrop().placeholder(R.drawable.user)
                .into(view.findViewById<CircleImageView>(R.id.rci_image))

            // Absent students get the absent label instead of the switch; both branches set both
            // views because the row may come from an earlier bind.
            if(student.present==false){
                sw_present.visibility=View.GONE
                view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.VISIBLE
            }
            else{
                sw_present.visibility=View.VISIBLE
                view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.GONE
            }

            // hmResultList must hold an entry for every listed studentID. Otherwise resultIndex is
            // -1 and get throws.
            if (hmResultList.get(resultIndex).doHM){
                // Done homework needs no description, so the field is hidden; otherwise it stays
                // visible for a reason to be typed.
                sw_present.isChecked=true
                view.findViewById<TextView>(R.id.rci_desc).visibility=View.GONE
            }
            else{
                sw_present.isChecked=false
                view.findViewById<TextView>(R.id.rci_desc).visibility=View.VISIBLE
            }
            view.findViewById<TextView>(R.id.rci_desc).text=hmResultList.get(resultIndex).descripte


            // Stores the new state at the resultIndex captured for this bind and toggles the
            // description to match.
            view.findViewById< Switch>(R.id.rci_present_switch).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if (view.findViewById<Switch>(R.id.rci_present_switch).isChecked) {
                        view.findViewById<TextView>(R.id.rci_desc).visibility = View.GONE
                    } else {
                        view.findViewById<TextView>(R.id.rci_desc).visibility = View.VISIBLE
                    }

                    hmResultList.get(resultIndex).doHM=view.findViewById<Switch>(R.id.rci_present_switch).isChecked



                }
            })
            // Copies the description into the entry after every edit; any exception from the
            // lookup is ignored.
            descWatcher = object : TextWatcher{
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    try { hmResultList.get(resultIndex).descripte=view.findViewById<TextView>(R.id.rci_desc).text.toString()}
                    catch (e:Exception){}

                }
            }
            // Added only after the text is filled in above, so loading the stored description does
            // not itself trigger a write.
            view.findViewById<TextView>(R.id.rci_desc).addTextChangedListener(descWatcher)

        }


        /**
         * Shows an editable score and description for the student's entry in exResultList. The
         * switch and absent label are hidden first, then the absent label is shown again for
         * absent students.
         */
        fun bindExam(student: Students,lm:LinearLayoutManager){

            // Take the last match because several entries may share the same studentID
            val resultIndex = exResultList.indexOfLast { t -> t.studentID == student.studentID }
            // Removed before the description text is set below, for the same reason as in
            // bindHomework.
            view.findViewById<TextView>(R.id.rci_desc).removeTextChangedListener(descWatcher)

            val tv_name: TextView = view.findViewById(R.id.rci_name)
            tv_name.text = student.lastName + " " + student.firstName
            view.findViewById<Switch>(R.id.rci_present_switch).visibility=View.GONE
            view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.GONE
            view.findViewById< TextView>(R.id.rci_score).visibility=View.VISIBLE
            view.findViewById<TextView>(R.id.rci_desc).visibility=View.VISIBLE


            Glide.with(view)
                .load(BASE_USER_PIC_URL+student.studentID + ".jpg")
                .centerCrop().placeholder(R.drawable.user)
                .into(view.findViewById<CircleImageView>(R.id.rci_image))

            if(student.present==false) view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.VISIBLE

            // A score above -1 counts as recorded. 17.5 is shown as "17.5", or as its
            // scoreToDescriptive text when the school is descriptive. Otherwise the score shows
            // "-" and the description is cleared.
            if(exResultList.get(resultIndex).score>-1) {
                view.findViewById<TextView>(R.id.rci_score).text = exResultList.get(resultIndex).score.toString()
                if(selectedProfile.school.sc_IsDescriptive){view.findViewById<TextView>(R.id.rci_score).text= scoreToDescriptive(exResultList.get(resultIndex).score)}
                view.findViewById<TextView>(R.id.rci_desc).text=exResultList.get(resultIndex).descripte
            }
            else{
                view.findViewById<TextView>(R.id.rci_score).text = "-"
                view.findViewById<TextView>(R.id.rci_desc).text=""
            }

            // Writes the description into the entry after every edit, with no try around the
            // lookup.
            descWatcher = object : TextWatcher{
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun afterTextChanged(p0: Editable?) {
                    exResultList.get(resultIndex).descripte=view.findViewById<TextView>(R.id.rci_desc).text.toString()
                }
            }
            view.findViewById<TextView>(R.id.rci_desc).addTextChangedListener(descWatcher)

            // Parses the score field back into the entry whenever its focus changes.
            view.findViewById<TextView>(R.id.rci_score).setOnFocusChangeListener(object : View.OnFocusChangeListener{
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    // Runs on both gaining and losing focus. Text that does not parse as a number
                    // resets the score to the -1.0 sentinel: "" or "12a" gives -1.0, while "17.5"
                    // gives 17.5; the descriptive text a descriptive school shows keeps the score.
                    try { exResultList.get(resultIndex).score=view.findViewById<TextView>(R.id.rci_score).text.toString().toDouble()}
                    catch (t:Exception){if (view.findViewById<TextView>(R.id.rci_score).text.toString() != scoreToDescriptive(exResultList.get(resultIndex).score)) exResultList.get(resultIndex).score=-1.0}
                }
            })
            // On the keyboard's Next action the list scrolls to the following row and the action
            // is consumed. From layoutPosition 3 it scrolls to position 4. Other actions return
            // false and get default handling.
            view.findViewById<TextView>(R.id.rci_score).setOnEditorActionListener(object :TextView.OnEditorActionListener{
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    var res=false
                    if(actionId==EditorInfo.IME_ACTION_NEXT) {
                        res=true
                        lm.scrollToPosition(layoutPosition + 1)
                    }
                    return res
                }
            })

        }
        /**
         * Shows the student's final score, blank when it is -1 or lower, plus a details line built
         * from the average and every per-list final score.
         */
        fun bindScoreList(student: Students){
            val tv_name: TextView = view.findViewById(R.id.rci_name)
            tv_name.text = student.lastName + " " + student.firstName
            view.findViewById<TextView>(R.id.rci_desc).visibility=View.GONE
            view.findViewById<TextView>(R.id.rci_details).visibility=View.VISIBLE
            view.findViewById<Switch>(R.id.rci_present_switch).visibility=View.GONE
            view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.GONE
            view.findViewById< TextView>(R.id.rci_score).visibility=View.VISIBLE


            if (student.finalscore.score>-1){
                view.findViewById<TextView>(R.id.rci_score).text=student.finalscore.score.toString()
                if(selectedProfile.school.sc_IsDescriptive){view.findViewById<TextView>(R.id.rci_score).text= scoreToDescriptive(student.finalscore.score)}
            }
            else{view.findViewById<TextView>(R.id.rci_score).text=""}


            val strBuild=StringBuilder()
            // An average of 0 or less is left out. An average of 15.0 with one list named A scored
            // 18.0 gives the avg string, then " 15.0 | A : 18.0 | ".
            if (student.avg>0)strBuild.append(view.context.getString(R.string.avg) + " " + student.avg + " | ")
            if (student.allFinalscores.size>0){
                for (itm:FinalScore in student.allFinalscores){
                    strBuild.append(itm.listName + " : " + itm.score + " | ")
                }

            }
            view.findViewById<TextView>(R.id.rci_details).text=strBuild.toString()
            Glide.with(view)
                .load(BASE_USER_PIC_URL+student.studentID + ".jpg")
                .centerCrop().placeholder(R.drawable.user)
                .into(view.findViewById<CircleImageView>(R.id.rci_image))
        }
        /**
         * Lets present students be ticked into the shared selectedStudents list; absent students
         * get the absent label and no checkbox.
         */
        fun bindSelect(student: Students){
            val tv_name: TextView = view.findViewById(R.id.rci_name)
            tv_name.text = student.lastName + " " + student.firstName

            view.findViewById<Switch>(R.id.rci_present_switch).visibility=View.GONE
            view.findViewById<CheckBox>(R.id.rci_select).visibility=View.VISIBLE

            Glide.with(view)
                .load(BASE_USER_PIC_URL+student.studentID + ".jpg")
                .centerCrop().placeholder(R.drawable.user)
                .into(view.findViewById<CircleImageView>(R.id.rci_image))

            // Matched by studentID, not by object. The var is captured by the click listener, so
            // it tracks the state between clicks on this bind.
            var isSelected=selectedStudents.filter { itm -> itm.studentID==student.studentID }.size>0
            view.findViewById<CheckBox>(R.id.rci_select).isChecked=isSelected
            if(!student.present){
                view.findViewById<CheckBox>(R.id.rci_select).visibility=View.GONE
                view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.VISIBLE
            }
            else{
                view.findViewById<CheckBox>(R.id.rci_select).visibility=View.VISIBLE
                view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.GONE
            }

            view.findViewById<CheckBox>(R.id.rci_select).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {

                    // Unticking removes the last entry with the same studentID. Ticking adds this
                    // student object only when not already selected, so repeated clicks never add
                    // duplicates.
                    if (isSelected && !view.findViewById<CheckBox>(R.id.rci_select).isChecked){
                        val tmp=selectedStudents.findLast { s -> s.studentID == student.studentID }
                        if(tmp!=null)selectedStudents.remove(tmp)
                        isSelected=false
                    }
                    else if(!isSelected&& view.findViewById<CheckBox>(R.id.rci_select).isChecked){
                        selectedStudents.add(student)
                        isSelected=true
                    }
                }
            })



        }



    }
}
