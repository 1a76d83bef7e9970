/*
 * Data shape that Gson fills from the menu JSON: an app name plus bottom-menu entries, each with
 * icon, label, URL and active-state fields.
 */
package f1report.ru.official

import com.google.gson.annotations.SerializedName

data class MenuObject(
        @SerializedName("AppName") var appName: String,
        @SerializedName("BottomMenu") var bottomMenu: List<BottomMenu>
)
{
    data class BottomMenu(
            @SerializedName("ico") var ico: String,
            @SerializedName("menu") var menu: String,
            @SerializedName("url") var url: String,
            @SerializedName("ico_act") var ico_act: String,
            @SerializedName("url_part_act") var url_part_act: String
    )
}
