/*
 * Represents a school class with its grade and student count. It is built from server JSON or from
 * plain ids, and toParam sends it back as JSON.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class ClassRoom() {
    var className = ""
    var gradeName = ""
    var ID = 0
    var grade = 0
    var stCount = 0

    /**
     * Reads gradeID into grade; no constructor here ever sets gradeName.
     */
    constructor(jsonobj: JSONObject):this(){
        ID = jsonobj.getInt("id")
        className = jsonobj.getString("className")
        grade = jsonobj.getInt("gradeID")
        stCount = jsonobj.getInt("stCount")
    }

    constructor(classid: Int, classname: String, grade: Int):this(){
        ID = classid
        className = classname
        this.grade = grade
    }
    /**
     * Leaves grade at 0, which toParam then sends as gradeID.
     */
    constructor(_Cl_ID: Int, _Cl_Name: String):this(){
        ID = _Cl_ID
        className = _Cl_Name
    }
    fun toParam():JSONObject{
        val obj = JSONObject()
        obj.put("id",ID)
        obj.put("className",className)
        obj.put("gradeID",grade)
        // schoolID comes from the selected profile, not from this class.
        obj.put("schoolID", selectedProfile.school.ID)
        return obj
    }
}
