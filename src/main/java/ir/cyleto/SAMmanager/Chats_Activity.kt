/*
 * Shows the shared chatsList in a RecyclerView and lets the user create a channel through a
 * dialog. When onDismiss is invoked, the activity redraws the list and opens Messaging_Activity.
 * Both back paths clear the task's activities and start Home. Each resume redraws the list and
 * reattaches the bottom navigation handler.
 */
package ir.cyleto.SAMmanager

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import ir.cyleto.SAMmanager.Adapter.Chats_Adapter
import ir.cyleto.SAMmanager.Dialogs.CreateChannelDialogFragment
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.chatsList
import kotlinx.android.synthetic.main.chats_layout.*

class Chats_Activity : AppCompatActivity(), DialogInterface.OnDismissListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chats_layout)

        ch_Recycler.layoutManager = LinearLayoutManager(this)
        ch_Recycler.adapter = Chats_Adapter(chatsList,false)

        ch_goBack.setOnClickListener {
            // Finishes this activity and those below it in the task that share its affinity, so
            // that Back from the new Home does not return to them.
            finishAffinity()
            val homeIntent = Intent(this, Home::class.java)
            startActivity(homeIntent)
        }
        ch_fab.setOnClickListener {
            val createChannelDialogFragment = CreateChannelDialogFragment()
            createChannelDialogFragment.show(supportFragmentManager,"dialog")
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        ch_Recycler.adapter!!.notifyDataSetChanged()
        val messageIntent = Intent(this, Messaging_Activity::class.java)
        startActivity(messageIntent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
        val homeIntent = Intent(this, Home::class.java)
        startActivity(homeIntent)
    }

    override fun onResume() {
        super.onResume()
        // Shows changes made in a chat, such as a renamed channel.
        ch_Recycler.adapter!!.notifyDataSetChanged()
        // The item is selected before the listener is attached, so this assignment does not
        // trigger buttomNavigationBehavoir.
        ch_bottomNavigationView.selectedItemId = R.id.bnm_Message
        ch_bottomNavigationView.setOnNavigationItemSelectedListener {
            buttomNavigationBehavoir(this, it.itemId)
            true
        }
    }
}
