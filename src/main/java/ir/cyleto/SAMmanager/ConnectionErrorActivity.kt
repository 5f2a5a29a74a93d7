/*
 * Shows a connection error screen whose retry button and back key both just close it, returning to
 * the activity that opened it.
 */
package ir.cyleto.SAMmanager

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.connection_error_layout.*

class ConnectionErrorActivity : AppCompatActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connection_error_layout)
        cer_try.setOnClickListener {
            finish()
        }
    }
}
