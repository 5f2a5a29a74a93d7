/*
 * Holds a homework entry, built by hand or from a server JSON record, and turns it into a request
 * body that also takes school, class and lesson IDs from selectedProfile and selectedSchedule.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class HomeWorks {

    var HW_Descripte = ""
    var HW_RegDate = ""
    var HW_VisitDate = ""
    var HW_ID = 0
    var isVisited = false

    constructor() {}

    constructor(_HW_Descripte: String, _HW_RegDate: String, _HW_VisitDate: String, _isVisited: Boolean) {
        HW_Descripte = _HW_Descripte
        HW_RegDate = _HW_RegDate
        HW_VisitDate = _HW_VisitDate
        isVisited = _isVisited
    }

    constructor(jsonobj: JSONObject) {
        HW_ID = jsonobj.getInt("id")
        HW_Descripte = jsonobj.getString("descripte")
        HW_RegDate = jsonobj.getString("regDate")
        HW_VisitDate = jsonobj.getString("visitDate")
        // The server sends the visited flag as an integer, so only 1 counts as visited and any
        // other number reads as false.
        isVisited = jsonobj.getInt("isVisited") == 1
    }

    fun toParams(): JSONObject {
        val object1 = JSONObject()
        object1.put("regDate", HW_RegDate)
        object1.put("visitDate", HW_VisitDate)
        // Throws if no schedule is selected. Class and lesson come from the current
        // schedule, and HW_ID is never sent.
        object1.put("schoolID", selectedProfile.school.ID)
        object1.put("classID", selectedSchedule!!.classroom!!.ID)
        object1.put("lessonID", selectedSchedule!!.lesson!!.ID)
        // Sent as a boolean under the lowercase key "isvisited", while it is read from the integer
        // "isVisited".
        object1.put("isvisited", isVisited)
        object1.put("descripte", HW_Descripte)
        return object1
    }
}
