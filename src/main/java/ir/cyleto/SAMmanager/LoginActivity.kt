/*
 * Signs a user in against a remote server and offers a password reset by SMS. login sends the
 * typed user, password and Pushe device id as a GET query. A reply with a non-empty "school" array
 * fills the shared selectedProfile, stores the credentials and opens Home. The reset path runs
 * PassRequest, then sendSMS, which switches to a code-entry layout and starts a 60-second
 * countdown. A 5-character code typed into l_restorePass then calls login with the username that
 * PassRequest saved, and the two fields below carry this state between the asynchronous callbacks.
 */
package ir.cyleto.SAMmanager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import co.ronash.pushe.Pushe

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.SAMmanager.models.BASE_PUBLIC_URL
import ir.cyleto.SAMmanager.models.BASE_SMS_lookup_URL
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.SUPPORT_PHONE
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.Profile
import ir.cyleto.SAMmanager.models.School

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kotlinx.android.synthetic.main.login_layout.*

import org.jetbrains.anko.defaultSharedPreferences

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Set only by a successful PassRequest reply and read by the restore-code watcher, so it stays
     * empty until a reset request finds a user.
     */
    var username: String = ""
    /**
     * Keeps the last reset query so the countdown's resend handler can repeat the same request.
     */
    var userOrPhone: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_layout)
        l_user.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // The same check sits in both watchers, so editing either field can enable the
                // button once both hold text.
                if (l_user.text.toString().isNotEmpty() && l_pass.text.toString().isNotEmpty())
                    l_Login.isEnabled = true
            }
        })
        l_pass.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                if (l_user.text.toString().isNotEmpty() && l_pass.text.toString().isNotEmpty())
                    l_Login.isEnabled = true
            }
        })
        l_Login.setOnClickListener {
            // The error shows only when both fields are empty; if just one is empty the request is
            // still sent.
            if (l_user.text.isEmpty() && l_pass.text.isEmpty()) {
                l_loginError.visibility = View.VISIBLE
                l_loginError.text = getString(R.string.fillUP)
            } else {
                login(l_user.text.toString(), l_pass.text.toString(), Pushe.getPusheId(this))
            }
        }
        l_forgetPass.setOnClickListener {
            // Swaps the login form for the reset form and clears any earlier error so its text
            // does not carry over.
            l_loginlay.visibility = View.GONE
            l_passReqlay.visibility = View.VISIBLE
            l_loginError.visibility = View.GONE
            l_loginError.text = ""
        }
        l_passRequest.setOnClickListener {
            userOrPhone = l_userOrPhone.text.toString()
            PassRequest(userOrPhone)
        }
        l_restorePass.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // a complete 5-character code logs in with the restored password
                if (editable != null) {
                    if (editable.length == 5) {
                        login(username, l_restorePass.text.toString(), Pushe.getPusheId(this@LoginActivity))
                    }
                }
            }
        })
        l_support.setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", SUPPORT_PHONE, null))
            startActivity(intent)
        }
    }

    /**
     * Shows progress in place of the button while the request runs. Every outcome brings the
     * button back except success, which moves on to Home.
     */
    fun login(userName: String, pass: String, device: String) {
        l_progress.visibility = View.VISIBLE
        l_Login.visibility = View.GONE
        val queue = Volley.newRequestQueue(this)
        // Each value is URL-encoded as UTF-8, so a password such as "a&b" is sent as "a%26b" and
        // cannot split into an extra query parameter.
        val url = BASE_URL + "login.php?u=" + URLEncoder.encode(userName, "utf-8") +
                "&p=" + URLEncoder.encode(pass, "utf-8") + "&d=" + URLEncoder.encode(device, "utf-8")
        val stringReq = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    // A body that is not the expected JSON, such as an error page, fails like a
                    // network error.
                    try {
                        val json = JSONObject(response)
                        val result = json.getJSONArray("school")
                        // Only the first element of "school" is used, and an empty array is
                        // treated as rejected credentials.
                        if (result.length() > 0) {
                            val obj = result.getJSONObject(0)
                            selectedProfile = Profile(obj)
                            // One JSON object builds both the profile and its school; ID, pass and
                            // device are then set from what was sent.
                            selectedProfile.school = School(obj)
                            selectedProfile.ID = userName
                            selectedProfile.pass = pass
                            selectedProfile.device = device
                            // Saved under "muser" and "mpass"; a later successful sendSMS clears
                            // them again.
                            val ed = defaultSharedPreferences.edit()
                            ed.putString("muser", userName)
                            ed.putString("mpass", pass)
                            ed.apply()
                            l_done.visibility = View.VISIBLE
                            l_progress.visibility = View.GONE


                            startActivity(Intent(this@LoginActivity, Home::class.java))
                            // finish removes this screen from the back stack, so Back from Home
                            // does not return to the login form.
                            finish()
                        } else {
                            l_loginError.visibility = View.VISIBLE
                            l_loginError.text = getString(R.string.loginError)
                            l_progress.visibility = View.GONE
                            l_Login.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        l_progress.visibility = View.GONE
                        l_Login.visibility = View.VISIBLE
                        startActivity(Intent(this@LoginActivity, ConnectionErrorActivity::class.java))
                    }
                },
                Response.ErrorListener { error ->
                    l_progress.visibility = View.GONE
                    l_Login.visibility = View.VISIBLE
                    startActivity(Intent(this@LoginActivity, ConnectionErrorActivity::class.java))
                    l_progress.visibility = View.GONE
                })
        queue.add(stringReq)
    }

    @Throws(UnsupportedEncodingException::class)
    fun sendSMS(receptor: String, message: String) {

        val queue = Volley.newRequestQueue(this)
        // Only the message is encoded; receptor is appended as given, and PassRequest passes only
        // 11-character phone strings here.
        val encodedUrl = URLEncoder.encode(message, "utf-8")
        // The message travels as the token of the "verify" template, so the new password reaches
        // the phone inside that text.
        val url = BASE_SMS_lookup_URL +
                "receptor=" + receptor +
                "&token=" + encodedUrl +
                "&template=verify"
        val stringReq = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    l_progress.visibility = View.GONE
                    l_passReqlay.visibility = View.GONE
                    l_checkPasslay.visibility = View.VISIBLE
                    l_loginError.visibility = View.GONE
                    l_loginError.text = ""
                    // Clears every key in the default preferences, including the stored muser and
                    // mpass, once the SMS request succeeds.
                    defaultSharedPreferences.edit().clear().apply()
                    // Runs 60000 ms with a tick each 1000 ms; remain is whole seconds, so 42500 ms
                    // left shows 42.
                    val timer = object : CountDownTimer(60000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            val remain = millisUntilFinished / 1000
                            l_regetPass.text = "ارسال مجدد رمز عبور جدید بعد از $remain ثانیه دیگر"
                        }

                        override fun onFinish() {
                            l_regetPass.text = "ارسال مجدد رمز عبور"
                            // The handler is attached when the countdown ends and reruns
                            // PassRequest with userOrPhone, which leads back through sendSMS to a
                            // new timer.
                            l_regetPass.setOnClickListener {
                                PassRequest(userOrPhone)
                            }
                        }

                    }
                    timer.start()
                },
                Response.ErrorListener { error ->
                    l_loginError.visibility = View.VISIBLE
                    l_loginError.text = "ارسال رمز عبور جدید با مشکل مواجه شد. لطفا دوباره تلاش کنید."
                })
        queue.add(stringReq)
    }

    /**
     * Looks up a user by the entered user name or phone and, if one is found with a usable number,
     * texts a new password through sendSMS.
     */
    fun PassRequest(param: String) {
        l_progress.visibility = View.VISIBLE
        val queue = Volley.newRequestQueue(this)
        val url = BASE_PUBLIC_URL + "newpassreq.php?r=" + URLEncoder.encode(param, "utf-8")
        val stringReq = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    val json = JSONObject(response)
                    val result = json.getJSONArray("user")
                    if (result.length() > 0) {
                        val obj = result.getJSONObject(0)
                        // The password is read from the top-level "pass" field, while the user
                        // name and phone come from the first "user" element.
                        val pass = json.getString("pass")
                        username = obj.getString("userName")
                        val phone = obj.getString("phone")
                        // Only an 11-character phone is texted; any other length shows phoneError
                        // instead.
                        if (phone.length == 11) {
                            sendSMS(phone, pass)
                        } else {
                            l_loginError.text = getString(R.string.phoneError)
                            l_loginError.visibility = View.VISIBLE
                        }

                    } else {
                        // An empty "user" array means no match, so the error is shown and the
                        // progress bar hidden.
                        l_loginError.text = getString(R.string.noFindUser)
                        l_loginError.visibility = View.VISIBLE
                        l_progress.visibility = View.GONE
                    }

                },
                Response.ErrorListener { error ->
                    startActivity(Intent(this@LoginActivity, ConnectionErrorActivity::class.java))
                    l_progress.visibility = View.GONE
                })
        queue.add(stringReq)
    }
}
