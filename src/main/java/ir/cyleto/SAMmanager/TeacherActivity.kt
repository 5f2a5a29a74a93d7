/*
 * Shows the selected teacher's page: the name, the teacher's last login, and two tabs for messages
 * and a weekly schedule. onCreate fills the name and calls getMessages. getMessages fetches the
 * teacher's messages over Volley, rebuilds the shared teacherChatsList from senders, receivers and
 * channels, and formats the last login. Only then does it call start to build the pager, so the
 * tabs are created after the list has been refilled. onResume wires the bottom navigation, which
 * reacts only to the home item.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView

import ir.cyleto.SAMmanager.Fragments.Class_Weekly_fragment
import ir.cyleto.SAMmanager.Fragments.TeacherChatsFragment
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.Chat
import ir.cyleto.SAMmanager.models.connErr
import ir.cyleto.SAMmanager.models.selectedTeacher
import ir.cyleto.SAMmanager.models.teacherChatsList

import kotlinx.android.synthetic.main.teacher_layout.*

import java.text.SimpleDateFormat
import java.util.ArrayList

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class TeacherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.teacher_layout)

        th_name.text="${selectedTeacher.firstName} ${selectedTeacher.lastName}"
        getMessages()

        th_goback.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Resets the bar to bnm_Noitem on each resume; only bnm_home acts, starting Home and calling
     * finishAffinity to close this activity and those below it in the task, while any other item
     * is ignored but still reported as handled.
     */
    override fun onResume() {
        super.onResume()
        th_bottomNavigation.selectedItemId=R.id.bnm_Noitem
        th_bottomNavigation.setOnNavigationItemSelectedListener(
                object : BottomNavigationView.OnNavigationItemSelectedListener{
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {
                        when(item.itemId) {
                            R.id.bnm_home-> {
                                startActivity(Intent(this@TeacherActivity,Home::class.java))
                                finishAffinity()
                            }
                        }
                        return true

                    }


                }
        )
    }

    private fun getMessages() {
        th_progress.visibility=View.VISIBLE
        // A new request queue is created on each call; the GET goes to BASE_URL + teachermessages/
        // + the teacher ID, so ID 7 gives teachermessages/7.
        val queue=Volley.newRequestQueue(this@TeacherActivity)
        val url=BASE_URL+"teachermessages/${selectedTeacher.ID}"
        val stringRequest=StringRequest(Request.Method.GET,url,Response.Listener<String>{ response->
            val jsonObject=JSONObject(response)
            // The list is shared, so it is cleared before refilling; senders are then added as
            // they arrive, with no duplicate check among themselves.
            teacherChatsList.clear()
            val senders=jsonObject.getJSONArray("senders")
            if(senders.length()>0){
                for(j in 0 until senders.length()){
                    teacherChatsList.add(Chat(senders.getJSONObject(j)))
                }
            }
            // Each receiver is compared by username against every entry added so far, senders
            // included: if username u1 appears in both senders and receivers, only the sender
            // entry remains.
            val receivers=jsonObject.getJSONArray("receivers")
            if(receivers.length()>0){
                for(j in 0 until receivers.length()){
                    val r = receivers.getJSONObject(j)
                    // only add receivers not already in the list
                    if (teacherChatsList.filter { i -> i.username == r.getString("username") }.isEmpty())
                        teacherChatsList.add(Chat(r))
                }
            }
            // Channels are built field by field instead of from their JSON, flagged isChannel and
            // appended without any username check, so a channel is never merged with a person's
            // entry.
            val channels=jsonObject.getJSONArray("channels")
            if(channels.length()>0){
                for(j in 0 until channels.length()){
                    val ch=channels.getJSONObject(j)
                    val chat=Chat()
                    chat.id=ch.getInt("id")
                    chat.personFirstName=getString(R.string.channel)
                    chat.personLastName=ch.getString("chName")
                    chat.pakage=ch.getString("pakage")
                    chat.isChannel=true

                    teacherChatsList.add(chat)
                }
            }

            val lastTime=jsonObject.getString("lastLogin")
            // An empty value or the text null, which JSONObject.getString returns for a JSON null,
            // leaves the last-login label at its layout visibility.
            if(lastTime.length>0 && lastTime!="null"){
                th_lastLogin.visibility=View.VISIBLE
                // The server time is parsed as yyyy-MM-dd HH:mm:ss in the device's default time
                // zone and converted by PersianDate; shYear%100 keeps the last two digits, so 1399
                // becomes 99.
                val dateformatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val loginDate=dateformatter.parse(lastTime)
                val pdate= PersianDate(loginDate)
                val time="آخرین بازدید در ${pdate.dayName()} ${pdate.shDay} ${pdate.monthName()} ${pdate.shYear%100} ساعت ${pdate.hour}:${pdate.minute} "
                th_lastLogin.text=time
            }
            start()
        },Response.ErrorListener {
            Toast.makeText(this,getString(R.string.connectionError), Toast.LENGTH_LONG).show()
            connErr(this)
        })
        // Caching is turned off so every visit fetches fresh messages rather than a stored
        // response.
        stringRequest.setShouldCache(false)
        queue.add(stringRequest)
    }

    /**
     * Called only from the success listener: it builds the pager, selects the last tab, which is
     * the schedule added second, then hides the progress indicator shown by getMessages.
     */
    private fun start()
    {
            th_viewpager.let {
                setupViewPager(it)
                th_tabs.setupWithViewPager(th_viewpager)
                th_tabs.getTabAt(th_tabs.tabCount - 1)!!.select()
            }
                    th_progress.visibility=View.GONE
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(TeacherChatsFragment(),getString(R.string.message))
        // The schedule fragment receives the teacher ID and true, while the chats fragment is
        // created with no arguments.
        adapter.addFragment(Class_Weekly_fragment.newInstance(selectedTeacher.ID,true),getString(R.string.schedule))

        viewPager.adapter = adapter
    }

    /**
     * Uses the same parallel-list adapter as the lesson screen: addFragment keeps fragments and
     * titles aligned, so a position returns a matching pair.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }
}
