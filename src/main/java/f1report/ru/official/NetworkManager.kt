/*
 * Builds the Retrofit Api used to load the menu, on an OkHttp client with a response interceptor
 * and logging, a lenient Gson converter and RxJava 2 call adapters.
 */
package f1report.ru.official

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkManager {

    /**
     * Both values are in seconds, as passed with TimeUnit.SECONDS below.
     */
    const val CONNECT_TIMEOUT = 120L
    const val READ_TIMEOUT = 100L
    // The system property base.url points the app at another menu server, such as a local one.
    private val BASE_URL_PROD: String
        get() = System.getProperty("base.url", "https://news-portal.example/")


    /**
     * Each call builds a new client, Gson and Retrofit instance, and nothing is cached between
     * calls.
     */
    fun api(): Api {
        // Debug builds log full request and response bodies, and other builds log nothing.
        val loggingLevel = if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.NONE
        }

        //build http client
        val interceptor = HttpLoggingInterceptor().setLevel(loggingLevel)
        // ResponseInterceptor is added first, so it sees each request before logging does and each
        // response after logging does.
        val httpClient = OkHttpClient.Builder()
                .addInterceptor(ResponseInterceptor())
                .addInterceptor(interceptor)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .build()

        // CREATE GSON
        val gson: Gson = GsonBuilder()
                .setLenient()
                .create()


        // The base URL is read from the system property on every call.
        val builder = Retrofit.Builder().baseUrl(BASE_URL_PROD)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

        val retrofit = builder.build()
        return retrofit.create(Api::class.java)
    }
}
