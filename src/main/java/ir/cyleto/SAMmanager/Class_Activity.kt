/*
 * Shows one classroom from the shared classesList, chosen by the int extra "id": a header with its
 * name, grade and student count, then a two-tab pager with a lesson fragment and a weekly schedule
 * fragment for that class. onCreate must resolve selectedClass before building the header and
 * pager, since both read it. The lookup uses findLast, so with duplicate IDs the last match wins,
 * and with no match the !! throws. Any dialog dismissal reported to this activity recreates it, so
 * the class is looked up again and both fragments are rebuilt.
 */
package ir.cyleto.SAMmanager

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import ir.cyleto.SAMmanager.Fragments.Class_Weekly_fragment
import ir.cyleto.SAMmanager.Fragments.Select_Lesson_Fragment
import ir.cyleto.SAMmanager.models.ClassRoom
import ir.cyleto.SAMmanager.models.classesList

import kotlinx.android.synthetic.main.class_layout.*

class Class_Activity : AppCompatActivity(), DialogInterface.OnDismissListener {

    // Placeholder only; onCreate replaces it before anything reads it.
    var selectedClass: ClassRoom = ClassRoom()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any synthetic view property below is touched.
        setContentView(R.layout.class_layout)

        //دریافت کلاس انتخاب شده از کاربر
        selectedClass = classesList.findLast { it.ID == intent.getIntExtra("id", 0) }!!

//  نمایش مشخصات کلاس : نام کلاس + مرحله کلاس
        c_className.text = getString(R.string._class) + " " + selectedClass.className
        // Joins step label, grade name, a dash, the student count and the people label into one
        // line.
        c_gradeName.text =
            getString(R.string.step) + " " + selectedClass.gradeName + " - " + selectedClass.stCount + " " + getString(
                R.string.people
            )

//  دریافت موضوعات تحصیلی مربوط به مرحله کلاس : بر اساس آن " کدام موضوعات برای این کلاس در دسترس است ! "
        setupViewPager(c_viewpager)
        c_tabs.setupWithViewPager(c_viewpager)
        // The schedule tab is added second in setupViewPager, so selecting the last tab opens the
        // pager on the schedule, not the lessons.
        c_tabs.getTabAt(c_tabs.tabCount - 1)!!.select()


        // Nothing is loaded by the activity itself, so the progress bar is hidden at once.
        c_progress.visibility = View.GONE
        c_goback.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // A neutral item is selected so no real destination shows as current; it is set in
        // onResume so it resets on each return.
        c_bottomNavigation.selectedItemId = R.id.bnm_Noitem
        c_bottomNavigation.setOnNavigationItemSelectedListener {
            if (it.itemId == R.id.bnm_home) {
                startActivity(Intent(this, Home::class.java))
                // finishAffinity closes this task's activities, leaving Home as the only screen;
                // every other item is ignored, though true still marks it selected.
                finishAffinity()
            }
            true
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Recreating re-runs onCreate, refreshing the header and both fragments after the dialog's
        // changes.
        recreate()
    }

    private fun setupViewPager(viewPager: ViewPager) {

        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(
            Select_Lesson_Fragment.newInstance(selectedClass.grade, selectedClass.ID),
            "دروس"
        )
        adapter.addFragment(
            Class_Weekly_fragment.newInstance(selectedClass.ID.toString(),false),
            getString(R.string.schedule)
        )
        viewPager.adapter = adapter
    }

    // Keeps fragments and titles in parallel lists that addFragment fills at the same index, so
    // getPageTitle(i) names getItem(i); all pages must be added before the adapter is set on the
    // pager, because getCount reads the list size.
    internal inner class ViewPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {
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
