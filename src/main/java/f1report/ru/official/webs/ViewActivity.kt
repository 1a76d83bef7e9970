/*
 * Shows a web site in a WebView under a bottom bar of up to five buttons, built from a MenuObject
 * passed as JSON in the start Intent. onCreate decodes the menu, fills the bar's labels and icons,
 * then sets up the WebView and loads the first menu entry's URL. Bar taps, in-page navigation and
 * back presses all go through chooseAndChangeSelectInBottomMenuByUrl, which keeps the matching
 * button showing its active icon. File inputs in the page open a chooser with an optional camera
 * capture, and the WebView's pending callback waits in mFilePathCallback until onActivityResult
 * answers it.
 */
package f1report.ru.official.webs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import f1report.ru.official.MenuObject
import f1report.ru.official.R
import f1report.ru.official.gone
import f1report.ru.official.toJson
import f1report.ru.official.visible

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class ViewActivity : AppCompatActivity() {
    private val TAG = "ViewActivity"
    /**
     * Holds the JSON from the start Intent at first, then is overwritten in onCreate with the
     * first bottom menu URL, which load() and the user-agent host check read.
     */
    private var mMenuObjectString: String? = ""
    lateinit var mMenuObject: MenuObject
    private lateinit var wView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var vGreyBackground: View

    private lateinit var tvNews: TextView
    private lateinit var tvSeasons: TextView
    private lateinit var tvCalendar: TextView
    private lateinit var tvTiming: TextView
    private lateinit var tvExit: TextView

    private lateinit var ivNews: ImageView
    private lateinit var ivSeasons: ImageView
    private lateinit var ivCalendar: ImageView
    private lateinit var ivTiming: ImageView
    private lateinit var ivExit: ImageView

    private lateinit var llNews: LinearLayout
    private lateinit var llSeasons: LinearLayout
    private lateinit var llCalendar: LinearLayout
    private lateinit var llTiming: LinearLayout
    private lateinit var llExit: LinearLayout

    // CALLBACKS FOR FILE PICKER
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Tags the chooser launched in onShowFileChooser so onActivityResult can tell its result apart
     * from any other.
     */
    private val FILE_CHOOSER_REQUEST_CODE = 1
    /**
     * Set to a "file:" path before the camera starts and read back when the camera result carries
     * no data.
     */
    private var mCameraPhotoPath: String? = null

    private lateinit var mPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        mPref = getSharedPreferences("presName", MODE_PRIVATE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        wView = findViewById(R.id.wView)
        progress = findViewById(R.id.progress)
        vGreyBackground = findViewById(R.id.vGreyBackground)
        tvNews = findViewById(R.id.tvNews)
        tvSeasons = findViewById(R.id.tvSeasons)
        tvCalendar = findViewById(R.id.tvCalendar)
        tvTiming = findViewById(R.id.tvTiming)
        tvExit = findViewById(R.id.tvExit)
        ivNews = findViewById(R.id.ivNews)
        ivSeasons = findViewById(R.id.ivSeasons)
        ivCalendar = findViewById(R.id.ivCalendar)
        ivTiming = findViewById(R.id.ivTiming)
        ivExit = findViewById(R.id.ivExit)
        llNews = findViewById(R.id.llNews)
        llSeasons = findViewById(R.id.llSeasons)
        llCalendar = findViewById(R.id.llCalendar)
        llTiming = findViewById(R.id.llTiming)
        llExit = findViewById(R.id.llExit)

        // The key is the same constant getStartIntent writes under, so the two must stay in step.
        mMenuObjectString = intent.getStringExtra(MENU_OBJECT_INTENT)
        val gson = Gson()

        val type = object : TypeToken<MenuObject>() {}.type

        mMenuObject = gson.fromJson<MenuObject>(mMenuObjectString, type)

        // first() throws on an empty bottomMenu, and initBottomText below indexes 0 to 3, so the
        // menu needs at least four entries.
        mMenuObjectString = mMenuObject.bottomMenu.first().url
        Log.i("got menu obj: ", mMenuObject.toString())

        initBottomMenu()
        // Must run before initWebView, because onPageFinished calls
        // CookieSyncManager.getInstance(), which fails if no instance was created.
        CookieSyncManager.createInstance(this)

        initWebView()
    }

    private fun initBottomMenu() {
        initBottomImage()
        initBottomText()
        setBottomMenuClickListeners()
    }

    private fun initBottomText() {
        tvNews.text = mMenuObject.bottomMenu[0].menu
        tvSeasons.text = mMenuObject.bottomMenu[1].menu
        tvCalendar.text = mMenuObject.bottomMenu[2].menu
        tvTiming.text = mMenuObject.bottomMenu[3].menu
        // The last entry always labels the Exit slot, whatever the list length; with exactly four
        // entries, Timing and Exit both show entry 3.
        tvExit.text = mMenuObject.bottomMenu[mMenuObject.bottomMenu.size - 1].menu
    }

    private fun initBottomImage() {
        setDefaultAllButtons()
        // Starts with the first button active, matching the first URL that onCreate loads.
        setSelectButtonNumber(0, ivNews)
    }

    private fun setBottomMenuClickListeners() {
        llNews.setOnClickListener {
            wView.loadUrl(mMenuObject.bottomMenu[0].url)
            setSelectButtonNumber(0, ivNews)
        }
        llSeasons.setOnClickListener {
            wView.loadUrl(mMenuObject.bottomMenu[1].url)
            setSelectButtonNumber(1, ivSeasons)
        }
        llCalendar.setOnClickListener {
            wView.loadUrl(mMenuObject.bottomMenu[2].url)
            setSelectButtonNumber(2, ivCalendar)
        }
        llTiming.setOnClickListener {
            wView.loadUrl(mMenuObject.bottomMenu[3].url)
            setSelectButtonNumber(3, ivTiming)
        }
        // Captured once here, so the Exit button keeps using the last index of the menu as decoded
        // in onCreate.
        val lastIndex = mMenuObject.bottomMenu.size - 1
        llExit.setOnClickListener {
            val menu: MenuObject.BottomMenu = mMenuObject.bottomMenu[lastIndex]
            // The value "close" is a marker rather than a page: it asks for confirmation and
            // finishes instead of loading anything.
            if (menu.url == "close") {
                exitDialog()
            } else {
                wView.loadUrl(menu.url)
                // Uses the index-based overload, which skips the highlight when lastIndex is 5 or
                // more, as only five image views exist.
                setSelectButtonNumber(lastIndex)
            }

        }
    }

    /**
     * Resets each button to its inactive icon; with three menu entries only the first three image
     * views are loaded and the rest keep their old image.
     */
    private fun setDefaultAllButtons() {
        val size = mMenuObject.bottomMenu.size
        val views = listOf(ivNews, ivSeasons, ivCalendar, ivTiming, ivExit)
        for (i in 0 until size.coerceAtMost(views.size)) {
            Glide.with(this)
                .load(mMenuObject.bottomMenu[i].ico)
                .into(views[i])
        }
    }


    /**
     * Clears every icon first so at most one button shows its active image afterwards.
     */
    private fun setSelectButtonNumber(btnNumber: Int, elementImageView: ImageView) {
        setDefaultAllButtons()
        Glide.with(this)
            .load(mMenuObject.bottomMenu[btnNumber].ico_act)
            .into(elementImageView)
    }

    private fun setSelectButtonNumber(btnNumber: Int) {
        setDefaultAllButtons()
        val views = listOf(ivNews, ivSeasons, ivCalendar, ivTiming, ivExit)
        // Guard for menus longer than five: with seven entries, index 6 gets no active icon after
        // the reset.
        if (btnNumber < views.size)
            Glide.with(this)
                .load(mMenuObject.bottomMenu[btnNumber].ico_act)
                .into(views[btnNumber])
    }

    /**
     * OK finishes the activity; Cancel only closes the dialog and leaves the page in place.
     */
    private fun exitDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.Exit))
            .setMessage(getString(R.string.are_you_sure_to_exit))
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ -> finish() }
            .setNegativeButton(
                android.R.string.cancel
            ) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /***
     * Диалог оценки приложения
     */
    private fun showRateDialog() {
        // Not cancelable, so only the two buttons close it; the positive button opens the store
        // page and then records a flag in a separate preferences file.
        AlertDialog.Builder(this)
            .setTitle("Оцените приложение")
            .setMessage("Нравится F1Report? Поставьте нам пять звёзд в Google Play! Отдельное спасибо, если оставите комментарий — это очень помогает развитию проекта!")
            .setPositiveButton("Оценить") { _, _ ->
                // Переход на страницу приложения в Google Play
                try {
                    // If both launches fail, the exception from the fallback is not caught and the
                    // flag below is never written.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=f1report.ru.official")
                        )
                    )
                } catch (e: Exception) {
                    // Если не удалось, открываем в браузере
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=f1report.ru.official")
                        )
                    )
                }

                // Запоминаем, что пользователь перешёл к оценке
                getSharedPreferences("rate_prefs", MODE_PRIVATE)
                    .edit()
                    .putBoolean("rated_or_dont_show", true)
                    .apply()
            }
            .setNegativeButton("Закрыть") { _, _ ->
                // Просто закрываем диалог
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Tries the store app's market scheme first; when no activity handles it, startActivity throws
     * and the https page opens in a browser instead.
     */
    private fun openGooglePlay() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=f1report.ru.official")
                )
            )
        } catch (e: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=f1report.ru.official")
                )
            )
        }
    }

    private fun initWebView() {
        wView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progress.progress = newProgress
                // The bar and grey cover hide once loading reaches 60: at 45 they stay visible, at
                // 60 or more both are gone.
                if (newProgress >= 60) {
                    progress.gone()
                    vGreyBackground.gone()
                } else {
                    progress.visible()
                    vGreyBackground.visible()
                }
            }

            override fun onShowFileChooser(
                wView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null) {
                    // A chooser still waiting gets null, telling the page it was cancelled before
                    // the new callback takes its place.
                    mFilePathCallback!!.onReceiveValue(null)
                }
                mFilePathCallback = filePathCallback

                /*
                open and intent chooser for both the camera and the
                default android file picker
             */
                var takePictureIntent: Intent? = null
                takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                // The camera option is offered only when some activity can handle image capture.
                if (takePictureIntent.resolveActivity(packageManager) != null) {
                    // Create the File where the photo should go
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        // Puts whatever path the field held before this call, since the new path
                        // is assigned further down.
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) { // Error occurred while creating the File

                        Log.e(TAG, "Image file creation failed", ex)
                    }
                    if (photoFile != null) {
                        // mCameraPhotoPath keeps a "file:" URI. onActivityResult uses it when the
                        // camera returns no data, because the photo was written to EXTRA_OUTPUT.
                        mCameraPhotoPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        // Dropping the camera intent when no file could be made avoids a capture
                        // with nowhere to write the photo.
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"

                val intentArray: Array<Intent?> = if (takePictureIntent != null) {
                    arrayOf<Intent?>(takePictureIntent)
                } else {
                    // Without a camera intent, the extra list holds one empty Intent in place of a
                    // capture option.
                    arrayOf<Intent?>(Intent())
                }

                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                // onActivityResult matches this request code before passing results to
                // mFilePathCallback.
                startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
                // Returning true tells the WebView that filePathCallback will be answered later,
                // here from onActivityResult.
                return true
            }
        }

        wView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString()
                // The rate-now check comes first because any rate-now URL also contains the
                // shorter rate marker and would otherwise open the dialog.
                if (url.contains("f1report.ru/rate-now")) {
                    openGooglePlay()
                    return true
                }

                if (url.contains("f1report.ru/rate")) {
                    showRateDialog()
                    return true
                }

                chooseAndChangeSelectInBottomMenuByUrl(url)
                // Delegates to the private overload, which returns false so the WebView loads the
                // URL itself.
                return shouldOverrideUrlLoading(url)
            }

            @Deprecated("shouldOverrideUrlLoading")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                val finalUrl = url ?: ""
                if (finalUrl.contains("f1report.ru/rate-now")) {
                    openGooglePlay()
                    return true
                }

                if (finalUrl.contains("f1report.ru/rate")) {
                    showRateDialog()
                    return true
                }

                chooseAndChangeSelectInBottomMenuByUrl(finalUrl)
                return shouldOverrideUrlLoading(finalUrl)
            }

            private fun shouldOverrideUrlLoading(url: String): Boolean {
                chooseAndChangeSelectInBottomMenuByUrl(Uri.parse(url).toString())

                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                val cookieManager = CookieManager.getInstance()
                // Third-party cookies are allowed on each finished page, then synced so stored
                // cookies are written out.
                cookieManager.setAcceptThirdPartyCookies(wView, true)
                CookieSyncManager.getInstance().startSync()
                CookieSyncManager.getInstance().sync()
                super.onPageFinished(view, url)
            }

        }
        // With true, the disk cache is cleared too, so each start of the activity fetches pages
        // again.
        wView.clearCache(true)
        wView.clearHistory()

        wView.settings.javaScriptEnabled = true
        wView.settings.useWideViewPort = true
        wView.settings.javaScriptCanOpenWindowsAutomatically = true
        wView.settings.builtInZoomControls = true
        wView.settings.displayZoomControls = false
        wView.settings.domStorageEnabled = true

        // host can be null for a URL without one, which makes the check false; contains() also
        // lets subdomains of the two hosts match.
        if (Uri.parse(mMenuObjectString).host?.let {
                listOf("f1report.ru", "www.f1report.ru").any { host ->
                    it.contains(host)
                }
            } == true)
            // Extends the existing agent string rather than replacing it, so the site can tell the
            // app apart from a browser.
            wView.settings.userAgentString =
                wView.settings.userAgentString + " F1Report Android Application/4.2"

        load()
    }

    private fun chooseAndChangeSelectInBottomMenuByUrl(url: String) {
        var isPartActExist = false
        mMenuObject.bottomMenu.forEachIndexed { index, subMenu ->
            if ((url.contains(subMenu.url_part_act) && subMenu.url_part_act.length > 0) || url == subMenu.url) {
                // Each call resets all icons first, so if entries 1 and 3 both match, only entry 3
                // stays highlighted.
                setSelectButtonNumber(index)
                isPartActExist = true
            }
        }

        if (!isPartActExist) {
            // No match leaves every button inactive.
            setDefaultAllButtons()
        }

    }

    private fun load() {
        mMenuObjectString?.let {
            wView.loadUrl(it)
        }
    }

    override fun onBackPressed() {
        if (wView.canGoBack()) {
            val backForwardList = wView.copyBackForwardList()
            // Reads the entry at the current index, so the bar reflects the page still shown.
            val historyUrl = backForwardList.getItemAtIndex(backForwardList.currentIndex).url!!

            chooseAndChangeSelectInBottomMenuByUrl(historyUrl)
        } else {
            exitDialog()
        }
    }

    /**
     * Answers the callback saved in onShowFileChooser with a single URI or null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        var results: Array<Uri>? = null

        // Check that the response is a good one
        if (resultCode == RESULT_OK) {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                if (mFilePathCallback == null) {
                    return
                }
                if (intent?.dataString == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        // The camera wrote to EXTRA_OUTPUT, so the path saved before launch stands
                        // in for the missing data.
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                    }
                } else {
                    // A picked file arrives as the result's data URI.
                    results = arrayOf(Uri.parse(intent.dataString))
                }
            }
        }
        // Any cancelled or unmatched result reaches here with results still null, which tells the
        // page nothing was chosen. Clearing mFilePathCallback lets the next chooser start fresh.
        mFilePathCallback?.onReceiveValue(results)
        // Clearing the field lets the next chooser start without a stale callback.
        mFilePathCallback = null
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        // createTempFile puts random digits between the timestamp prefix and ".jpg", so two photos
        // in the same second still get different names; it throws IOException if the Pictures
        // folder cannot be written.
        return File.createTempFile(
            imageFileName,
            ".jpg",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        )
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down action is handled here, and it is consumed by returning true.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.action == KeyEvent.ACTION_DOWN) {
            if (wView.canGoBack()) {
                // The list is copied before goBack so currentIndex still points at the page being
                // left.
                val backForwardList = wView.copyBackForwardList()
                wView.goBack()
                // goBack() finishes later, so the highlight is synced to the entry before the
                // current one in the list copied ahead of it.
                val historyUrl = backForwardList.getItemAtIndex(backForwardList.currentIndex - 1).url!!

                chooseAndChangeSelectInBottomMenuByUrl(historyUrl)
            } else {
                exitDialog()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val MENU_OBJECT_INTENT = "menu_address"

        /**
         * Serializes the menu with toJson so onCreate can rebuild it with Gson under the same key.
         */
        fun getStartIntent(context: Context, menuObj: MenuObject): Intent {
            val intent = Intent(context, ViewActivity::class.java)
            intent.putExtra(MENU_OBJECT_INTENT, menuObj.toJson())
            return intent
        }
    }
}
