/*
 * Shows the teachers list on the public_layout screen. onCreate sets the title, hides the floating
 * button, fills the RecyclerView with a TeachersAdapter over teachersList and makes the back icon
 * finish the activity. onResume clears the bottom bar's selection and only reacts to the home
 * item.
 */
package ir.cyleto.SAMmanager

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ir.cyleto.SAMmanager.Adapter.TeachersAdapter
import ir.cyleto.SAMmanager.models.teachersList

class TeachersListActivity  : AppCompatActivity() {
    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.public_layout)
        val headTitle = findViewById<TextView>(R.id.p_title)
        headTitle.text=getString(R.string.teachers)
        val fab =findViewById<FloatingActionButton>(R.id.p_fab)
        fab.visibility=View.GONE

        // A RecyclerView with no layout manager lays out no items, so the manager is set before
        // the adapter.
        findViewById<RecyclerView>(R.id.p_Recycler).layoutManager=LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.p_Recycler).adapter= TeachersAdapter(teachersList)


        findViewById<ImageView>(R.id.p_goBack).setOnClickListener{
            finish()
        }
    }
    override fun onResume() {
        super.onResume()
        // Clears the highlighted tab each time the screen returns. Setting the id can fire a
        // listener attached on an earlier resume, but that listener only acts on bnm_home.
        findViewById<BottomNavigationView>(R.id.p_bottomNavigationView).selectedItemId=R.id.bnm_Noitem
        // Returning true marks the tapped item as selected. finishAffinity after startActivity
        // closes this activity and those below it with the same affinity, leaving Home on top.
        findViewById<BottomNavigationView>(R.id.p_bottomNavigationView).setOnNavigationItemSelectedListener { menuItem: MenuItem ->
            if (menuItem.itemId == R.id.bnm_home) {
                startActivity(Intent(this,Home::class.java))
                finishAffinity()
            }
            true
        }
    }
}
