/*
 * Checks how MainActivity reacts to the menu request, using a MockWebServer in place of the menu
 * host and Robolectric's main looper in place of the device. Each test queues the server's answer
 * before building the activity, because the request starts during setup, and then pumps the looper
 * with idleUntil until the result shows. A served menu must finish the activity and start
 * ViewActivity with the menu JSON as an extra. A server error must show the refresh button, and no
 * network must also show a toast.
 */
package f1report.ru.official.ui

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import f1report.ru.official.R
import f1report.ru.official.toJson
import f1report.ru.official.webs.ViewActivity
import f1report.ru.official.webs.menu
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until [done] holds, as the menu answer arrives from an io thread. */
fun idleUntil(done: () -> Boolean): Boolean {
    // Ten-second limit. If the answer never comes, the loop stops and the caller's assertTrue
    // fails instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Re-checks rather than returning true, so a timeout gives false.
    return done()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = MockWebServer()
    /**
     * Built once and used both as the response body and as the exact string expected in the
     * started intent's extra.
     */
    private val menuJson = menu(5).toJson()

    @Before
    fun pointAtServer() {
        // Points the menu request at this server; servedMenuOpensViewActivity confirms it by the
        // path the server records.
        System.setProperty("base.url", server.url("/").toString())
    }

    @After
    fun stopServer() {
        // Cleared so that a later test doesn't inherit this server's url.
        System.clearProperty("base.url")
        server.shutdown()
    }

    private fun opensViewActivity(activity: MainActivity) {
        assertTrue(idleUntil { activity.isFinishing })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ViewActivity::class.java.name, next.component!!.className)
        assertEquals(menuJson, next.getStringExtra("menu_address"))
    }

    @Test
    fun servedMenuOpensViewActivity() {
        server.enqueue(MockResponse().setBody(menuJson))
        opensViewActivity(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("/menu.json", server.takeRequest().path)
    }

    @Test
    fun errorShowsRefreshAndRefreshAsksAgain() {
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val refresh = activity.findViewById<View>(R.id.ivRefresh)
        assertTrue(idleUntil { refresh.visibility == View.VISIBLE })
        // A server error alone gives no toast; the toast belongs to the offline case below.
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        server.enqueue(MockResponse().setBody(menuJson))
        refresh.performClick()
        // The button hides as soon as it is clicked, before the new answer has arrived.
        assertEquals(View.GONE, refresh.visibility)
        opensViewActivity(activity)
    }

    @Test
    fun offlineErrorShowsToast() {
        val connectivity = org.robolectric.RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network and the server shut down, the request fails as if the device were
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        server.shutdown()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(activity.getString(R.string.Internet_connection_bad), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivRefresh).visibility)
    }
}
