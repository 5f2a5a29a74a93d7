/*
 * Holds one exam entry for a lesson, filled from a server JSON row whose register and exam dates
 * arrive as Gregorian strings and become PersianDate values. The result fields r_Descripte,
 * r_Score, ex_Avg and r_rate are not read from the JSON, so they keep their defaults unless set
 * elsewhere.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONException
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class StExam {
    var ID = 0
    var Le_ID = 0
    var Exm_Tested = false
    var Exm_Name = ""
    var Exm_Descripte = ""
    var Exm_RegisterDate = PersianDate()
    var Exm_Date = PersianDate()
    var r_Descripte = ""
    /**
     * Starts at -1.0 rather than 0, so an unset score differs from a real zero.
     */
    var r_Score = -1.0
    var ex_Scores = 0.0
    var ex_Avg = 0
    var r_rate = 0
    constructor()

    @Throws(JSONException::class)
    constructor(jsonobj: JSONObject) : this() {
        ID = jsonobj.getInt("id")
        Le_ID = jsonobj.getInt("lessonID")
        Exm_Name = jsonobj.getString("examName")
        Exm_Descripte = jsonobj.getString("descripte")
        val regDate = jsonobj.getString("regDate")
        // Strings of eight characters or fewer keep the default PersianDate(); longer ones are
        // split on dashes into year, month and day.
        if (regDate.length > 8){
            Exm_RegisterDate = PersianDate().initGrgDate(regDate.split("-".toRegex())[0].toInt(),regDate.split("-".toRegex())[1].toInt(),regDate.split("-".toRegex())[2].toInt())
        }
        val examDate = jsonobj.getString("examDate")
        if (examDate.length > 8){
            Exm_Date = PersianDate().initGrgDate(examDate.split("-".toRegex())[0].toInt(),examDate.split("-".toRegex())[1].toInt(),examDate.split("-".toRegex())[2].toInt())
        }
        // Only 1 marks the exam as taken.
        Exm_Tested = jsonobj.getInt("isexamed") == 1
        ex_Scores = jsonobj.getDouble("scores")
    }
}
