/*
 * Holds a teacher's ID, name, phone and device, parsed from JSON under the "teacherID",
 * "firstName", "lastName", "device" and "phone" keys. toParam writes back only the ID and the two
 * names.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class Teacher {
    var ID = ""
    var firstName = ""
    var lastName = ""
    var Phone = ""
    var device = ""

    constructor() {}

    constructor(jsonobj: JSONObject) {
        ID = jsonobj.getString("teacherID")
        firstName = jsonobj.getString("firstName")
        lastName = jsonobj.getString("lastName")
        device = jsonobj.getString("device")
        Phone = jsonobj.getString("phone")
    }

    fun toParam(): JSONObject {
        val obj = JSONObject()
        obj.put("teacherID", ID)
        obj.put("firstName", firstName)
        obj.put("lastName", lastName)
        return obj
    }

}
