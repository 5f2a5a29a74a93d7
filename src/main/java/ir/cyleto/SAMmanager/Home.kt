/*
 * Main screen for the selected profile: it downloads the school's data in one request, fills
 * shared in-memory lists, then builds a three-tab pager and header. onCreate sets the header text,
 * the support dial button and a one-time password-change prompt. onResume wires the bottom
 * navigation, then either fetches with getSchuedle or, once startted is true, calls start
 * directly. getSchuedle's success callback parses every section and then calls start, which sets
 * startted. Dismissing a dialog recreates the activity, so the new instance begins with startted
 * false and fetches again.
 */
package ir.cyleto.SAMmanager

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import co.ronash.pushe.Pushe

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.SAMmanager.Dialogs.ChangePassDialogFragment
import ir.cyleto.SAMmanager.Fragments.ClassesFragment
import ir.cyleto.SAMmanager.Fragments.Weekly_fragment
import ir.cyleto.SAMmanager.Fragments.tools_Tab_Fragment
import ir.cyleto.SAMmanager.models.*

import org.jetbrains.anko.defaultSharedPreferences
import org.json.JSONObject

class Home : AppCompatActivity(), DialogInterface.OnDismissListener {

    /**
     * Bound in onCreate; start dereferences it with !!, so start must not run before onCreate.
     */
    var viewPager: ViewPager? = null
    /**
     * Set by start; while false, onResume fetches before building, and once true it rebuilds from
     * lists already in memory.
     */
    var startted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_layout)

        Pushe.initialize(this, true)
        // Asks for three permissions at once with request code 0.
        ActivityCompat.requestPermissions(this, arrayOf(
                android.Manifest.permission.INTERNET, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ),0)

        // Ask for a password change only once
        val changePassAlert = defaultSharedPreferences.getString("cangepass", "")!!
        // Any non-empty stored value suppresses the prompt, so it appears only until "alerted" has
        // been saved once.
        if (changePassAlert.isEmpty()) {
            ChangePassDialogFragment.newInstance(selectedProfile.pass).show(supportFragmentManager, "dialog")
            // The flag is saved right after showing, not when the dialog closes, so leaving
            // mid-dialog still counts as alerted.
            val editor = defaultSharedPreferences.edit()
            editor.putString("cangepass", "alerted")
            editor.apply()
        }

        viewPager = findViewById<ViewPager>(R.id.viewpager)
        findViewById<TextView>(R.id.h_school).text = selectedProfile.school.sc_name + " - " + selectedProfile.official
        findViewById<TextView>(R.id.h_user).text = selectedProfile.FirstName + " " + selectedProfile.LastName
        findViewById<ImageView>(R.id.H_suport).setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", SUPPORT_PHONE, null))
            startActivity(intent)
        }

    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 100 is handled, and only the first result is checked before placing
        // the call.
        if (requestCode == 100)
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                startActivity(Intent(Intent.ACTION_CALL).setData(Uri.parse(SUPPORT_PHONE)))
            }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        recreate()
    }

    override fun onResume() {
        super.onResume()
        // Marks Home as selected on every resume, then sends taps to buttomNavigationBehavoir;
        // returning true lets the bar show the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.H_bottomNavigation).selectedItemId = R.id.bnm_home
        findViewById<BottomNavigationView>(R.id.H_bottomNavigation).setOnNavigationItemSelectedListener {
            buttomNavigationBehavoir(this@Home, it.itemId)
            return@setOnNavigationItemSelectedListener true
        }
        if (startted)
            start()
        else getSchuedle()
    }

    fun start() {
        // The URL is the base plus the profile ID and ".jpg", e.g. ID 42 gives "42.jpg"; the user
        // drawable shows while loading.
        Glide.with(this).load(BASE_USER_PIC_URL + selectedProfile.ID + ".jpg").centerCrop()
                .placeholder(R.drawable.user).into(findViewById<CircleImageView>(R.id.H_ProfileImage))
        // A new adapter with fresh fragments is made on every call, so each resume replaces the
        // previous pages.
        setupViewPager(viewPager!!)
        tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout!!.setupWithViewPager(viewPager)
        // Selects the last tab: with the three pages from setupViewPager, tabCount is 3 and index
        // 2 is the schedule page.
        tabLayout!!.getTabAt(tabLayout?.tabCount!! - 1)!!.select()
        startted = true
        findViewById<TextView>(R.id.h_newMessage).text = newMessageCount.toString()
        if (newMessageCount > 0)
            findViewById<TextView>(R.id.h_newMessage).visibility = View.VISIBLE
        else findViewById<TextView>(R.id.h_newMessage).visibility = View.GONE
        findViewById<ProgressBar>(R.id.h_progress).visibility = View.GONE
    }

    fun getSchuedle() {
        findViewById<ProgressBar>(R.id.h_progress).visibility = View.VISIBLE
        val q: RequestQueue = Volley.newRequestQueue(this)
        // The query carries the school ID and the profile ID, e.g. school 3 and user 42 give
        // schedule.php?sc_id=3&id=42.
        val url = BASE_URL + "schedule.php?sc_id=" + selectedProfile.school.ID + "&id=" + selectedProfile.ID
        val sr = StringRequest(Request.Method.GET, url, Response.Listener {
            // getJSONArray and getInt throw JSONException for a missing or mistyped key, so the
            // response must hold every section read below.
            val json = JSONObject(it)
            var temp = json.getJSONArray("classes")
            // Each list is cleared before refilling, so a repeated fetch replaces its contents
            // instead of appending.
            classesList.clear()
            for (i in 0 until temp.length()) {
                val t = temp.getJSONObject(i)
                classesList.add(ClassRoom(t))
            }
            // Grades are not stored; each one names the classes with a matching grade id, so
            // classesList must already be filled, and unmatched classes keep their previous
            // gradeName.
            temp = json.getJSONArray("grades")
            for (i in 0 until temp.length()) {
                val t = temp.getJSONObject(i)
                for (c in classesList) {
                    if (c.grade == t.getInt("id"))
                        c.gradeName = t.getString("gradeName")
                }
            }
            temp = json.getJSONArray("lessons")
            lessonsList.clear()
            for (i in 0 until temp.length()) {
                val t = temp.getJSONObject(i)
                lessonsList.add(Lesson(t))
            }
            temp = json.getJSONArray("teachers")
            teachersList.clear()
            for (i in 0 until temp.length()) {
                val t = temp.getJSONObject(i)
                teachersList.add(Teacher(t))
            }
            temp = json.getJSONArray("schedule")
            scheduleList.clear()
            for (i in 0 until temp.length()) {
                val t = temp.getJSONObject(i)
                scheduleList.add(Schedule(t))
            }
            temp = json.getJSONArray("scoreLists")
            scorelists.clear()
            for (i in 0 until temp.length()) {
                val t = temp.getJSONObject(i)
                scorelists.add(ScoreList(t))
            }
            temp = json.getJSONArray("finalExams")
            allFinalExams.clear()
            for (i in 0 until temp.length()) {
                val t = temp.getJSONObject(i)
                allFinalExams.add(FinalExam(t))
            }
            temp = json.getJSONArray("news")
            newsList.clear()
            if (temp.length() > 0) {
                for (i in 0 until temp.length()) {
                    val t = temp.getJSONObject(i)
                    newsList.add(News(t))
                }
            }
            newMessageCount = json.getInt("newmessages")
            temp = json.getJSONArray("senders")
            // Only this list is cleared here; receivers and channels are appended after it, giving
            // the order senders, new receivers, channels.
            chatsList.clear()
            if (temp.length() > 0) {
                for (i in 0 until temp.length()) {
                    val t = temp.getJSONObject(i)
                    chatsList.add(Chat(t))
                }
            }
            temp = json.getJSONArray("receivers")
            if (temp.length() > 0) {
                for (i in 0 until temp.length()) {
                    val t = temp.getJSONObject(i)
                    // Add receivers that are not already listed as senders
                    val tempList = chatsList.filter { it.username == t.getString("username") }
                    if (tempList.isEmpty())
                        chatsList.add(Chat(t))
                }
            }
            temp = json.getJSONArray("channels")
            if (temp.length() > 0) {
                for (i in 0 until temp.length()) {
                    val t = temp.getJSONObject(i)
                    // Channels are built field by field: the localized channel label as first
                    // name, chName as last name, and isChannel marking them.
                    val channel = Chat()
                    channel.id = t.getInt("id")
                    channel.personFirstName = getString(R.string.channel)
                    channel.personLastName = t.getString("chName")
                    channel.pakage = t.getString("pakage")
                    channel.isChannel = true
                    chatsList.add(channel)
                }
            }
            temp = json.getJSONArray("invoices")
            invoicesList.clear()
            if (temp.length() > 0) {
                for (i in 0 until temp.length()) {
                    val t = temp.getJSONObject(i)
                    invoicesList.add(Invoice(t))
                }
            }

            // Runs only after every list is filled, so the pages built in start read complete
            // data.
            start()
        }, Response.ErrorListener {
            // On a request failure start is not called and the lists keep their previous content.
            Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show()
            connErr(this)
        })
        q.add(sr)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // The order of addFragment calls fixes tab positions: 0 tools, 1 classes list, 2 schedule.
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(tools_Tab_Fragment(), getString(R.string.tools))
        adapter.addFragment(ClassesFragment(), getString(R.string.classesList))
        adapter.addFragment(Weekly_fragment(), getString(R.string.schedule))
        viewPager.adapter = adapter
    }

    private var tabLayout: TabLayout? = null

    /**
     * Hands out fragment instances added beforehand, with their titles kept in a parallel list.
     */
    inner class ViewPagerAdapter(manager: FragmentManager)
        : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<androidx.fragment.app.Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Adds to both lists together, keeping indices aligned so getPageTitle(i) names
         * getItem(i).
         */
        fun addFragment(fragment: androidx.fragment.app.Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }
}
