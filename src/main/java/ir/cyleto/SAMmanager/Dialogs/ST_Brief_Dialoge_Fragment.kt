/*
 * Shows a pop-up summary of the currently selected student: photo, name, absences, average, missed
 * homework, discipline points and last visit time. All of it is read from shared model globals
 * such as selectedStudent, selectedProfile and disciplineList, so selectedStudent must be set
 * before the dialog is shown. Three buttons start other screens: the education-state screen, the
 * profile editor, and the messaging screen after filling the shared selectedChat. A fourth button
 * only closes the dialog.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide

import ir.cyleto.SAMmanager.Messaging_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.edit_profile
import ir.cyleto.SAMmanager.edu_state_Activity
import ir.cyleto.SAMmanager.models.Chat
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.disciplineList
import ir.cyleto.SAMmanager.models.selectedChat
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedStudent

import saman.zamani.persiandate.PersianDate

class ST_Brief_Dialoge_Fragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME removes the default dialog frame, so DialogTheme and the inflated layout
        // supply the whole appearance.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.st_brief_dialog_layout, container, false)

        val img = view.findViewById<ImageView>(R.id.sbd_image)
        val sbdEDUBTN = view.findViewById<Button>(R.id.sbd_GoEDU)
        val sbdMessage = view.findViewById<LinearLayout>(R.id.sbd_sendMessage)
        val sbdCancel = view.findViewById<Button>(R.id.sbd_Cancel)
        val sbdViewProfile = view.findViewById<Button>(R.id.sbd_ViewProfile)
        val sbdTvName = view.findViewById<TextView>(R.id.sbd_StName)
        val sbdTvAbsents = view.findViewById<TextView>(R.id.sbd_absents)
        val sbdTvAvg = view.findViewById<TextView>(R.id.sbd_avg)
        val sbdTvHms = view.findViewById<TextView>(R.id.sbd_hm)
        val sbdTvDis = view.findViewById<TextView>(R.id.sbd_discipline)
        val sbdTvLastLog = view.findViewById<TextView>(R.id.sbd_lastLog)

        val picName = selectedStudent.studentID


        // The photo URL is the base URL, then the student ID, then ".jpg". For ID "123" it loads
        // BASE_USER_PIC_URL + "123.jpg". The user drawable shows until the image arrives.
        Glide.with(context!!)
            .load(BASE_USER_PIC_URL + "$picName.jpg")
            .centerCrop()

            .placeholder(R.drawable.user)
            .into(img)

        // An empty builder means the student has neither positive nor negative points, and a dash
        // is shown instead.
        if (getDisciplineState().isNotEmpty())
            sbdTvDis.text = getDisciplineState().toString()
        else
            sbdTvDis.text = "-"

        sbdTvName.text = selectedStudent.firstName + " " + selectedStudent.lastName
        sbdTvAbsents.text = "غیبت ها : " + selectedStudent.absents.toString()
        // An average of zero or below counts as no grade, so only the label is shown. For schools
        // flagged as descriptive, the number is turned into text by scoreToDescriptive; otherwise
        // it is printed as is.
        if (selectedStudent.avg > 0)
            if (selectedProfile.school.sc_IsDescriptive) {
                sbdTvAvg.text =
                    getString(R.string.avg) + " " + ir.cyleto.SAMmanager.models.scoreToDescriptive(selectedStudent.avg)
            }
            else {
                sbdTvAvg.text =
                    getString(R.string.avg) + " " + selectedStudent.avg.toString()
            }

        else
            sbdTvAvg.text = "میانگین نمرات : "

        sbdTvHms.text = "عدم انجام تکلیف : " + selectedStudent.hms.toString()
        // The profile button is only offered when the profile level is 0.
        if (selectedProfile.level != 0) {
            sbdViewProfile.visibility = View.GONE
        }

        // A lastLog equal to PersianDate(0) marks a student who has never logged in, and the
        // haventApp string is shown. Otherwise the year is cut to its last two digits with % 100,
        // so 1402 prints as 2. Hour and minute are printed as plain integers.
        if (selectedStudent.lastLog.compareTo(PersianDate(0)) != 0)
            sbdTvLastLog.text =
                "آخرین بازدید در " + selectedStudent.lastLog.dayName() + " " + selectedStudent.lastLog.shDay + " " + selectedStudent.lastLog.monthName() + " " + selectedStudent.lastLog.shYear % 100 + " ساعت " + selectedStudent.lastLog.hour + ":" + selectedStudent.lastLog.minute + " "
        else
            sbdTvLastLog.text = getString(R.string.haventApp)
        // The education and profile buttons close the dialog after starting their activity.
        sbdEDUBTN.setOnClickListener {
            val intent = Intent(view.context, edu_state_Activity::class.java)
            view.context.startActivity(intent)
            dismiss()
        }

        sbdViewProfile.setOnClickListener {
            val intent2 = Intent(view.context, edit_profile::class.java)
            view.context.startActivity(intent2)
            dismiss()
        }
        // Replaces the shared selectedChat with a new Chat built from this student's device, names
        // and ID, then starts Messaging_Activity. Unlike the other launch buttons, this one leaves
        // the dialog open.
        sbdMessage.setOnClickListener {
            selectedChat = Chat()
            selectedChat.device = selectedStudent.device
            selectedChat.personFirstName = selectedStudent.firstName
            selectedChat.personLastName = selectedStudent.lastName
            selectedChat.pakage = "ir.cyleto.samstudent"
            selectedChat.username = selectedStudent.studentID
            val intentMSG = Intent(context, Messaging_Activity::class.java)
            startActivity(intentMSG)

        }

        sbdCancel.setOnClickListener {
            dismiss()
        }
        return view
    }

    /**
     * Sums the point values of every disciplineList entry whose student ID matches the selected
     * student. Entries with isdiscipline go to n, and the rest go to p. Only sums above zero are
     * appended. For example, p=3 and n=2 gives the P_point label with 3, then three spaces and the
     * N_point label with 2. The fragment needs an attached context because of context!!.
     */
    fun getDisciplineState(): StringBuilder {
        val state = StringBuilder()
        var p = 0
        var n = 0
        for (item in disciplineList)
            if (item.student.studentID == selectedStudent.studentID) {
                if (item.isdiscipline)
                    n += item.point
                else
                    p += item.point
            }
        if (p > 0)
            state.append(context!!.getString(R.string.P_point) + " " + p + " ")

        if (n > 0)
            state.append(
                "   " + context!!.getString(R.string.N_point) + " " + n
            )
        return state
    }
}
