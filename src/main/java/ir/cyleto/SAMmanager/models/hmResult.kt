/*
 * Holds one student's homework result and builds the JSON object that is sent for it. The JSON
 * constructor sets only the record id, the student and the description, so hm_id stays 0 and doHM
 * stays false.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class hmResult {
    var hm_id:Int=0
    var studentID=""
    var descripte=""
    var doHM=false
    var R_id=0
    constructor()
    constructor(_hm_id:Int,_studentID:String,_descripte:String,_doHM:Boolean) {
        hm_id=_hm_id
        studentID = _studentID
        descripte=_descripte
        doHM=_doHM
    }
    /** مدلی برای ابجکت **/
    constructor(jsonobj: JSONObject){
        R_id=jsonobj.getInt("id")
        studentID = jsonobj.getString("studentID")
        descripte=jsonobj.getString("descripte")
    }

    fun toParams(): JSONObject {

        val params=JSONObject()
        // R_id is set only by the JSON constructor, so the other constructors send id 0.
        params.put("id",R_id)
        params.put("homeworkID",hm_id)
        params.put("studentID",studentID)
        params.put("descripte",descripte)
        // doHM goes out as the number 1 or 0, not as a JSON boolean.
        params.put("dohm",if(doHM)1 else 0)
        return params
    }
}
