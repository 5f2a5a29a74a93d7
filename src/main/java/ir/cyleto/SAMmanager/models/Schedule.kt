/*
 * Builds one timetable slot from JSON. It resolves the classroom, lesson and teacher ids against
 * lists that are already loaded, and stores the day and time numbers.
 */
package ir.cyleto.SAMmanager.models

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Schedule() {

    var Scd_ID: Int = 0
    var scd_DayNum: Int = 0
    var scd_TimeNum  : Int = 0
    var scd_RollCall: Boolean = false
    var scd_Selected: Boolean = false
    var date : PersianDate
    var classroom: ClassRoom? = ClassRoom()
    var lesson: Lesson? = Lesson()
    var teacher: Teacher? = Teacher()


    /**
     * Runs before the JSON constructor body because that constructor delegates to this(). Date is
     * therefore always the current moment in the default time zone and is never read from JSON.
     */
    init {
        val cl = Calendar.getInstance(TimeZone.getDefault())
        date = PersianDate(cl.time)
    }

    constructor(jsonobj:JSONObject) : this() {
        Scd_ID = jsonobj.getInt("id")

       // The id lookups inside each lambda run once per element. With an empty list a missing key
       // is never read and the result is null.
       try {
           // last matching entry of each loaded list, or null when none matches
           classroom = classesList.findLast { it.ID == jsonobj.getInt("classroomID") }

           lesson = lessonsList.findLast { it.ID == jsonobj.getInt("lessonID") }

           teacher = teachersList.findLast { it.ID == jsonobj.getString("teacherID") }
       } catch (e: Exception) {
           classroom = ClassRoom()
           lesson = Lesson()
           teacher = Teacher()
           teacher!!.lastName= e.toString()
       }

        // These keys are read outside the try, so a missing one throws out of the constructor.
        // scd_RollCall and scd_Selected keep false.
        scd_DayNum = jsonobj.getInt("dayNum")
        scd_TimeNum = jsonobj.getInt("timeNum")

    }

}
