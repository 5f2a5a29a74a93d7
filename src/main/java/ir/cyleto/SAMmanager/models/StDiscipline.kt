/*
 * Holds one discipline record for a student, filled from a server JSON row, with its Gregorian
 * date string turned into a PersianDate.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONException
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class StDiscipline {
    var ID = 0
    var Dp_Descripte = ""
    var DP_Subject = ""
    var Dp_Date = PersianDate()
    var Dp_Points = 0
    var Le_ID = 0
    var Te_ID = 0
    var IsDiscipline = false
    constructor()
    @Throws(JSONException::class)
    constructor(jsonobj: JSONObject) : this() {
        ID = jsonobj.getInt("id")
        Le_ID = jsonobj.getInt("lessonID")
        Te_ID = jsonobj.getInt("teacherID")
        val strdate = jsonobj.getString("ddate")
        // The date is read as dash-separated year, month and day; a string of eight characters or
        // fewer, such as an empty one, keeps the default PersianDate().
        if (strdate.length> 8){
            Dp_Date = PersianDate().initGrgDate(strdate.split("-".toRegex())[0].toInt(),strdate.split("-".toRegex())[1].toInt(),strdate.split("-".toRegex())[2].toInt())
        }
        // The sign is dropped, so -3 and 3 both store 3.
        Dp_Points = Math.abs(jsonobj.getInt("point"))
        Dp_Descripte = jsonobj.getString("descripte")
        DP_Subject = jsonobj.getString("subject")
        // Only 1 gives true; any other number gives false.
        IsDiscipline = jsonobj.getInt("isdiscipline") == 1

    }

}
