/*
 * Shows a chat's or channel's messages in a RecyclerView. Each row is bound as an online HM card
 * or as an ordinary message, and gets a popup menu for copying or deleting it. Deleting sends a
 * GET request through Volley; on success it removes the entry from the global
 * selectedChat.messages and redraws the list. Layout, seen marker and click behaviour depend on
 * the shared selectedChat and selectedProfile state and on the isteacher flag given at
 * construction.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.BASE_CHANNEL_PIC_URL
import ir.cyleto.SAMmanager.models.BASE_PUBLIC_URL
import ir.cyleto.SAMmanager.models.ChannelIMGClickListener
import ir.cyleto.SAMmanager.models.MESSAGING_FILES_LOCATION
import ir.cyleto.SAMmanager.models.Message
import ir.cyleto.SAMmanager.models.connErr
import ir.cyleto.SAMmanager.models.selectedChat
import ir.cyleto.SAMmanager.models.selectedProfile

import java.io.File

class MessagingAdapter(
    private val messages: ArrayList<Message>,
    val isteacher: Boolean,
    var listener: ChannelIMGClickListener

) :
    RecyclerView.Adapter<MessagingAdapter.MessagingHolder>() {
    /**
     * Overwritten on every bind, so it only reflects the row bound most recently, not any
     * particular row.
     */
    var isHM = false

    override fun onBindViewHolder(holder: MessagingHolder, position: Int) {
        val message = messages[position]
        // A fileType of exactly "hm" selects the online HM layout; any other value, including
        // "image" and "doc", goes through bindMessage.
        isHM = message.fileType == "hm"
        if (isHM) {
            holder.bindOnlineHM(message, isteacher, listener)
        } else {
            holder.bindMessage(message, isteacher, listener)
        }
        // Re-attached on every bind; setOnClickListener replaces the previous listener, so a
        // recycled view never keeps the menu of the message it showed before.
        holder.itemView.findViewById<TextView>(R.id.mi_optionMenu)
            .setOnClickListener {
                val popup =
                    PopupMenu(holder.itemView.context, holder.itemView.findViewById<TextView>(R.id.mi_optionMenu))
                popup.inflate(R.menu.messaging_option_menu)
                // Both items are forced visible here whatever the menu resource declares.
                popup.menu.findItem(R.id.mom_deleteMessage).isVisible = true
                popup.menu.findItem(R.id.mom_copyMessage).isVisible = true
                popup.setOnMenuItemClickListener { item: MenuItem? ->
                    when (item!!.itemId) {

                        R.id.mom_deleteMessage -> {
                            // IDs of zero or below are not sent to the server; the menu still
                            // reports the click as handled.
                            if (message.ID > 0) {
                                deleteMessages(holder.itemView.context, message.ID)
                            }

                            true
                        }
                        R.id.mom_copyMessage -> {
                            val clipboard =
                                ContextCompat.getSystemService(
                                    holder.itemView.context,
                                    ClipboardManager::class.java
                                )
                            // The !! throws if the context yields no ClipboardManager.
                            clipboard!!.setPrimaryClip(
                                ClipData.newPlainText(
                                    "samMessage",
                                    message.message
                                )
                            )
                            Toast.makeText(
                                holder.itemView.context,
                                holder.itemView.context.getString(R.string.copiedText),
                                Toast.LENGTH_LONG
                            ).show()
                            true
                        }

                        else -> {
                            // Unknown items are also consumed, so no other handler sees them.
                            true
                        }
                    }
                }
                popup.show()
            }

    }

    /**
     * Builds the request from the chat type, the message ID and the profile ID; for a channel,
     * message 42 and profile 7 the URL ends in "deletemessage.php?c=1&i=42&u=7", with c=0 for a
     * private chat. A new queue is created per call and stopped in both callbacks.
     */
    internal fun deleteMessages(context: Context, messageID: Int) {
        val requestQueue = Volley.newRequestQueue(context)
        // Together with setShouldCache(false) below, this keeps a delete from being answered out
        // of Volley's cache.
        requestQueue.cache.clear()
        val method = Request.Method.GET
        val url: String
        url = if (selectedChat.isChannel) {
            BASE_PUBLIC_URL + "deletemessage.php?c=1" + "&i=" + messageID+"&u="+ selectedProfile.ID
        } else {
            BASE_PUBLIC_URL + "deletemessage.php?c=0" + "&i=" + messageID+"&u="+ selectedProfile.ID
        }
        // The response body is ignored; any success status counts as deleted.
        val stringRequest = StringRequest(
            method,
            url,
            { _ ->
                selectedChat.messages.remove(
                    selectedChat.messages.findLast { it:Message-> it.ID == messageID })
                // The list is redrawn from this adapter's messages, so the row disappears only
                // when that list holds the entry just removed from selectedChat.messages.
                notifyDataSetChanged()
                requestQueue.stop()
                Toast.makeText(
                    context,
                    context.getString(R.string.messageDeleted),
                    Toast.LENGTH_LONG
                ).show()
            },
            { _ ->
                requestQueue.stop()
                Toast.makeText(
                    context, context.getString(R.string.connectionError), Toast.LENGTH_LONG
                )
                    .show()
                // Runs after the toast, so the user sees the error text before whatever connErr
                // does.
                connErr(context)
            }
        )
        stringRequest.setShouldCache(false)
        requestQueue.add(stringRequest)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagingHolder {
        // Every row uses the same layout; the two bind methods show or hide its parts instead of
        // using view types.
        return MessagingHolder(parent.inflate(R.layout.messaging_item_layout, false))
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Its own onClick only logs, and only until the first bind, because both bind methods replace
     * the root view's click listener.
     */
    class MessagingHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        companion object {
            private const val Grad = "GRAD"
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        fun bindMessage(
            message: Message,
            isTeacher: Boolean,
            listener: ChannelIMGClickListener
        ) {

            // Views are recycled, so the HM-only parts that bindOnlineHM turns on must be hidden
            // again here.
            view.findViewById<Button>(R.id.mi_visitOnlineHM).visibility = GONE
            view.findViewById<LinearLayout>(R.id.mi_onlineHMLay).visibility = GONE
            // Three cases: "image" loads the picture from the channel picture URL, "doc" shows the
            // file row, anything else hides both image and file parts.
            if (message.fileType == "image") {
                view.findViewById<ImageView>(R.id.mi_image).visibility = VISIBLE
                view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility = GONE
                Glide.with(view).load(BASE_CHANNEL_PIC_URL + message.file)
                    .into(view.findViewById(R.id.mi_image))
            } else if (message.fileType == "doc") {
                view.findViewById<ImageView>(R.id.mi_image).visibility = GONE
                view.findViewById<TextView>(R.id.mi_fileName).text = message.file
                view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility = VISIBLE
                // The local copy is looked up by name under MESSAGING_FILES_LOCATION; when it
                // exists the status icon is a play icon for 3gpp or mp4 and a file icon otherwise,
                // and when it is missing a download icon is shown.
                val f = File(MESSAGING_FILES_LOCATION + "/" + message.file)

                if (f.exists()) {
                    view.findViewById<RelativeLayout>(R.id.mi_fileDownloadingLay).visibility =
                        GONE
                    view.findViewById<ImageView>(R.id.mi_fileStatuse).visibility = VISIBLE
                    if (f.extension == "3gpp" || f.extension == "mp4") {
                        view.findViewById<ImageView>(R.id.mi_fileStatuse)
                            .setImageResource(R.drawable.play)
                    } else {
                        view.findViewById<ImageView>(R.id.mi_fileStatuse)
                            .setImageResource(R.drawable.file)
                    }

                } else {
                    view.findViewById<ImageView>(R.id.mi_fileStatuse)
                        .setImageResource(R.drawable.download)
                }

            } else {
                view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility = GONE
                view.findViewById<ImageView>(R.id.mi_image).visibility = GONE
            }
            // Hours and minutes are not zero-padded, so 9 and 5 print as "9:5", separated from the
            // day/month/year part by two spaces.
            val date = message.sendDate.shDay.toString() + "/" +
                    message.sendDate.monthName() + "/" +
                    message.sendDate.shYear.toString() + "  " +
                    message.sendDate.hour.toString() + ":" +
                    message.sendDate.minute.toString()
            view.findViewById<TextView>(R.id.mi_date).text = date
            view.findViewById<TextView>(R.id.mi_message).text = message.message
            // Reset first so a recycled row never keeps a seen marker; channels never show it.
            view.findViewById<ImageView>(R.id.mi_seen).visibility = GONE
            if (!selectedChat.isChannel) {
                // The marker appears only on the user's own sent messages whose statuse is 1.
                if (message.statuse == 1 && message.isSent) {
                    view.findViewById<ImageView>(R.id.mi_seen).visibility = VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.mi_seen).visibility = GONE
                }
                if (message.isSent) {
                    // -2 is WRAP_CONTENT, so the bubble is only as wide as its text and is pushed
                    // to the end side for sent messages.
                    val params = LinearLayout.LayoutParams(-2,-2)
                    params.gravity= Gravity.END
                    view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams = params
                    view.findViewById<LinearLayout>(R.id.mi_textContainer).background =
                        ContextCompat.getDrawable(view.context, R.drawable.send_bg)

                    view.findViewById<LinearLayout>(R.id.mi_item).gravity =
                        Gravity.RIGHT
                } else {
                    // Received messages get the same wrap size but start gravity and the receive
                    // background.
                    val params = LinearLayout.LayoutParams(-2,-2)
                    params.gravity= Gravity.START
                    view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams = params

                    view.findViewById<LinearLayout>(R.id.mi_textContainer).background =
                        ContextCompat.getDrawable(view.context, R.drawable.recieve_bg)

                    view.findViewById<LinearLayout>(R.id.mi_item).gravity =
                        Gravity.LEFT
                }
            } else {
                // In a channel every message is full width (-1 is MATCH_PARENT), centred, with
                // margins of 10 and 5 pixels, and always uses the sent background.
                val params = LinearLayout.LayoutParams(-1,-2)
                params.gravity= Gravity.CENTER
                params.setMargins(10,5,10,5)

                view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams = params

                view.findViewById<LinearLayout>(R.id.mi_textContainer).background =
                    ContextCompat.getDrawable(view.context, R.drawable.send_bg)
            }

            // Any tap on the row reports the image view's ID, whichever part was touched, so the
            // listener cannot tell image taps from text taps.
            view.setOnClickListener {
                listener.onItemClick(
                    message,
                    view.findViewById<ImageView>(R.id.mi_image).id
                )
            }
            // Teachers see the deleted marker but lose the option menu and seen icon; for other
            // users mi_isDeleted is not changed here.
            if (isTeacher) {
                if (message.isDeleted) {
                    view.findViewById<TextView>(R.id.mi_isDeleted).visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(R.id.mi_isDeleted).visibility = View.GONE
                }
                view.findViewById<TextView>(R.id.mi_optionMenu).visibility = GONE
                view.findViewById<ImageView>(R.id.mi_seen).visibility = GONE
            }
        }

        /**
         * Always uses a full-width, centred card with the HM background, and hides the file row
         * and seen icon regardless of message content.
         */
        fun bindOnlineHM(
            message: Message,
            isTeacher: Boolean,
            listener: ChannelIMGClickListener
        ) {
            view.findViewById<Button>(R.id.mi_visitOnlineHM).visibility = VISIBLE
            view.findViewById<LinearLayout>(R.id.mi_onlineHMLay).visibility = VISIBLE
            view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility = GONE
            view.findViewById<ImageView>(R.id.mi_seen).visibility = GONE
            val params = LinearLayout.LayoutParams(-1,-2)
            params.gravity= Gravity.CENTER
            params.setMargins(10,5,10,5)

            view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams = params

            view.findViewById<LinearLayout>(R.id.mi_textContainer).background =
                ContextCompat.getDrawable(view.context, R.drawable.online_hm_bg)

            // An empty file name hides the image; any other value is loaded from the channel
            // picture URL.
            if (message.file.isNotEmpty()) {
                Glide.with(view).load(BASE_CHANNEL_PIC_URL + message.file)
                    .into(view.findViewById(R.id.mi_image))
                view.findViewById<ImageView>(R.id.mi_image).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.mi_image).visibility = View.GONE
            }
            val date = message.sendDate.shDay.toString() + "/" +
                    message.sendDate.monthName() + "/" +
                    message.sendDate.shYear.toString() + "  " +
                    message.sendDate.hour.toString() + ":" +
                    message.sendDate.minute.toString()
            view.findViewById<TextView>(R.id.mi_date).text = date
            view.findViewById<TextView>(R.id.mi_message).text = message.message

            // The button passes its own ID while a tap elsewhere on the row passes the image's ID,
            // which is how the listener tells the two actions apart.
            view.findViewById<Button>(R.id.mi_visitOnlineHM).setOnClickListener {
                listener.onItemClick(
                    message,
                    it.id
                )
            }
            view.setOnClickListener {
                listener.onItemClick(
                    message,
                    view.findViewById<ImageView>(R.id.mi_image).id
                )
            }
            // Same teacher handling as bindMessage: deleted marker by isDeleted, option menu and
            // seen icon hidden.
            if (isTeacher) {
                if (message.isDeleted) {
                    view.findViewById<TextView>(R.id.mi_isDeleted).visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(R.id.mi_isDeleted).visibility = View.GONE
                }
                view.findViewById<TextView>(R.id.mi_optionMenu).visibility = GONE
                view.findViewById<ImageView>(R.id.mi_seen).visibility = GONE
            }
        }
    }
}
