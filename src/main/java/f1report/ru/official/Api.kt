package f1report.ru.official

import io.reactivex.Single
import retrofit2.http.GET

interface Api {

    /**
     * The app's menu: its name and the bottom menu entries, relative to the base url.
     */
    @GET("menu.json")
    fun getMenuJson(): Single<MenuObject>
}
