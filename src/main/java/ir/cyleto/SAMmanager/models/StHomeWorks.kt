/*
 * Holds one homework entry for a lesson, filled from a server JSON row, converting its register
 * and visit dates from Gregorian strings to PersianDate values.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONException
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class StHomeWorks {
    var ID = 0
    var Le_ID = 0
    var Descripte = ""
    var RegDate = PersianDate()
    /**
     * The JSON constructor never sets DoHM or r_descripte, so they stay at true and empty.
     */
    var DoHM = true
    var r_descripte = ""
    var visitDate = PersianDate()
    var isVisited = false
    constructor()
    @Throws(JSONException::class)
    constructor(jsonobj: JSONObject) : this() {
        ID = jsonobj.getInt("id")
        Le_ID = jsonobj.getInt("lessonID")
        Descripte = jsonobj.getString("descripte")
        val regDate = jsonobj.getString("regDate")
        // A date string of eight characters or fewer, such as an empty one, leaves the default
        // PersianDate() in place.
        if (regDate.length > 8){
            RegDate = PersianDate().initGrgDate(regDate.split("-".toRegex())[0].toInt(),regDate.split("-".toRegex())[1].toInt(),regDate.split("-".toRegex())[2].toInt())
        }
        val vDate = jsonobj.getString("visitDate")
        if (vDate.length > 8){
            visitDate = PersianDate().initGrgDate(vDate.split("-".toRegex())[0].toInt(),vDate.split("-".toRegex())[1].toInt(),vDate.split("-".toRegex())[2].toInt())
        }
        // Only 1 counts as visited; any other value gives false.
        isVisited = jsonobj.getInt("isVisited") == 1
    }
}
