/*
 * Shows a dialog where the user names a channel, chooses the classes whose students join it, and
 * posts it to the server. Arguments from newInstance choose teacher mode and preselected classroom
 * IDs, and onCreateView wires the buttons that edit selectedClasses and redraw the members text.
 * Create builds a JSON body and hands it to sendChannel, which posts it with Volley. On success
 * the channel takes the server id, joins the shared chatsList and becomes selectedChat. The dialog
 * then dismisses, and because result is true, the host activity is notified.
 */
package ir.cyleto.SAMmanager.Dialogs

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.Chat
import ir.cyleto.SAMmanager.models.ClassRoom
import ir.cyleto.SAMmanager.models.BASE_PUBLIC_URL
import ir.cyleto.SAMmanager.models.chatsList
import ir.cyleto.SAMmanager.models.scheduleList
import ir.cyleto.SAMmanager.models.selectedChat
import ir.cyleto.SAMmanager.models.selectedProfile

import org.json.JSONException
import org.json.JSONObject

class CreateChannelDialogFragment : DialogFragment() {
    /**
     * Set true only inside the success callback; onDismiss reads it to decide whether to notify
     * the host activity.
     */
    var result: Boolean = false
    var classesNames: ArrayList<String> = ArrayList()
    /**
     * Distinct classrooms rebuilt from scheduleList on each add tap; its indexes line up with
     * classesNames and the list rows.
     */
    var allClasses: ArrayList<ClassRoom> = ArrayList()
    /**
     * Order matters: the remove button always drops the last entry.
     */
    var selectedClasses: ArrayList<ClassRoom> = ArrayList()
    var isTeacher: Boolean = false
    var channel = Chat()
    lateinit var progress: ProgressBar

    companion object {
        /**
         * members holds classroom IDs; each must match a classroom in scheduleList, or the !!
         * lookups in onCreateView throw.
         */
        fun newInstance(members: IntArray, isteacher: Boolean): CreateChannelDialogFragment {
            val fragment = CreateChannelDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean("isteacher", isteacher)
            bundle.putIntArray("members", members)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The host activity must implement DialogInterface.OnDismissListener, otherwise this cast
        // throws ClassCastException when result is true.
        if (result) (activity as DialogInterface.OnDismissListener).onDismiss(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.create_channel_dialog_layout, container, false)
        val addMenber = view.findViewById<ImageView>(R.id.ccd_addMember)
        val removMember = view.findViewById<ImageView>(R.id.ccd_removeMember)
        val classesList = view.findViewById<ListView>(R.id.ccd_Classes)
        val cancelButton = view.findViewById<Button>(R.id.ccd_Cancel)
        val createButton = view.findViewById<Button>(R.id.ccd_create)
        val members = view.findViewById<TextView>(R.id.ccd_members)
        val chName = view.findViewById<TextView>(R.id.ccd_chName)
        val membersLayout = view.findViewById<LinearLayout>(R.id.ccd_listLayout)
        progress = view.findViewById(R.id.ccd_progressBar)

        val bundle = arguments
        if (bundle != null) {
            chName.text = selectedChat.personLastName
            // channel now refers to the same object as selectedChat, so the fields set on create
            // change that chat directly.
            channel = selectedChat

            isTeacher = bundle.getBoolean("isteacher")

            // Teacher mode hides naming, member editing and create, leaving the members text and
            // cancel.
            if (isTeacher) {
                chName.visibility = View.GONE
                addMenber.visibility = View.GONE
                removMember.visibility = View.GONE
                createButton.visibility = View.GONE
            }

            // Each ID resolves to the first schedule entry whose classroom has that ID.
            for (classID in bundle.getIntArray("members")) {
                selectedClasses.add(scheduleList.firstOrNull { it.classroom!!.ID == classID }!!.classroom!!)
            }
            if (selectedClasses.size > 0) {
                val sb = StringBuilder()
                for (classRoom in selectedClasses) {
                    sb.append("دانش آموزان کلاس  ${classRoom.className} \n")
                }
                members.text = sb.toString()
            }
        } else {
            // Without arguments selectedChat is reset, while channel keeps its own fresh Chat from
            // the field initializer.
            selectedChat = Chat()
        }

        addMenber.setOnClickListener {
            membersLayout.visibility = View.VISIBLE
            allClasses.clear()
            classesNames.clear()
            for (schedule in scheduleList) {
                // Deduplicates by ID: schedules with classrooms 3, 5, 3 give allClasses [3, 5].
                if (allClasses.filter { x -> x.ID == schedule.classroom!!.ID }.size == 0) allClasses.add(schedule.classroom!!)
            }
            for (classRoom in allClasses) {
                classesNames.add("دانش آموزان کلاس  ${classRoom.className}")
            }
            classesList.adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, classesNames)
        }

        removMember.setOnClickListener {
            if (selectedClasses.size > 0) {
                selectedClasses.removeAt(selectedClasses.size - 1)
                val sb = StringBuilder()
                for (classRoom in selectedClasses) {
                    sb.append("دانش آموزان کلاس  ${classRoom.className} \n")
                }
                members.text = sb.toString()
            }
        }

        // The tapped position indexes allClasses; a class already selected is not added twice, and
        // the picker closes either way.
        classesList.setOnItemClickListener { parent, view, position, id ->
            if (selectedClasses.filter { x -> x.ID == allClasses[position].ID }.size == 0) selectedClasses.add(allClasses[position])

            val sb = StringBuilder()
            for (classRoom in selectedClasses) {
                sb.append("دانش آموزان کلاس  ${classRoom.className} \n")
            }
            members.text = sb.toString()
            membersLayout.visibility = View.GONE
        }

        cancelButton.setOnClickListener {
            dismiss()
        }
        createButton.setOnClickListener {
            channel.personFirstName = getString(R.string.channel)
            channel.personLastName = chName.text.toString()
            channel.isChannel = true

            val dbJObject = JSONObject()
            // The id comes from selectedChat, so an edited channel sends its existing id.
            dbJObject.put("id", selectedChat.id)
            dbJObject.put("chName", chName.text.toString())
            dbJObject.put("author", selectedProfile.school.ID)

            // Selected class ids, each followed by "-"
            val sb = StringBuilder()

            for (classRoom in selectedClasses) {
                sb.append(classRoom.ID.toString() + "-")
            }
            // Classes 3 and 7 give "3-7-"; an empty selection sends an empty string.
            dbJObject.put("clid", sb)

            sendChannel(dbJObject)
        }


        return view
    }

    fun sendChannel(param: JSONObject) {
        val url = BASE_PUBLIC_URL + "post/channel.php"
        progress.visibility = View.VISIBLE
        // The response must carry an integer "id"; otherwise getInt throws JSONException and the
        // catch below runs.
        val req = JsonObjectRequest(url, param, Response.Listener { response: JSONObject ->
            try {
                // Set before parsing, so it stays true even if getInt fails and the dialog stays
                // open.
                result = true
                progress.visibility = View.GONE
                channel.id = response.getInt("id")
                // Skips adding when chatsList already holds this channel, e.g. when an existing
                // one is edited.
                if (!chatsList.contains(channel)) chatsList.add(channel)
                selectedChat = channel
                dismiss()
             Toast.makeText(context, getString(R.string.channelCreated, channel.personLastName), Toast.LENGTH_LONG).show()
            } catch (e: JSONException) {
                // If an error occurs, this prints the error to the log
                e.printStackTrace()
                // The progress bar is already hidden here, and result is true, so a later cancel
                // still notifies the activity.
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        },
                Response.ErrorListener { e ->
                    Toast.makeText(context, "خطا در اتصال به اینترنت" + e, Toast.LENGTH_LONG).show()
                    // On network failure the progress bar stays visible and
                    // ConnectionErrorActivity is opened.
                    context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                })
        // 5000 ms timeout with one retry; a backoff multiplier of 1 keeps the retry at 5000 ms.
        req.retryPolicy = DefaultRetryPolicy(5000, 1, 1f)
        // A new request queue is created on each send.
        Volley.newRequestQueue(context).add(req)
    }
}
