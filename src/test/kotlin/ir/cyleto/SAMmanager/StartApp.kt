package ir.cyleto.SAMmanager

import android.app.Activity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): runs Splash_Activity under Robolectric against the backend stand-in,
 * follows it to the screen it opens and prints what that screen shows.
 * With -Dsam.user/-Dsam.pass it first saves that login, as an earlier session would have.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val user = System.getProperty("sam.user")
        if (user != null) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("muser", user).putString("mpass", System.getProperty("sam.pass", "")).commit()
        }
        val splash = Robolectric.buildActivity(Splash_Activity::class.java).setup().get()
        var next: android.content.Intent? = null
        idleUntil("Splash_Activity to open a screen") { next = shadowOf(splash).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next!!.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(cls, next).setup().get()
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        println("Opened: ${cls.simpleName}")
        texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
