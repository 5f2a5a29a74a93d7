/*
 * Holds one student's result for one exam, with score starting at -1.0 until it is set. The JSON
 * constructor reads the result's id but not the exam ID, so ex_id stays 0 unless it is set
 * separately.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class exResults {
    var R_id = 0
    var ex_id = 0
    var studentID = ""
    var score = -1.0
    var descripte = ""

    constructor() {}

    constructor(_ex_id: Int, _studentID: String, _Score: Double, _descripte: String) {
        ex_id = _ex_id
        score = _Score
        studentID = _studentID
        descripte = _descripte
    }

    internal constructor(jsonobj: JSONObject) {
        R_id = jsonobj.getInt("id")
        studentID= jsonobj.getString("studentID")
        descripte = jsonobj.getString("descripte")
        score = jsonobj.getDouble("score")
    }

    fun toParams(): JSONObject {
        val obj = JSONObject()
        obj.put("examID", ex_id)
        obj.put("score", score)
        obj.put("studentID", studentID)
        // The lesson ID comes from the global selectedSchedule, so a schedule with a lesson must
        // be selected before this call, or the !! throws.
        obj.put("lessonID", selectedSchedule!!.lesson!!.ID)
        obj.put("descripte", descripte)
        return obj
    }
}
