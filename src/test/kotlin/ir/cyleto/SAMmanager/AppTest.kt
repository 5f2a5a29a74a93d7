package ir.cyleto.SAMmanager

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.cyleto.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared start of the job tests: the backend stand-in from its seed, no saved login. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** The seed's manager (stubs/server/seed.json). */
        const val MANAGER_USER = "0010000000"
        const val MANAGER_PASS = "1234"
    }

    @Before
    fun startBackend() {
        StubServer.start()
        StubServer.reset()
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().clear().commit()
    }

    /** Runs the main looper (and the clock) until [cond] holds: Volley answers arrive on other threads. */
    fun idleUntil(what: String, timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits for [from] to start [cls], then creates, starts and resumes it as the system would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        var intent: android.content.Intent? = null
        idleUntil("${cls.simpleName} to start") {
            intent = intent ?: shadowOf(from).nextStartedActivity
            intent != null
        }
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Logs in through the start (saved muser/mpass → Splash_Activity → login.php) and returns the opened Home. */
    fun home(user: String = MANAGER_USER, pass: String = MANAGER_PASS): Home {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putString("muser", user).putString("mpass", pass).commit()
        val splash = Robolectric.buildActivity(Splash_Activity::class.java).setup().get()
        return follow(splash, Home::class.java)
    }

    /** Every visible text under [v], in tree order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
