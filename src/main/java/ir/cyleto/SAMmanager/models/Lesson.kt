/*
 * Holds a lesson, with its ID, name and grade read from JSON.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class Lesson {
    var ID = 0
    var name = ""
    var Grade = 0
    var te_ID = ""
    var te_lName = ""
    var te_fName = ""
    var le_Rate = 0
    var le_Ave = 0

    constructor() {}

    /**
     * The teacher, rate and average fields keep their defaults here.
     */
    constructor(jsonobj: JSONObject) {
        ID = jsonobj.getInt("id")
        name = jsonobj.getString("lessonName")
        Grade = jsonobj.getInt("gradeID")
    }

}
