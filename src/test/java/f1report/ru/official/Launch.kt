package f1report.ru.official

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import f1report.ru.official.ui.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a phone would, with Robolectric as the phone: README's start command runs it
 * (not part of the test run) against the stub menu server, and it prints what the user sees.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val main = Robolectric.buildActivity(launcher, launch).setup().get()
        val refresh = main.findViewById<View>(R.id.ivRefresh)
        idleUntil { main.isFinishing || refresh.visibility == View.VISIBLE }
        if (!main.isFinishing) {
            println("Menu server unreachable: the refresh button shows.")
            return
        }
        val next = shadowOf(main).nextStartedActivity
        val web = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        val tabs = listOf(R.id.tvNews, R.id.tvSeasons, R.id.tvCalendar, R.id.tvTiming, R.id.tvExit)
        println("Tabs: " + tabs.joinToString(" | ") { web.findViewById<TextView>(it).text })
        println("WebView loaded: " + shadowOf(web.findViewById<WebView>(R.id.wView)).lastLoadedUrl)
    }
}
