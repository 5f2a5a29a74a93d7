/*
 * Holds one final exam and converts it both ways between JSON and the object: the JSON constructor
 * reads a server record and turns its Gregorian "yyyy-MM-dd" date into a PersianDate, while
 * toParam builds the outgoing body. toParam takes the school ID from selectedProfile instead of a
 * field, so that profile must be set before it is called.
 */
package ir.cyleto.SAMmanager.models

import java.text.SimpleDateFormat

import kotlin.ranges.IntRange

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class FinalExam {
    var name = ""
    var lessonName = ""
    var exDate = PersianDate()
    var exTime = ""
    var descripte = ""
    var ID = 0
    var grade = 0

    constructor() {}

    constructor(jsonobj: JSONObject) {
        ID = jsonobj.getInt("id")
        name = jsonobj.getString("name")
        this.lessonName = jsonobj.getString("lessonName")
        // getString throws if "exDate" is missing, and parse throws on any text that does not
        // match the pattern, so either one aborts construction.
        val date = SimpleDateFormat("yyyy-MM-dd").parse(jsonobj.getString("exDate"))
        exDate = PersianDate(date)
        // If exTime is shorter than eight characters, removeRange throws and the exception is
        // swallowed, so exTime keeps "" while the other fields still load; for example "08:30:00"
        // becomes "08:30".
        try {
            // drop characters 5..7 (the ":ss" part of an "HH:mm:ss" time)
            exTime = jsonobj.getString("exTime")
                .removeRange(
                    IntRange(5,7))
        } catch (e: Exception) {
        }

        grade = jsonobj.getInt("gradeID")
        descripte = jsonobj.getString("descripte")
    }

    constructor(_lessonName: String, _exDate: PersianDate, _exTime: String) {
        lessonName = _lessonName
        exDate = _exDate
        exTime = _exTime
    }

    fun toParam(): JSONObject {
        val object1 = JSONObject()
        object1.put("id", ID)
        object1.put("name", name)
        // Sends the Date's toString() text, which is not in the "yyyy-MM-dd" form the constructor
        // parses.
        object1.put("exDate", exDate.toDate().toString())
        object1.put("lessonName", lessonName)
        object1.put("exTime", exTime)
        object1.put("descripte", descripte)
        object1.put("gradeID", grade)
        object1.put("schoolID", selectedProfile.school.ID)
        return object1
    }
}
