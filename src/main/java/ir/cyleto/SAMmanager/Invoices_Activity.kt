/*
 * Lists the invoices held in the shared invoicesList and lets the user start a new one. onCreate
 * sets up the layout, the title, the back button and the floating button that opens
 * New_Invoice_Activity. onResume attaches the adapter and the bottom navigation each time the
 * screen comes to the foreground.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import ir.cyleto.SAMmanager.Adapter.Invoice_Adapter
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.invoicesList

@Suppress("DEPRECATION")
class Invoices_Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.public_layout)


        val title:TextView = findViewById(R.id.p_title)
        title.text = getString(R.string.invoices)

        val Recycler: RecyclerView = findViewById(R.id.p_Recycler)
        // No adapter is set here; onResume supplies it, so the list is filled only once the screen
        // resumes.
        Recycler.layoutManager = LinearLayoutManager(this)


        findViewById<ImageView>(R.id.p_goBack).setOnClickListener {
            finish()
        }

        findViewById<FloatingActionButton>(R.id.p_fab).setOnClickListener {
            startActivity(Intent(this, New_Invoice_Activity::class.java))

        }

    }
    override fun onResume() {
        super.onResume()

        val Recycler: RecyclerView = findViewById(R.id.p_Recycler)
        // A new adapter is built on every resume, so the list shows invoicesList as it stands when
        // this screen returns, for example after New_Invoice_Activity closes.
        Recycler.adapter = Invoice_Adapter(invoicesList)

        // Resets the bar to bnm_Noitem on each resume. Taps are then routed to the shared
        // buttomNavigationBehavoir, and returning true marks the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.p_bottomNavigationView).selectedItemId = R.id.bnm_Noitem
        findViewById<BottomNavigationView>(R.id.p_bottomNavigationView).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                buttomNavigationBehavoir(this@Invoices_Activity,item.itemId)
                return true
            }
        })

    }


}
