/*
 * Holds one news item. The JSON constructor fills the id, date, title and summary from a server
 * object. toParam builds the outgoing object, adding the description, the picture count and the
 * ids of the selected profile and its school.
 */
package ir.cyleto.SAMmanager.models

import saman.zamani.persiandate.PersianDate
import org.json.JSONObject

class News() {

    var ID: String = ""
    var date: PersianDate = PersianDate()
    var title: String = ""
    var summary: String = ""
    var descripte: String = ""
    var pics: Int = 0

    constructor(jsonobj:JSONObject) : this() {
        ID = jsonobj.getString("id")

        val dateStr = jsonobj.getString("newsDate")
        // Strings of 8 characters or fewer leave date at its initializer value. Longer ones must
        // split into at least three numeric dash-separated parts, or the indexing or toInt throws.
        if (dateStr.length > 8) {
            // Gregorian "yyyy-MM-dd" converted to a Persian date
            val grDate = dateStr.split("-")
            date = PersianDate().initGrgDate(grDate[0].toInt(), grDate[1].toInt(), grDate[2].toInt())
        }

        title = jsonobj.getString("title")
        summary = jsonobj.getString("sumery")
    }

    fun toParam(): JSONObject {
        val jsonobj = JSONObject()

        jsonobj.put("id",ID)
        jsonobj.put("title", title)
        jsonobj.put("sumery", summary)
        jsonobj.put("descripte", descripte)
        jsonobj.put("newsDate", date.toDate().toString())
        jsonobj.put("picCount", pics)

        // Reads the shared selectedProfile, so one must be assigned before toParam is called.
        jsonobj.put("aouther", selectedProfile.ID)
        jsonobj.put("schoolID", selectedProfile.school.ID)

        return  jsonobj
    }
}
