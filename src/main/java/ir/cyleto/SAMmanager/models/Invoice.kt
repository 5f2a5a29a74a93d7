/*
 * Holds an invoice: JSON parsing fills code, price, description and a PersianDate, and toParams
 * sends code, price, description and student ID with the selected school's ID.
 */
package ir.cyleto.SAMmanager.models

import java.text.SimpleDateFormat
import java.util.ArrayList

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Invoice {
    var code = ""
    var ID = 0
    var invoiceDate = PersianDate()
    var PayDate = ""
    var descripte = ""
    var debtors = ArrayList<Students>()
    var paids = ArrayList<Students>()
    var studentID = ""
    var price: Long = 0
    var Statuse = ""

    constructor() {}

    constructor(jsonobj: JSONObject) {
        code = jsonobj.getString("code")
        price = jsonobj.getLong("price")
        descripte = jsonobj.getString("descripte")
        // This date includes a time part, unlike the date-only pattern used for exams, so a
        // date-only string makes parse throw.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonobj.getString("date"))
        invoiceDate = PersianDate(date)
    }

    /**
     * The ID, invoice date, pay date, status and the debtor and paid lists are never sent.
     */
    fun toParams(): JSONObject {
        val object1 = JSONObject()
        object1.put("code", code)
        object1.put("schoolID", selectedProfile.school.ID)
        object1.put("studentID", studentID)
        object1.put("price", price)
        object1.put("descripte", descripte)
        return object1
    }
}
