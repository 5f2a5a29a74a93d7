/*
 * Hosts two tabs, score lists and exam schedule, plus a main floating button that expands or
 * collapses a group of two action buttons. FABsVisible records whether the group is open. The main
 * button, the back key and both actions read it or reset it through hideFAB, so back first
 * collapses an open group before closing the screen. One action opens Add_FinalExams_Activity and
 * the other shows AddScoreListDialog.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import ir.cyleto.SAMmanager.Dialogs.AddScoreListDialog
import ir.cyleto.SAMmanager.Fragments.ExamSetsFragment
import ir.cyleto.SAMmanager.Fragments.ScoreLists_Fragment
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir

import kotlinx.android.synthetic.main.exams_layout.*

class Exams_Activity : AppCompatActivity() {

    // True from the expand branch until the next hideFAB; drives both the main button's toggle and
    // onBackPressed.
    var FABsVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exams_layout)

        setupViewPager(el_viewpager)
        el_tabs.setupWithViewPager(el_viewpager)
        // The exam schedule tab is added second, so the pager opens on it.
        el_tabs.getTabAt(el_tabs.tabCount - 1)!!.select()


        el_floatingbutton.setOnClickListener {
            if (!FABsVisible) {
                el_fabs.visibility = View.VISIBLE
                // Slides the container back to rest after hideFAB pushed it 1000 down.
                el_fabs.animate().translationY(0.0F).setDuration(100)
                // With maxY -250 and duration 500, the add-exams button moves to -250 over 400 ms
                // and the score-list button to -150 over 600 ms.
                animateFABs(maxY = -250F, duration = 500)
                FABsVisible = true
            } else {
                hideFAB()
            }
        }


//  Add Exam Set for class
        el_fab_addExams.setOnClickListener {
            val intent = Intent(this, Add_FinalExams_Activity::class.java)
            intent.putExtra("changeSch", false) //own exam sch to add
            startActivity(intent)
            // The group is collapsed after launching, so it is closed when the user comes back.
            hideFAB()
        }
//  Add Score List
        el_fab_aScoreList.setOnClickListener {

            val dialog = AddScoreListDialog()
            // Shown through this activity's fragment manager under the tag "dialog".
            dialog.show(supportFragmentManager, "dialog")

            hideFAB()
        }


        el_goback.setOnClickListener {
            finish()
        }
    }


    override fun onResume() {
        super.onResume()
        el_bottomNavigation.selectedItemId = R.id.bnm_Noitem
        el_bottomNavigation.setOnNavigationItemSelectedListener {
            buttomNavigationBehavoir(this, it.itemId)
            true
        }
    }

    override fun onBackPressed() {

        if (FABsVisible) {
            hideFAB()
        } else {
            finish()
        }
    }

    fun hideFAB() {
        // With maxY 0 the buttons return to 0 and 100, then the container slides 1000 down over a
        // second; its visibility stays VISIBLE, so it is hidden only by being moved.
        animateFABs(maxY = 0F, duration = 500)
        el_fabs.animate().translationY(1000F).setDuration(1000)
        FABsVisible = false
    }


    // The second button lands 100 below the first's target and runs 200 ms longer, which staggers
    // them; duration must be at least 100, or the first animation gets a negative duration, which
    // setDuration rejects.
    fun animateFABs(maxY: Float, duration: Long) {

        el_fab_addExams.animate().translationY(maxY).setDuration(duration - 100L)
        el_fab_aScoreList.animate().translationY(maxY + 100).setDuration(duration + 100L)

    }


    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(ScoreLists_Fragment(), getString(R.string.ScoreLists))
        adapter.addFragment(ExamSetsFragment(), getString(R.string.ExmSch))
        viewPager.adapter = adapter
    }

    // Fragments and titles sit in parallel lists at equal indexes; all pages must be added before
    // the adapter is set on the pager.
    internal inner class ViewPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList.get(position)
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
