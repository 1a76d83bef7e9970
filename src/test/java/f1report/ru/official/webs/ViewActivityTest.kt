package f1report.ru.official.webs

import android.webkit.WebView
import android.widget.TextView
import f1report.ru.official.MenuObject
import f1report.ru.official.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A menu of [size] entries: entry i has title "Tab i" and url "https://example.org/i". */
fun menu(size: Int, lastUrl: String? = null) = MenuObject("App", (0 until size).map {
    MenuObject.BottomMenu("ico$it", "Tab $it", if (it == size - 1 && lastUrl != null) lastUrl else "https://example.org/$it", "ico_act$it", "/part$it/")
})

@RunWith(RobolectricTestRunner::class)
class ViewActivityTest {

    private fun start(menu: MenuObject = menu(5)): ViewActivity =
        Robolectric.buildActivity(ViewActivity::class.java,
            ViewActivity.getStartIntent(RuntimeEnvironment.getApplication(), menu)).setup().get()

    private fun ViewActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun opensWithTitlesAndFirstUrl() {
        val activity = start()
        assertEquals(listOf("Tab 0", "Tab 1", "Tab 2", "Tab 3", "Tab 4"),
            listOf(R.id.tvNews, R.id.tvSeasons, R.id.tvCalendar, R.id.tvTiming, R.id.tvExit).map { activity.text(it) })
        assertEquals("https://example.org/0", shadowOf(activity.findViewById<WebView>(R.id.wView)).lastLoadedUrl)
    }
}
