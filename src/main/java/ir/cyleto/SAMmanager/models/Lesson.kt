package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class Lesson {
    var ID = 0
    var Name = ""
    var Grade = 0
    var Te_ID = ""
    var Te_lName = ""
    var Te_fName = ""
    var Le_Rate = 0
    var Le_Ave = 0

    constructor() {}

    /**
     * Only id, name and grade are read; teacher, rate and average stay at defaults.
     */
    constructor(jsonobj: JSONObject) {
        ID = jsonobj.getInt("id")
        Name = jsonobj.getString("lessonName")
        Grade = jsonobj.getInt("gradeID")
    }

}
