/*
 * Shows teacherChatsList in a vertical list. onCreateView inflates the layout and sets up the
 * layout manager, and onResume attaches a new Chats_Adapter each time the fragment resumes, so the
 * list is built again from the current shared list.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.Adapter.Chats_Adapter
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.teacherChatsList

class TeacherChatsFragment : Fragment() {

    /**
     * This is assigned in onCreateView, which runs before onResume uses it.
     */
    private lateinit var recycler: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.public_tabs_layout, container, false)

        recycler = v.findViewById(R.id.pt_recycler)
        recycler.layoutManager = LinearLayoutManager(context)

        return v
    }

    override fun onResume() {
        super.onResume()
        recycler.adapter = Chats_Adapter(teacherChatsList, true)
    }
}
