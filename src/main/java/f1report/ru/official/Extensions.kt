package f1report.ru.official

import android.view.View
import com.google.gson.Gson

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

// The one-argument forms take their own JVM names, as they would clash with the extensions.
@JvmName("goneView")
fun gone(view: View) = view.gone()

@JvmName("visibleView")
fun visible(view: View) = view.visible()

fun Any.toJson(): String = Gson().toJson(this)
