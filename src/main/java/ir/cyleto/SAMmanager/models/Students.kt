/*
 * Holds one student's profile along with per-class working state such as attendance, marks and
 * lesson lists. The JSON constructor fills either the full profile or only the five identity
 * fields, depending on its flag. toParams writes part of the profile back into a JSONObject. A
 * full parse looks the classroom up in the global classesList, so that list must be loaded first.
 */
package ir.cyleto.SAMmanager.models

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Students {
    //اطلاعات اصلی
    @com.google.gson.annotations.SerializedName("userName")
    var studentID = ""
    @SerializedName("firstName")
    var firstName = ""
    @com.google.gson.annotations.SerializedName("lastName")
    var lastName = ""
    @com.google.gson.annotations.SerializedName("father")
    var father = ""
    var passportNumber = ""
    var birthDate = PersianDate()
    var birthLocation = ""
    var stCode = ""
    var stClass = ClassRoom()
    var address = ""
    var phone = ""
    var healthy = ""
    var descripte = ""
    @com.google.gson.annotations.SerializedName("device")
    var device: String = ""

    @com.google.gson.annotations.SerializedName("lastLogin")
    var lastLogin: String = ""
    var lastLog = PersianDate()


    var present = true
    var hasHMr = false
    var hmrDesc = ""
    var rate = 0
    var examGrade = -1
    var lessons = arrayListOf<Lesson>()
    var homeWorks = arrayListOf<StHomeWorks>()
    var exams = arrayListOf<StExam>()
    var disciplines = arrayListOf<StDiscipline>()
    var finalscore = FinalScore()
    var allFinalscores = arrayListOf<FinalScore>()
    var onlineHM = OnlineHMresult()
    var absents = 0
    var hms = 0
    var avg = 0

    constructor() {}

    /**
     * With complete set to false, only userName, firstName, lastName, device and father are read.
     * Outside the try blocks, a missing key makes getString or getInt throw and stops
     * construction.
     */
    internal constructor(jsonobj: JSONObject, complete: Boolean) {
        if (complete) {
            studentID = jsonobj.getString("userName")
            firstName = jsonobj.getString("firstName")
            lastName = jsonobj.getString("lastName")
            device = jsonobj.getString("device")
            father = jsonobj.getString("father")
            passportNumber = jsonobj.getString("passportNumber")
            // birth date arrives as a Gregorian "yyyy-MM-dd" string
            if (jsonobj.getString("birthDate").length > 8) {
                try {
                    birthDate = PersianDate().initGrgDate(Integer.parseInt(jsonobj.getString("birthDate")
                            .split("-".toRegex())[0]),
                            Integer.parseInt(jsonobj.getString("birthDate")
                                    .split("-".toRegex())[1]),
                            Integer.parseInt(jsonobj.getString("birthDate")
                                    .split("-".toRegex())[2]))

                } catch (e: Exception) {
                }

            }
            try {
                val lastLogValue = jsonobj.getString("lastLogin")
                // An empty value or the literal text "null" becomes PersianDate(0); a parse
                // failure leaves lastLog unchanged.
                if (lastLogValue.isNotEmpty() && lastLogValue != "null")
                    lastLog = PersianDate(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastLogValue))
                else
                    lastLog = PersianDate(0)
            } catch (e: Exception) {
            }


            val classID = jsonobj.getInt("classroomID")
            // findLast takes the last classroom whose ID matches, and the !! throws if no
            // classroom matches.
            stClass = classesList.findLast { it.ID == classID }!!
            birthLocation = jsonobj.getString("birthLocation")
            address = jsonobj.getString("address")
            phone = jsonobj.getString("phone")
            healthy = jsonobj.getString("healthy")
            // An empty health entry is stored as "-".
            if (healthy.isEmpty())
                healthy = "-"
            stCode = jsonobj.getString("studentCode")
            absents = jsonobj.getInt("absents")
            hms = jsonobj.getInt("hmresults")

            // avg is optional, so a missing or non-integer value leaves it at 0.
            try {
                avg = jsonobj.getInt("avg")
            } catch (e: Exception) {
            }
        } else {
            studentID = jsonobj.getString("userName")
            firstName = jsonobj.getString("firstName")
            lastName = jsonobj.getString("lastName")
            device = jsonobj.getString("device")
            father = jsonobj.getString("father")
        }
    }

    /**
     * Only profile fields are written; device, class, login data and counters are left out, and
     * birthDate is written through Date.toString.
     */
    fun toParams(): JSONObject {
        val obj = JSONObject()
        obj.put("userName", studentID)
        obj.put("firstName", firstName)
        obj.put("lastName", lastName)
        obj.put("father", father)
        obj.put("passportNumber", passportNumber)
        obj.put("birthDate", birthDate.toDate().toString())
        obj.put("birthLocation", birthLocation)
        obj.put("address", address)
        obj.put("phone", phone)
        obj.put("healthy", healthy)
        obj.put("studentCode", stCode)
        return obj
    }
}
