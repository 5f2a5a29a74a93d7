/*
 * Shows one lesson of the selected student, chosen by the le_id extra, with its image, name,
 * teacher, average and rate, and three tabbed fragments that are each created for that lesson's
 * ID. onCreate fills the header and builds the pager. onResume resets and wires the bottom
 * navigation. The inner adapter returns the fragments and titles in the order they were added.
 */
package ir.cyleto.SAMmanager

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView

import ir.cyleto.SAMmanager.Fragments.StDisciplines_Fragment
import ir.cyleto.SAMmanager.Fragments.StExams_fragment
import ir.cyleto.SAMmanager.Fragments.StHomeWork_Fragment
import ir.cyleto.SAMmanager.models.BASE_LE_PIC_URL
import ir.cyleto.SAMmanager.models.Lesson
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.scoreToDescriptive
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.selectedStudent

import kotlinx.android.synthetic.main.st_lesson_layout.*

import java.util.ArrayList

class StLesson_Activity : AppCompatActivity() {
        /**
         * Starts as an empty Lesson but is reassigned in onCreate before any other use; every
         * later read goes through !!, so setupViewPager relies on that assignment having happened
         * first.
         */
        var selectedLesson: Lesson?=Lesson()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.st_lesson_layout)
        // last lesson with the requested id, or null if there is none
        selectedLesson=selectedStudent.lessons.lastOrNull { it.ID==intent.getIntExtra("le_id",0) }
        // The image URL is BASE_LE_PIC_URL followed by the lesson ID and .jpg, for example ID 12
        // gives BASE_LE_PIC_URL + 12.jpg, which Glide loads into l_lessonImage.
        Glide.with(this).load("${BASE_LE_PIC_URL}${selectedLesson!!.ID}.jpg").into(l_lessonImage)
        l_lessonName.text=selectedLesson!!.name
        l_teacher.text=" ${selectedLesson!!.te_fName} ${selectedLesson!!.te_lName}"
        // An average above zero is shown as text from scoreToDescriptive when the profile's school
        // is descriptive and as the raw number otherwise; zero or below leaves only the label.
        if(selectedLesson!!.le_Ave>0)
            if(selectedProfile.school.sc_IsDescriptive){
                l_avg.text="میانگین نمرات : ${ scoreToDescriptive(selectedLesson!!.le_Ave)}"
            }else{
                l_avg.text="میانگین نمرات : ${selectedLesson!!.le_Ave}"
            }
        else
            l_avg.text="میانگین نمرات : "

        // The rate follows the same rule: a positive value is appended to the rate string,
        // otherwise the string is shown alone.
        if(selectedLesson!!.le_Rate>0)
            l_rate.text="${getString(R.string.rate)}${selectedLesson!!.le_Rate}"
        else
            l_rate.text=getString(R.string.rate)

        // The adapter is set before setupWithViewPager so the tabs are built from its page titles;
        // the last tab, which is the third fragment added, is then selected as the opening page.
        l_viewpager.let {
            setupViewPager(it)
            l_tabs.setupWithViewPager(l_viewpager)
            l_tabs.getTabAt(l_tabs.tabCount - 1)!!.select()
        }

        l_goback.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
               finish()
            }
        })
    }

    /**
     * Runs on every resume so the bar shows bnm_Noitem when the user comes back; each tapped item
     * is passed with this activity to buttomNavigationBehavoir, and returning true marks it as
     * handled.
     */
    override fun onResume() {
        super.onResume()
        l_bottomNavigation.selectedItemId=R.id.bnm_Noitem
        l_bottomNavigation.setOnNavigationItemSelectedListener(
            object : BottomNavigationView.OnNavigationItemSelectedListener{
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    buttomNavigationBehavoir(this@StLesson_Activity,item.itemId)
                    return true
                }
            }
        )
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(StDisciplines_Fragment.newInstance(selectedLesson!!.ID), "انظباطی")
        adapter.addFragment(StHomeWork_Fragment.newInstance(selectedLesson!!.ID), "تکالیف")
        adapter.addFragment(StExams_fragment.newInstance(selectedLesson!!.ID), "نمرات ")

        viewPager.adapter = adapter
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment grows together, so one
     * position indexes both; fragments are created up front and returned exactly as stored.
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
