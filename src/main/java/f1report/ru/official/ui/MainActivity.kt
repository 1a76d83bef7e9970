/*
 * Start screen that requests the menu JSON and, on success, closes itself and opens ViewActivity
 * with the result. On failure it shows a refresh button that repeats the request. Each request's
 * subscription goes into a CompositeDisposable that is cleared in onDestroy.
 */
package f1report.ru.official.ui

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import company.it.moneyapp.util.applySchedulersWithTimeout
import f1report.ru.official.NetworkManager
import f1report.ru.official.R
import f1report.ru.official.gone
import f1report.ru.official.visible
import f1report.ru.official.webs.ViewActivity
import io.reactivex.disposables.CompositeDisposable

class MainActivity : AppCompatActivity() {

    private val mCompositeDisposable = CompositeDisposable()

    private lateinit var ivRefresh: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ivRefresh = findViewById(R.id.ivRefresh)
        checkConnectionToServerUrl()
        setOnClickListener()
    }

    private fun setOnClickListener() {
        ivRefresh.setOnClickListener {
            // The button is hidden while a retry runs, and only the error handler shows it again.
            gone(ivRefresh)
            checkConnectionToServerUrl()
        }
    }

    private fun checkConnectionToServerUrl() {
        val disposable = NetworkManager.api()
                .getMenuJson()
                .applySchedulersWithTimeout()
                .subscribe(
                        { menuObject ->
                            finish()
                            // finish() is called first so that Back from ViewActivity does not
                            // return to this screen.
                            startActivity(ViewActivity.getStartIntent(this, menuObject))
                        },
                        { throwable ->
                            visible(ivRefresh)
                            // With a connected network the error is only printed to the log, and
                            // the toast appears only when no network is connected.
                            if (isOnline(this)) {
                                throwable.printStackTrace()
                            } else {
                                Toast.makeText(this, getString(R.string.Internet_connection_bad), Toast.LENGTH_SHORT).show()
                            }
                        }
                )
        mCompositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        // Clearing disposes pending requests so their handlers do not run against a destroyed
        // activity.
        mCompositeDisposable.clear()
        super.onDestroy()
    }

    private fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnected)
    }

}
