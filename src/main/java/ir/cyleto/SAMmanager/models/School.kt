/*
 * Holds a school's identity, grade, contact details and coordinates, read from the server's key
 * names by the JSON constructor.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class School() {

    var ID: Int = 0
    var sc_name: String = ""
    var Sc_grade: String = ""
    var Sc_address: String = ""
    var Sc_phone: String = ""
    var Sc_lat: Double = 0.0
    var Sc_lng: Double = 0.0
    var sc_IsDescriptive: Boolean = false

    constructor(jsonobj:JSONObject) : this() {
        ID = jsonobj.getInt("schoolID")
        sc_name = jsonobj.getString("schoolName")
        Sc_grade = jsonobj.getString("grade")
        Sc_address = jsonobj.getString("address")
        Sc_phone = jsonobj.getString("phone")
        Sc_lat = jsonobj.getDouble("lat")
        Sc_lng = jsonobj.getDouble("lng")
        // Only the value 1 gives true. 0 or any other integer gives false.
        sc_IsDescriptive = jsonobj.getInt("isDescriptive") == 1
    }

}
