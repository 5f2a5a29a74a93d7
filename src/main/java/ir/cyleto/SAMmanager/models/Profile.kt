/*
 * Holds a user account. The JSON constructor reads the names, official, level and device, and
 * toParams writes those back together with the id and password under the server's key names.
 */
package ir.cyleto.SAMmanager.models

import org.json.JSONObject

class Profile() {

    var ID: String = ""
    var pass: String = ""
    var FirstName: String = ""
    var LastName: String = ""
    var official: String = ""
    var level : Int = 0
    var device: String = ""
    var school: School = School()

    /**
     * ID, pass and school are not read here. They must be set separately, and school otherwise
     * stays an empty School whose ID is 0.
     */
    constructor(jsonobj:JSONObject) : this() {
        FirstName = jsonobj.getString("firstName")
        LastName = jsonobj.getString("lastName")
        official = jsonobj.getString("official")
        level = jsonobj.getInt("level")
        device = jsonobj.getString("device")
    }

    /**
     * The school is not included in the output.
     */
    fun toParams(): JSONObject {
        val jsonobj = JSONObject()

        jsonobj.put("id", ID)
        jsonobj.put("passWord", pass)
        jsonobj.put("firstName", FirstName)
        jsonobj.put("lastName", LastName)
        jsonobj.put("official", official)
        jsonobj.put("level", level)
        jsonobj.put("device", device)

        return  jsonobj
    }

}
