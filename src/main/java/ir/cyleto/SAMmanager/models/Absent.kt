/*
 * Holds one absence record for a student in a given school, class, lesson, day and time slot, and
 * turns it into a JSON body for the server. An object is built empty or through the full
 * constructor, then serialized by toParams.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class Absent() {
    var Ab_id = -1
    var Ab_date = ""
    var studentID = ""
    var dayNum = -1
    var timeNum = -1
    var isAbsent = true
    var descripte = ""
    var schoolID = 0
    var classID = 0
    var lessonID = 0

    constructor(
        _Ab_date: String,
        _schoolID: Int,
        _classID: Int,
        _studentID: String,
        _lessonID: Int,
        _dayNum: Int,
        _timeNum: Int,
        _isAbsent: Boolean,
        _descripte: String
    ) : this() {
        // The full constructor sets the id to 1, so toParams always includes "id"; only a
        // default-built object keeps -1 and leaves "id" out.
        Ab_id = 1
        Ab_date = _Ab_date
        schoolID = _schoolID
        classID = _classID
        studentID = _studentID
        lessonID = _lessonID
        dayNum = _dayNum
        timeNum = _timeNum
        isAbsent = _isAbsent
        descripte = _descripte
    }

    fun toParams(): JSONObject {
        val obj = JSONObject()
        if (Ab_id > -1) obj.put("id", Ab_id)
        obj.put("aDate", Ab_date)
        obj.put("schoolID", schoolID)
        obj.put("classID", classID)
        obj.put("studentID", studentID)
        obj.put("lessonID", lessonID)
        obj.put("dayNum", dayNum)
        obj.put("timeNum", timeNum)
        // isAbsent is sent as the integer 1 or 0, not as a JSON boolean.
        obj.put("isabsent", if (isAbsent) 1 else 0)
        obj.put("descripte", descripte)
        return obj
    }
}
