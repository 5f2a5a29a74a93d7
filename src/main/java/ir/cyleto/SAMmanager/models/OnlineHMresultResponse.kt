/*
 * Gson wrapper for a response that holds homework results under "hmr" and the related students
 * under "students". Both start as empty lists.
 */
package ir.cyleto.SAMmanager.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class OnlineHMresultResponse () {

    @SerializedName("hmr")
    var hmrList = ArrayList<OnlineHMresult>()

    @SerializedName("students")
    var studentsList = ArrayList<Students>()

}
