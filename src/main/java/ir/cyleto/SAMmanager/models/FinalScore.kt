/*
 * Holds one student's score on a score list: it can be seeded from a ScoreList and a student ID,
 * or partly filled from JSON.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class FinalScore {
    var SL_ID = 0
    var le_ID = 0
    var score = -1.0
    var listName = ""
    var leName = ""
    var Exm_Date = ""
    var descripte = ""
    var ST_ID = ""
    var ID = 0
    var Exm_Tested = false
    var Exm_sum = 0
    var SCo_Avg = 0.0

    constructor() {}

    constructor(_SL: ScoreList, _ST_ID: String) {
        SL_ID = _SL.ID
        le_ID = _SL.lesson.ID
        ST_ID = _ST_ID
    }


    /**
     * Reads only "score" and "listName", so every other field keeps its default, including ID, 0.
     */
    constructor(jsonobj: JSONObject) {
        score = jsonobj.getDouble("score")
        listName = jsonobj.getString("listName")
    }
}
