/*
 * Lists the news of the selected profile's school and lets the user open a form to add one. The
 * list lives in the shared `newsList`: `getNews` refills it from the server, and `onResume`
 * rebinds it to the RecyclerView. The floating button resets `selectedNews` to a blank `News`
 * before starting `Send_News_Activity` for a result. When that activity returns,
 * `onActivityResult` triggers `getNews`. Back and bottom-navigation presses route through `Home`
 * and `buttomNavigationBehavoir`.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import ir.cyleto.SAMmanager.Adapter.News_Adapter
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.connErr
import ir.cyleto.SAMmanager.models.News
import ir.cyleto.SAMmanager.models.newsList
import ir.cyleto.SAMmanager.models.selectedNews
import ir.cyleto.SAMmanager.models.selectedProfile

import org.json.JSONException
import org.json.JSONObject

class News_Activity : AppCompatActivity() {
    /**
     * Request code that ties the `Send_News_Activity` launch to the reload in `onActivityResult`.
     */
    var EDIT_NEWS_KEY = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.public_layout)
        findViewById<TextView>(R.id.p_title).setText(getString(R.string.news))
        findViewById<RecyclerView>(R.id.p_Recycler).setLayoutManager(LinearLayoutManager(this))


        findViewById<ImageView>(R.id.p_goBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        findViewById<FloatingActionButton>(R.id.p_fab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Starts the form from an empty `News` so fields from a previously selected item
                // are not carried over.
                selectedNews = News()
                startActivityForResult(Intent(this@News_Activity, Send_News_Activity::class.java), EDIT_NEWS_KEY)
            }
        })
    }

    override fun onBackPressed() {
        // `super` finishes this activity. `finishAffinity` then clears the rest of the task, so
        // `Home` becomes the only screen left.
        super.onBackPressed()

        startActivity(Intent(this, Home::class.java))
        finishAffinity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is not checked, so the list reloads even when the form was cancelled.
        if (requestCode == EDIT_NEWS_KEY) {
            getNews()
        }
    }

    fun getNews() {
        // Each call builds a new request queue. The URL is filtered by the school ID, e.g. school
        // 5 gives `news.php?sc_id=5`.
        val queue = Volley.newRequestQueue(this)
        var url = BASE_URL + "news.php?sc_id=" + selectedProfile.school.ID

        queue.add(StringRequest(Request.Method.GET, url,
                object : Response.Listener<String> {
                    override fun onResponse(response: String?) {
                        try {
                            // Parsing happens before `clear`, so a body that is not JSON leaves
                            // the old list in place. A missing "news" array throws after the list
                            // has been emptied.
                            val jsonObj = JSONObject(response)
                            newsList.clear()
                            val jsonArray = jsonObj.getJSONArray("news")

                            if (jsonArray.length() > 0) {
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    newsList.add(News(jsonObject))
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Toast.makeText(this@News_Activity, e.toString(), Toast.LENGTH_LONG).show()
                        }

                        // The adapter is replaced even after a parse error, which shows whatever
                        // the list holds: the old items, nothing, or only the items added before
                        // the failure.
                        findViewById<RecyclerView>(R.id.p_Recycler).setAdapter(News_Adapter(newsList))
                    }

                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        Toast.makeText(this@News_Activity, getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                        connErr(this@News_Activity)
                    }
                })

        )
    }


    override fun onResume() {
        super.onResume()

        // Only rebinds the shared list already in memory; no request is made here.
        findViewById<RecyclerView>(R.id.p_Recycler).adapter = News_Adapter(newsList)

        // Marks the News tab as current before the listener below is attached.
        findViewById<BottomNavigationView>(R.id.p_bottomNavigationView).selectedItemId = R.id.bnm_News

        findViewById<BottomNavigationView>(R.id.p_bottomNavigationView).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                buttomNavigationBehavoir(this@News_Activity, item.itemId)
                return true
            }
        })
    }
}
