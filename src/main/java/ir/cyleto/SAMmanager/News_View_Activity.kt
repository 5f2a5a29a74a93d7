/*
 * Shows one news item: the header image, date, summary and title come from `selectedNews`, and a
 * request fetches the full text and picture count. `selectedNews` must be non-null before this
 * activity starts, because every access uses `!!`. `getNews` opens a blocking progress dialog. Its
 * success and error callbacks both close it. The success callback also fills the text and, from
 * `picCount`, builds a pager with one `Image_Fragment` per picture through the inner
 * `ViewPagerAdapter`.
 */
package ir.cyleto.SAMmanager

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView

import ir.cyleto.SAMmanager.Fragments.Image_Fragment
import ir.cyleto.SAMmanager.models.BASE_NEWS_PIC_URL
import ir.cyleto.SAMmanager.models.BASE_PUBLIC_URL
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.selectedNews
import ir.cyleto.SAMmanager.models.selectedProfile

import org.json.JSONObject

class News_View_Activity : AppCompatActivity() {
    /**
     * Assigned only in `DisplayProgressDialog`, which `getNews` calls first, so the callbacks can
     * safely read it.
     */
    lateinit var pDialog: ProgressDialog
    /**
     * Set from the server reply; stays 0 until a reply arrives.
     */
    var picCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.news_view_layout)


        // Builds the first picture's path from the school and news IDs, e.g. school 3 and news 12
        // give `…3/12(1).jpg`.
        Glide.with(this).load(BASE_NEWS_PIC_URL + selectedProfile.school.ID + "/" + selectedNews!!.ID + "(1).jpg")
                .into(findViewById<ImageView>(R.id.nv_image))

        findViewById<TextView>(R.id.nv_date).setText("${selectedNews!!.date.shDay} ${selectedNews!!.date.monthName()} ${selectedNews!!.date.shYear}")
        findViewById<TextView>(R.id.nv_sumery).setText(selectedNews!!.summary)
        findViewById<TextView>(R.id.nv_title).setText(selectedNews!!.title)

        getNews()

        findViewById<ImageView>(R.id.nv_goBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Selects the no-item tab so no section appears active on this detail screen.
        findViewById<BottomNavigationView>(R.id.nv_bottomNavigationView).setSelectedItemId(R.id.bnm_Noitem)

        findViewById<BottomNavigationView>(R.id.nv_bottomNavigationView).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                buttomNavigationBehavoir(this@News_View_Activity, item.itemId)
                return true
            }
        })
    }

    fun getNews() {
        DisplayProgressDialog("در حال دریافت خبر ...")

        var queue = Volley.newRequestQueue(this)

        var url = BASE_PUBLIC_URL + "news.php?i=" + selectedNews!!.ID


        var newsRequest = StringRequest(Request.Method.GET, url,

                object : Response.Listener<String> {
                    override fun onResponse(response: String?) {
                        // Only the first element of "news" is used; with an empty array the text
                        // stays unchanged and only the dialog is closed.
                        val jsonObj = JSONObject(response)
                        val jsonArray = jsonObj.getJSONArray("news")

                        if (jsonArray.length() > 0) {
                            val jsonObject = jsonArray.getJSONObject(0)
                            findViewById<TextView>(R.id.nv_news).setText(jsonObject.getString("descripte"))
                            // The picture strip stays hidden unless at least one picture is
                            // reported, while the pager is rebuilt either way.
                            picCount = jsonObject.getInt("picCount")
                            if (picCount > 0) {
                                findViewById<LinearLayout>(R.id.nv_pics).visibility = View.VISIBLE
                            }
                            setupViewPager()
                        }


                        // Both callbacks check `isShowing` before dismissing.
                        if (pDialog.isShowing()) {
                            pDialog.dismiss()
                        }

                    }


                },

                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {

                        Toast.makeText(this@News_View_Activity, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                        // Opens the connection-error screen on top of this one without finishing
                        // it.
                        startActivity(Intent(this@News_View_Activity, ConnectionErrorActivity::class.java))

                        if (pDialog.isShowing()) {
                            pDialog.dismiss()
                        }
                    }
                })

        queue.add(newsRequest)
    }

    fun DisplayProgressDialog(caption: String) {

        // A new dialog replaces the field on each call. It is not cancelable, so only a callback
        // can close it.
        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.setIndeterminate(false)
        pDialog.show()

    }

    private fun setupViewPager() {
        val adapter: ViewPagerAdapter = ViewPagerAdapter(supportFragmentManager)

        // Numbers are 1-based and inclusive: `picCount` 3 creates fragments 1, 2 and 3, while 0
        // gives an empty range and an empty pager.
        for (i in 1..picCount) {
            adapter.addFragment(Image_Fragment.newInstance(i), "")
        }

        findViewById<ViewPager>(R.id.vn_viewpager).setAdapter(adapter)
    }

    /**
     * Keeps fragments and titles in two parallel lists, so a position indexes both.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList.get(position)
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Appending to both lists together keeps them the same length, which `getPageTitle` relies
         * on.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        /**
         * Returns the title stored with the fragment at the same position; `setupViewPager` stores
         * only empty strings.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList.get(position)
        }
    }
}
