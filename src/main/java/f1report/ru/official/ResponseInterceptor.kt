package f1report.ru.official

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hands every request on unchanged and returns its response.
 */
class ResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
