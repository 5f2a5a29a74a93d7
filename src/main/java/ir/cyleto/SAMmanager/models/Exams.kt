/*
 * Holds one exam record, filled either from explicit values or from a JSONObject whose keys map
 * onto the fields. toParams turns the record back into a JSONObject and adds school, class and
 * lesson IDs taken from shared selection state rather than from the record. The isexamed flag is
 * read as an integer but written back as a boolean.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class Exams() {

    var Ex_Descripte: String = ""
    var Ex_RegDate: String = ""
    var Ex_examDate: String = ""
    var isExamed: Boolean = false
    var Ex_Name: String = ""
    var Scores: Int = 0
    var Ex_ID: Int = 0

    /**
     * This constructor sets every field except Ex_ID, which stays at 0.
     */
    constructor(_Ex_Descripte: String, _Ex_RegDate: String, _Ex_examDate: String, _isExamed: Boolean, _Ex_Name: String, _Scores: Int) : this() {
        this.Ex_Descripte = _Ex_Descripte
        this.Ex_RegDate = _Ex_RegDate
        this.Ex_examDate = _Ex_examDate
        this.isExamed = _isExamed
        this.Ex_Name = _Ex_Name
        this.Scores = _Scores
    }

    /**
     * Each getInt or getString call throws JSONException when its key is missing.
     */
    constructor(jsonobj: JSONObject) : this() {

        this.Ex_ID = jsonobj.getInt("id")
        this.Ex_Descripte = jsonobj.getString("descripte")
        this.Ex_RegDate = jsonobj.getString("regDate")
        this.Ex_examDate = jsonobj.getString("examDate")
        // Only 1 gives true; 0 or any other number gives false.
        this.isExamed = jsonobj.getInt("isexamed") == 1
        this.Ex_Name = jsonobj.getString("examName")
        this.Scores = jsonobj.getInt("scores")


    }

    // School, class and lesson are taken from the currently selected profile and schedule.
    fun toParams(): JSONObject {
        val jsonObject = JSONObject()
        // Ex_ID is 0 for records built with the six-argument constructor.
        jsonObject.put("id", Ex_ID)
        jsonObject.put("regDate", Ex_RegDate)
        jsonObject.put("examDate", Ex_examDate)
        // Each !! throws NullPointerException when no schedule, classroom or lesson is selected.
        jsonObject.put("schoolID", selectedProfile.school.ID)
        jsonObject.put("classID", selectedSchedule!!.classroom!!.ID)
        jsonObject.put("lessonID", selectedSchedule!!.lesson!!.ID)
        // This writes a JSON boolean, not the 0/1 integer that the JSON constructor reads for the
        // same key.
        jsonObject.put("isexamed", isExamed)
        jsonObject.put("descripte", Ex_Descripte)
        jsonObject.put("scores", Scores)
        jsonObject.put("examName", Ex_Name)
        return jsonObject
    }


}
