/*
 * Splash screen that logs in automatically with the username and password saved in preferences.
 * onResume runs login on every resume. login sends the stored credentials and the Pushe device ID
 * to login.php. A non-empty "school" array means success: the global selectedProfile is built from
 * its first entry, the credentials are saved again, and Home opens after three seconds. An empty
 * array opens LoginActivity after the same delay, and network or parse errors open
 * ConnectionErrorActivity.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity

import co.ronash.pushe.Pushe

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.Profile
import ir.cyleto.SAMmanager.models.School
import ir.cyleto.SAMmanager.models.selectedProfile

import kotlinx.android.synthetic.main.splash_layout.*

import org.jetbrains.anko.defaultSharedPreferences
import org.json.JSONException
import org.json.JSONObject

class Splash_Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)
        sp_logo.animation = AnimationUtils.loadAnimation(this, R.anim.slideslow_down)
    }

    override fun onResume() {
        super.onResume()
        // These flags are set again on each resume because the system clears them once the user
        // touches the screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN


        // Missing keys give empty strings, and the request is still sent with them.
        val user = defaultSharedPreferences.getString("muser", "")
        val pass = defaultSharedPreferences.getString("mpass", "")
        val device = Pushe.getPusheId(this)
        login(user,pass,device)


    }


    fun login(userName:String,Pass:String,device:String){
        val queue = Volley.newRequestQueue(this)
        // Query values are encoded so special characters cannot alter the request parameters
        val url = BASE_URL + "login.php?u=" + Uri.encode(userName) + "&p=" + Uri.encode(Pass) + "&d=" + Uri.encode(device)
        val stringRequest = StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
            // A body that is not the expected JSON, such as an error page, fails the start like a
            // network error.
            try {
                val jsonObj =JSONObject(response)
                val schoolJsonArray = jsonObj.getJSONArray("school")
                if (schoolJsonArray.length()> 0){
                    // Only the first school entry is used, even when the array holds more.
                    val profileJsonObj = schoolJsonArray.getJSONObject(0)

                    selectedProfile = Profile(profileJsonObj)
                    selectedProfile.school = School(profileJsonObj)
                    // These fields are filled from the login inputs after the profile is built
                    // from the JSON.
                    selectedProfile.ID = userName
                    selectedProfile.pass = Pass
                    selectedProfile.device = device

                    val pref = defaultSharedPreferences.edit()
                    pref.putString("muser", userName)
                    pref.putString("mpass", Pass)
                    // apply writes to storage asynchronously, so the next screen is not held up.
                    pref.apply()

                    // The 3000 ms delay keeps the splash visible. finish removes the splash so
                    // Back does not return to it.
                    Handler().postDelayed({
                        startActivity(Intent(this, Home::class.java))
                        finish()
                    }, 3000)

                }else{

                    Handler().postDelayed(
                            {
                                startActivity(Intent(this, LoginActivity::class.java))
                                finish()
                            }, 3000)

                }
            } catch (e: JSONException) {
                // The splash is not finished on this path, so it stays below the error screen.
                startActivity(Intent(this, ConnectionErrorActivity::class.java))
            }
        }, Response.ErrorListener { error ->
            startActivity(Intent(this, ConnectionErrorActivity::class.java))

        })

        // A new Volley queue is created on every login call, which happens on every resume.
        queue.add(stringRequest)

    }
}
