package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.SAMmanager.Messaging_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.BASE_USER_PIC_URL
import ir.cyleto.SAMmanager.models.Chat
import ir.cyleto.SAMmanager.models.selectedChat

/**
 * Holds the list by reference, so a chat or channel added to it shows once the adapter is notified.
 */
class Chats_Adapter(private val chats: ArrayList<Chat>, private val isTeacher: Boolean) : RecyclerView.Adapter<Chats_Adapter.chatsHolder>() {
    override fun onBindViewHolder(holder: chatsHolder, position: Int) {
        holder.bindItems(chats[position], isTeacher)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): chatsHolder {
        val inflatedView = parent.inflate(R.layout.chats_item_layout, false)
        return chatsHolder(inflatedView)
    }
    override fun getItemCount(): Int {
        return chats.size
    }
    class chatsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        init {
            v.setOnClickListener(this)
        }

        fun bindItems(chat: Chat, isTeacher: Boolean) {
            // For a channel the first name holds the channel label and the last name its name.
            view.findViewById<TextView>(R.id.chi_title).text = chat.personFirstName + " " + chat.personLastName
            Glide.with(view)
                .load(BASE_USER_PIC_URL + chat.username + ".jpg")
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(view.findViewById<CircleImageView>(R.id.chi_image))
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Messaging_Activity reads the chat from selectedChat and the flag from "isteacher".
                    selectedChat = chat
                    val intent = Intent(view.context, Messaging_Activity::class.java)
                    intent.putExtra("isteacher", isTeacher)
                    view.context.startActivity(intent)
                }
            })
        }
    }
}
