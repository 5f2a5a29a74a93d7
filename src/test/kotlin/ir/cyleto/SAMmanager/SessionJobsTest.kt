/*
 * Robolectric tests that drive Splash_Activity, LoginActivity, Home and the password-change dialog
 * through their session jobs against StubServer, then check the screens, the requests StubServer
 * logged, the SMS pairs it received and the saved login. The default SharedPreferences keys
 * "muser" and "mpass" hold the saved login: tests seed them before building an activity and assert
 * on them afterwards. manager() reads the manager record from StubServer.data on each call, so
 * password changes made through the app show up there. Asynchronous answers are awaited with
 * idleUntil before any assertion on their result.
 */
package ir.cyleto.SAMmanager

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ir.cyleto.SAMmanager.Dialogs.ChangePassDialogFragment
import ir.cyleto.SAMmanager.models.SUPPORT_PHONE
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Session and account jobs 1–7 (ref/jobs.md A), then the login rules they rest on. */
class SessionJobsTest : AppTest() {
    /**
     * A getter, so each use fetches the application's default preferences afresh, the same store
     * the screens save the login to.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * Matches the manager by userName. It throws if "managers" is absent (!!) or if no record
     * matches (first).
     */
    private fun manager() = StubServer.data["managers"]!!.first { it["userName"].asString == MANAGER_USER }
    /**
     * setup() runs the activity through create, start and resume, so its start-up logic has
     * already run when it is returned.
     */
    private fun splash() = Robolectric.buildActivity(Splash_Activity::class.java).setup().get()
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /**
     * Declared on View so the same lookup serves both window decor views and fragment views. The
     * caller picks T, and a wrong type fails only where the result is used.
     */
    private fun <T : View> View.v(id: Int) = findViewById<T>(id)

    // Job 1 (and the start check of issue 2): nothing saved → Login; a saved login → Home.
    @Test
    fun autoLoginAtStart() {
        follow(splash(), LoginActivity::class.java)
        val home = home()
        assertEquals("علی مدیری", home.findViewById<TextView>(R.id.h_user).text.toString())
        assertTrue(shadowOf(home).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) // report cards are written
        // The credentials travel as the u and p query parameters. startsWith leaves room for
        // parameters that follow.
        assertTrue(StubServer.requests.any { it.startsWith("GET /api05/scmanage/login.php?u=$MANAGER_USER&p=$MANAGER_PASS") })
    }

    // Job 2: a wrong password shows l_loginError and stays; the right one opens Home and is saved.
    @Test
    fun logIn() {
        val a = login()
        val root = a.window.decorView
        root.v<EditText>(R.id.l_user).setText(MANAGER_USER)
        // The test relies on "9999" differing from MANAGER_PASS.
        root.v<EditText>(R.id.l_pass).setText("9999")
        root.v<Button>(R.id.l_Login).performClick()
        val error = root.v<TextView>(R.id.l_loginError)
        // The login answer arrives asynchronously, so asserting right after the click would see
        // the error still hidden.
        idleUntil("the login error") { error.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.loginError), error.text.toString())
        assertFalse(a.isFinishing)
        // A failed login must neither finish Login nor start any screen.
        assertNull(shadowOf(a).nextStartedActivity)
        root.v<EditText>(R.id.l_pass).setText(MANAGER_PASS)
        root.v<Button>(R.id.l_Login).performClick()
        follow(a, Home::class.java)
        assertTrue(a.isFinishing)
        // The "" default makes a missing key fail the comparison.
        assertEquals(MANAGER_PASS, prefs.getString("mpass", ""))
    }

    // Job 3: forgot password → phone → newpassreq.php → SMS verify → code entry → Home; the old login is cleared.
    @Test
    fun recoverForgottenPassword() {
        prefs.edit().putString("muser", MANAGER_USER).putString("mpass", MANAGER_PASS).commit()
        val a = login()
        val root = a.window.decorView
        root.v<View>(R.id.l_forgetPass).performClick()
        assertEquals(View.VISIBLE, root.v<View>(R.id.l_passReqlay).visibility)
        root.v<EditText>(R.id.l_userOrPhone).setText("09120000000")
        root.v<View>(R.id.l_passRequest).performClick()
        idleUntil("the code-entry layout") { root.v<View>(R.id.l_checkPasslay).visibility == View.VISIBLE }
        assertEquals(View.GONE, root.v<View>(R.id.l_passReqlay).visibility)
        val code = manager()["password"].asString
        // The code sent by SMS is the manager's current password. Exact list equality also
        // requires that exactly one SMS was sent.
        assertEquals(listOf("09120000000" to code), StubServer.received)
        assertTrue(StubServer.requests.any { it.startsWith("GET /v1/YOUR_API_KEY/verify/lookup.json?receptor=09120000000") })
        assertFalse(prefs.contains("mpass"))
        assertFalse(prefs.contains("muser"))
        // No button is clicked: entering the matching code by itself is expected to open Home.
        root.v<EditText>(R.id.l_restorePass).setText(code)
        follow(a, Home::class.java)
        assertEquals(code, prefs.getString("mpass", ""))
    }

    // Job 4: the first Home asks once; empty or different entries keep it open, a match is saved; cancel only closes.
    @Test
    fun changePasswordOnFirstHome() {
        val home = home()
        // A second dialog, shown directly, checks that cancelling only dismisses it: no profile
        // post, and Home stays alive.
        val other = ChangePassDialogFragment.newInstance(MANAGER_PASS)
        other.show(home.supportFragmentManager, "again")
        idleUntil("a second dialog") { other.view != null }
        other.requireView().v<Button>(R.id.cp_cancel).performClick()
        idleUntil("the second dialog to close") { !other.isAdded }
        assertFalse(home.isDestroyed || StubServer.requests.any { it.contains("post/profile") })
        // The dialog that Home opened itself is found under the tag "dialog". The cast throws if
        // it is missing.
        val frag = home.supportFragmentManager.findFragmentByTag("dialog") as ChangePassDialogFragment
        val v = frag.requireView()
        val error = v.v<TextView>(R.id.cp_error)
        v.v<Button>(R.id.cp_confirm).performClick()
        assertEquals("رمز عبور جدید و تکرار آن را وارد کنید", error.text.toString())
        v.v<EditText>(R.id.cp_newPass).setText("5678")
        v.v<EditText>(R.id.cp_repeatPass).setText("5679")
        v.v<Button>(R.id.cp_confirm).performClick()
        assertEquals("رمز عبور و تکرار آن یکسان نیست", error.text.toString())
        assertTrue(frag.isAdded)
        v.v<EditText>(R.id.cp_repeatPass).setText("5678")
        v.v<Button>(R.id.cp_confirm).performClick()
        idleUntil("the dialog to close") { !frag.isAdded }
        // A matching pair must update all four places: the server record, the in-memory
        // selectedProfile, the saved "mpass" and the "cangepass" flag.
        assertEquals("5678", manager()["password"].asString)
        assertEquals("5678", selectedProfile.pass)
        assertEquals("5678", prefs.getString("mpass", ""))
        assertEquals("alerted", prefs.getString("cangepass", ""))
        assertTrue(home.isDestroyed)
    }

    // Job 5: Tools tab → logout → "بله" opens Login, and the next start no longer logs straight back in.
    @Test
    fun logOut() {
        val home = home()
        // The pager adapter is attached asynchronously, and page 0 is where the tools view with
        // tt_logout appears.
        idleUntil("the tabs") { home.viewPager!!.adapter != null }
        home.viewPager!!.currentItem = 0
        idleUntil("the tools tab") { home.findViewById<View>(R.id.tt_logout) != null }
        // Clears starts Home made earlier, so the next started activity can only come from the
        // logout.
        shadowOf(home).clearNextStartedActivities()
        home.findViewById<View>(R.id.tt_logout).performClick()
        // The cast is to the platform AlertDialog, the type that ShadowAlertDialog records.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(home.getString(R.string.logoutConfirm), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        follow(home, LoginActivity::class.java)
        assertTrue(home.isFinishing)
        assertFalse(prefs.contains("muser") || prefs.contains("mpass"))
        // A fresh Splash after logout must land on Login, proving the cleared keys stop the
        // automatic login.
        follow(splash(), LoginActivity::class.java)
    }

    // Job 6: the support icon on Login and on Home dials SUPPORT_PHONE.
    @Test
    fun callSupport() {
        // Both activities are built before the loop, and each one's own started-activity queue is
        // cleared and checked.
        for (a in listOf(login(), home())) {
            shadowOf(a).clearNextStartedActivities()
            a.findViewById<View>(if (a is Home) R.id.H_suport else R.id.l_support).performClick()
            val dial = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel" to SUPPORT_PHONE, dial.data!!.scheme to dial.data!!.schemeSpecificPart)
        }
    }

    // Job 7: with the stand-in stopped Splash opens the error screen; "try" returns and Splash logs in once it is back.
    @Test
    fun retryAfterConnectionError() {
        prefs.edit().putString("muser", MANAGER_USER).putString("mpass", MANAGER_PASS).commit()
        // login.php answering an error page opens the error screen too, from Splash and from Login
        StubServer.errorPages += "api05/scmanage/login"
        follow(splash(), ConnectionErrorActivity::class.java)
        val a = login()
        val root = a.window.decorView
        root.v<EditText>(R.id.l_user).setText(MANAGER_USER)
        root.v<EditText>(R.id.l_pass).setText(MANAGER_PASS)
        root.v<Button>(R.id.l_Login).performClick()
        follow(a, ConnectionErrorActivity::class.java)
        // After the error the Login button stays visible, so the user can try again.
        assertEquals(View.VISIBLE, root.v<Button>(R.id.l_Login).visibility)
        StubServer.errorPages.clear()
        StubServer.stop()
        // The controller is kept so that the same Splash instance can be paused, stopped and
        // restarted later.
        val ctrl = Robolectric.buildActivity(Splash_Activity::class.java).setup()
        val err = follow(ctrl.get(), ConnectionErrorActivity::class.java)
        // Splash is stopped, as when the error screen covers it, and StubServer is started again
        // before "try" is tapped.
        ctrl.pause().stop()
        StubServer.start()
        err.findViewById<View>(R.id.cer_try).performClick()
        assertTrue(err.isFinishing)
        // Tapping "try" only finishes the error screen, so reaching Home depends on Splash logging
        // in again once it restarts and resumes.
        ctrl.restart().start().resume()
        follow(ctrl.get(), Home::class.java)
    }

    // Rules: the Login button is enabled only once both fields hold text.
    @Test
    fun loginButtonEnabling() {
        val root = login().window.decorView
        val button = root.v<Button>(R.id.l_Login)
        assertFalse(button.isEnabled)
        root.v<EditText>(R.id.l_user).setText(MANAGER_USER)
        assertFalse(button.isEnabled)
        // One character in each field is enough to enable the button.
        root.v<EditText>(R.id.l_pass).setText("1")
        assertTrue(button.isEnabled)
    }
}
