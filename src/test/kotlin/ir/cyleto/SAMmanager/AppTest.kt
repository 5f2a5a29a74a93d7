package ir.cyleto.SAMmanager

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import ir.cyleto.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** Waits for [from] to start [cls] (past Home's permission request), then creates, starts and resumes it as the
     *  system would; the controller lets a test pause, resume or recreate it. */
    fun <T : Activity> followCtl(from: Activity, cls: Class<T>): ActivityController<T> {
        var intent: android.content.Intent? = null
        idleUntil("${cls.simpleName} to start") {
            intent = intent ?: started(from)
            intent != null
        }
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    fun <T : Activity> follow(from: Activity, cls: Class<T>): T = followCtl(from, cls).get()

    /** The next screen [a] started, past Home's permission request. */
    fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    /** Home → Tools tab → the tile [tile], followed to [cls]. */
    fun <T : Activity> tool(tile: Int, cls: Class<T>): ActivityController<T> {
        val h = home()
        val tabs = h.findViewById<TabLayout>(R.id.tabs)
        idleUntil("schedule.php") { tabs.tabCount > 0 }
        tabs.getTabAt(0)!!.select()
        idleUntil("tools tab") { h.findViewById<View>(tile)?.isShown == true }
        h.findViewById<View>(tile).performClick()
        return followCtl(h, cls)
    }

    /** Logs in through the start (saved muser/mpass → Splash_Activity → login.php) and returns the opened Home. */
    fun home(user: String = MANAGER_USER, pass: String = MANAGER_PASS): Home {
        while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit // what an earlier round left
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putString("muser", user).putString("mpass", pass).commit()
        val splash = Robolectric.buildActivity(Splash_Activity::class.java).setup().get()
        return follow(splash, Home::class.java)
    }

    /** Row [i] of [rv], scrolled into view (again on each round, as a late answer may put in a new adapter). */
    fun row(rv: RecyclerView, i: Int): View {
        idleUntil("row $i") { rv.findViewHolderForAdapterPosition(i) != null || run { rv.scrollToPosition(i); false } }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Every visible text under [v], in tree order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
