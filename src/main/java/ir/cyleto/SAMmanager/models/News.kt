package ir.cyleto.SAMmanager.models

import saman.zamani.persiandate.PersianDate
import org.json.JSONObject

class News() {

    var ID: String = ""
    var Date: PersianDate = PersianDate()
    var Title: String = ""
    var Summary: String = ""
    var Descripte: String = ""
    var Pics: Int = 0

    constructor(jsonobj:JSONObject) : this() {
        ID = jsonobj.getString("id")

        val dateStr = jsonobj.getString("newsDate")
        // Only strings longer than 8 characters are parsed; otherwise Date keeps its default
        // PersianDate(). Each part split on "-" must be numeric, or toInt() throws.
        if (dateStr.length > 8) {
            // Gregorian "yyyy-MM-dd" converted to a Persian date
            val grDate = dateStr.split("-")
            Date = PersianDate().initGrgDate(grDate[0].toInt(), grDate[1].toInt(), grDate[2].toInt())
        }

        Title = jsonobj.getString("title")
        // The key "sumery" must match the key toParam writes, or a round trip loses the summary.
        Summary = jsonobj.getString("sumery")
    }

    fun toParam(): JSONObject {
        val jsonobj = JSONObject()

        jsonobj.put("id",ID)
        jsonobj.put("title", Title)
        jsonobj.put("sumery", Summary)
        jsonobj.put("descripte", Descripte)
        jsonobj.put("newsDate", Date.toDate().toString())
        jsonobj.put("picCount", Pics)

        // Author and school come from the global selectedProfile, not from this news item.
        jsonobj.put("aouther", selectedProfile.ID)
        jsonobj.put("schoolID", selectedProfile.school.ID)

        return  jsonobj
    }
}
