package company.it.moneyapp.util

import f1report.ru.official.NetworkManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Runs the call on an io thread and hands its result to Android's main thread; it fails once
 * the connect and read timeouts together have passed.
 */
fun <T> Single<T>.applySchedulersWithTimeout(): Single<T> =
        subscribeOn(Schedulers.io())
                .timeout(NetworkManager.CONNECT_TIMEOUT + NetworkManager.READ_TIMEOUT, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
