/*
 * Models a disciplinary or encouraging entry for one student, either parsed from server JSON or
 * built by hand, and serializes it for sending. The sign of point depends on the path: the manual
 * constructor negates it for disciplinary entries, while the JSON constructor always keeps its
 * absolute value. toParams sends point as stored and takes the school from the selected profile.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Discipline() {
    var ddate = PersianDate()
    var student = Students()
    var teacherID = ""
    var isdiscipline = true
    var subject = ""
    var descripte = ""
    var device = ""
    var ID = 0
    var point= 0

    constructor(_ID:Int,
        _ddate:PersianDate, _studentID:String,
        _device:String, _teacherID:String, _isdiscipline:Boolean, _subject:String, _descripte:String,_point:Int):this(){
        ID=_ID
        ddate = _ddate
        student.studentID = _studentID
        device = _device
        teacherID = _teacherID
        isdiscipline = _isdiscipline
        subject = _subject
        descripte = _descripte
        point = _point
        // disciplinary entries carry a negative point
        if(isdiscipline)point*=-1
    }

    constructor(jsonobj: JSONObject) : this(){
        ID=jsonobj.getInt("id")
        val d:String = jsonobj.getString("ddate")
        // Splits ddate on dashes into three integer parts, read as the Gregorian year, month and
        // day; a missing or non-numeric part throws.
        ddate = PersianDate().initGrgDate(d.split("-".toRegex())[0].toInt(),d.split("-".toRegex())[1].toInt(),d.split("-".toRegex())[2].toInt())
        student.studentID = jsonobj.getString("studentID")
        student.firstName = jsonobj.getString("firstName")
        student.lastName = jsonobj.getString("lastName")
        student.father = jsonobj.getString("father")
        isdiscipline=jsonobj.getInt("isdiscipline")==1
        subject=jsonobj.getString("subject")
        descripte = jsonobj.getString("descripte")
        point = jsonobj.getInt("point")
        // Makes point non-negative whatever isdiscipline is, so -3 becomes 3.
        if(point<0){
            point*=-1
        }
    }

    fun toParams():JSONObject{
        val obj = JSONObject()
        obj.put("id",this.ID)
        obj.put("ddate",this.ddate.toDate().toString())
        obj.put("schoolID",selectedProfile.school.ID)
        // classID and lessonID are always sent as 0 for these entries.
        obj.put("classID",0)
        obj.put("lessonID",0)
        obj.put("studentID",this.student.studentID)
        obj.put("teacherID",this.teacherID)
        if(this.isdiscipline)obj.put("isdiscipline",1)
        else obj.put("isdiscipline",0)
        obj.put("subject",this.subject)
        obj.put("descripte",this.descripte)
        obj.put("point",point)
       return obj
    }
}
