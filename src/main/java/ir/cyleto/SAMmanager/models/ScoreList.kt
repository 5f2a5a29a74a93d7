/*
 * Holds one score list linking a lesson, classroom and teacher to counts and score totals, built
 * either from a server JSON row or from four chosen objects. The JSON constructor looks up lesson,
 * classroom and teacher by ID in the shared scheduleList, so that list must be loaded first or the
 * empty defaults remain. toParam goes the other way, reducing the list to its name, IDs and the
 * school of selectedProfile.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONException
import org.json.JSONObject

class ScoreList {
    var ID = 0
    var lesson = Lesson()
    var listName = ""
    var classroom = ClassRoom()
    var descripte = ""
    var teacher = Teacher()
    var totalNum = 0
    var registered = 0
    var sumScores = 0.0
    var avgScores = 0.0
    var statuse = 0

    constructor()
    @Throws(JSONException::class)
    constructor(jsonobj: JSONObject) : this() {
        ID = jsonobj.getInt("id")
        listName = jsonobj.getString("listName")
        // Reuse the already loaded schedule objects matching the given IDs. Rows may hold a null
        // classroom, lesson or teacher; with no match the empty default stays.
        classroom = scheduleList.lastOrNull { i -> i.classroom?.ID == jsonobj.getInt("classID") }?.classroom ?: classroom
        // lastOrNull means that when several schedule rows carry the same ID, the last one wins.
        lesson = scheduleList.lastOrNull { i -> i.lesson?.ID == jsonobj.getInt("lessonID") }?.lesson ?: lesson
        teacher = scheduleList.lastOrNull { i -> i.teacher?.ID == jsonobj.getString("teacherID") }?.teacher ?: teacher
        descripte = jsonobj.getString("descripte")
        totalNum = jsonobj.getInt("totalNum")
        registered = jsonobj.getInt("registered")
        sumScores = jsonobj.getDouble("sumScores")
        avgScores = jsonobj.getDouble("avgScores")
        statuse = jsonobj.getInt("statuse")

    }

    /**
     * ID, counts, scores and statuse keep their zero defaults and descripte stays empty here.
     */
    constructor(_teacher: Teacher, _listName: String, _classroom: ClassRoom, _lesson: Lesson) : this() {
        lesson = _lesson
        classroom = _classroom
        listName = _listName
        teacher = _teacher
    }


    /**
     * Only the name and four IDs are written, so ID, descripte, counts and scores never reach this
     * payload.
     */
    fun toParam(): JSONObject {
        val jobj = JSONObject()
        jobj.put("listName", listName)
        jobj.put("classID", classroom.ID)
        jobj.put("lessonID", lesson.ID)
        jobj.put("teacherID", teacher.ID)
        jobj.put("schoolID", selectedProfile.school.ID)
        return jobj
    }

}
