/*
 * Drives ViewActivity in Robolectric with menus built by menu(), and reads the results from
 * Robolectric shadows. The shadows give the WebView's last loaded url, its clients, its history
 * and the started activities. The helpers read the outcome the way the code under test leaves it.
 * icons() reads the icon Glide was asked to load into each tab. link() calls the WebView client's
 * url hook directly and returns whether the app took the link over. dialog() and click() find and
 * press the latest alert. Each test calls start first, since every helper reads the activity it
 * sets.
 */
package f1report.ru.official.webs

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import f1report.ru.official.MenuObject
import f1report.ru.official.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A menu of [size] entries: entry i is "Tab i" at https://example.org/i (or [firstUrl], [lastUrl]), with icons ico{i}, ico_act{i} and url_part_act /part{i}/. */
fun menu(size: Int, firstUrl: String? = null, lastUrl: String? = null) = MenuObject("App", (0 until size).map {
    // First and last urls can be replaced. If size is 1 and both are given, firstUrl wins. For
    // example, menu(5, lastUrl = "close") gives entry 4 the url "close".
    val url = if (it == 0 && firstUrl != null) firstUrl else if (it == size - 1 && lastUrl != null) lastUrl else "https://example.org/$it"
    MenuObject.BottomMenu("ico$it", "Tab $it", url, "ico_act$it", "/part$it/")
})

@RunWith(RobolectricTestRunner::class)
class ViewActivityTest {

    private lateinit var activity: ViewActivity
    private val web get() = activity.findViewById<WebView>(R.id.wView)
    private val icons = listOf(R.id.ivNews, R.id.ivSeasons, R.id.ivCalendar, R.id.ivTiming, R.id.ivExit)
    private val titles = listOf(R.id.tvNews, R.id.tvSeasons, R.id.tvCalendar, R.id.tvTiming, R.id.tvExit)
    private val tabs = listOf(R.id.llNews, R.id.llSeasons, R.id.llCalendar, R.id.llTiming, R.id.llExit)

    private fun start(menu: MenuObject = menu(5)) {
        activity = Robolectric.buildActivity(ViewActivity::class.java,
            ViewActivity.getStartIntent(RuntimeEnvironment.getApplication(), menu)).setup().get()
    }

    /** The icon that Glide was last asked to load into each tab's image view. */
    private fun icons() = icons.map {
        // The Glide tag's text carries "model=<icon>,"; the group takes everything up to the first
        // comma. The !! makes the test fail if a view got no load.
        Regex("model=([^,]*)").find(activity.findViewById<ImageView>(it).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString())!!.groupValues[1]
    }

    // Example: activeOnly(2) is ico0, ico1, ico_act2, ico3, ico4. With null, every tab is
    // inactive.
    private fun activeOnly(tab: Int?) = (0..4).map { if (it == tab) "ico_act$it" else "ico$it" }

    // Calls shouldOverrideUrlLoading directly with a main-frame GET request. true means the
    // activity handled the link itself; false means the WebView loads it.
    private fun link(url: String) = web.let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }) }

    // Returns null for a dialog that was shown and then dismissed, so only an open alert counts.
    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun click(dialog: AlertDialog?, button: Int) {
        dialog!!.getButton(button).performClick()
        // Idles the looper so that work posted by the button's handler runs before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Takes the next started intent off the queue. With none, this yields the text "null".
    private fun started() = shadowOf(activity).nextStartedActivity?.data.toString()

    @Test
    fun opensWithTitlesIconsAndFirstUrl() {
        start()
        assertEquals((0..4).map { "Tab $it" }, titles.map { activity.findViewById<TextView>(it).text.toString() })
        assertEquals(activeOnly(0), icons())
        assertEquals("https://example.org/0", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // The menu's first url is on an outside host, so the user agent keeps no app suffix.
        assertFalse(web.settings.userAgentString.endsWith("F1Report Android Application/4.2"))
    }

    @Test
    fun fifthTitleIsLastEntryAndAgentSuffixOnOwnHost() {
        start(menu(7, firstUrl = "https://www.f1report.ru/news"))
        // Seven entries, yet the fifth title shows the last one, "Tab 6", not "Tab 4".
        assertEquals("Tab 6", activity.findViewById<TextView>(R.id.tvExit).text.toString())
        // With the first url on the app's own site, the suffix is appended after a space.
        assertTrue(web.settings.userAgentString.endsWith(" F1Report Android Application/4.2"))
    }

    @Test
    fun tabsLoadTheirUrlAndBecomeActive() {
        start(menu(5, lastUrl = "https://example.org/last"))
        for (i in 0..4) {
            activity.findViewById<View>(tabs[i]).performClick()
            assertEquals(if (i == 4) "https://example.org/last" else "https://example.org/$i", shadowOf(web).lastLoadedUrl)
            assertEquals(activeOnly(i), icons())
        }
    }

    @Test
    fun closeTabAsksToExitAndOkFinishesCancelStays() {
        start(menu(5, lastUrl = "close"))
        activity.findViewById<View>(R.id.llExit).performClick()
        // An entry whose url is "close" loads nothing; the WebView stays on entry 0.
        assertEquals("https://example.org/0", shadowOf(web).lastLoadedUrl)
        // Cancel keeps the activity; the second click's OK then finishes it.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.llExit).performClick()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateLinksOpenStoreOrRatingDialog() {
        start()
        // "rate-now" goes straight to the store app with no dialog. Plain "rate" asks first.
        assertTrue(link("https://f1report.ru/rate-now"))
        assertEquals("market://details?id=f1report.ru.official", started())
        assertNull(dialog())

        assertTrue(link("https://f1report.ru/rate"))
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=f1report.ru.official", started())
        // After OK, the flag is stored under rate_prefs, read back here with the same name and
        // key.
        assertTrue(activity.getSharedPreferences("rate_prefs", 0).getBoolean("rated_or_dont_show", false))
    }

    @Test
    fun withoutStoreAppRateNowOpensWebStorePage() {
        start()
        val page = "https://play.google.com/store/apps/details?id=f1report.ru.official"
        // With checking on, starting an intent that nothing resolves fails. The store-app intent
        // has no handler here, so the code falls back to the web store page, which resolves to the
        // registered browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertTrue(link("https://f1report.ru/rate-now"))
        assertEquals(page, started())
    }

    @Test
    fun otherLinksLoadInWebViewAndMarkMatchingTab() {
        start()
        // Tab 2 is marked because the url contains its url_part_act, "/part2/". Tab 3 is marked by
        // its exact url, and an outside host marks no tab. Every call returns false, so the
        // WebView loads the link.
        assertFalse(link("https://example.org/news/part2/item"))
        assertEquals(activeOnly(2), icons())
        assertFalse(link("https://example.org/3"))
        assertEquals(activeOnly(3), icons())
        assertFalse(link("https://other.org/"))
        assertEquals(activeOnly(null), icons())
    }

    @Test
    fun backKeyStepsBackAndMarksTabOrAsksToExit() {
        start()
        activity.findViewById<View>(R.id.llCalendar).performClick()
        // Two history entries make back possible once. The first back returns to entry 0 and marks
        // tab 0. The second, with nothing left to go back to, shows the exit dialog without a
        // further goBack.
        listOf("https://example.org/0", "https://example.org/2").forEach { shadowOf(web).pushEntryToHistory(it) }
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(activeOnly(0), icons())
        assertNull(dialog())
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(dialog() != null)
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun fileChooserHandsChosenUriOrNothingToPage() {
        start()
        val chosen = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // A camera app that resolves lets the chooser include a capture intent. The pictures
        // folder must exist for the photo file to be created in it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        val uri = Uri.parse("content://files/photo.jpg")
        // The camera answers with an empty intent: the photo is in the file it was handed.
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(uri), Activity.RESULT_CANCELED to Intent().setData(uri), Activity.RESULT_OK to Intent())) {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { chosen.add(it) }, params))
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
            // Delivering the result through the shadow runs the activity's result handler, which
            // calls back into chosen.
            shadowOf(activity).receiveResult(request.intent, result, data)
        }
        assertArrayEquals(arrayOf(uri), chosen[0])
        assertNull(chosen[1])
        assertTrue(File(chosen[2]!!.single().path!!).isFile)
    }

    @Test
    fun overlayShowsUnderSixtyPercent() {
        start()
        val overlay = listOf(activity.findViewById<View>(R.id.progress), activity.findViewById(R.id.vGreyBackground))
        // 60 percent is the boundary: at 59 the spinner and grey background show, and from 60 both
        // hide.
        shadowOf(web).webChromeClient.onProgressChanged(web, 59)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), overlay.map { it.visibility })
        shadowOf(web).webChromeClient.onProgressChanged(web, 60)
        assertEquals(listOf(View.GONE, View.GONE), overlay.map { it.visibility })
    }
}
