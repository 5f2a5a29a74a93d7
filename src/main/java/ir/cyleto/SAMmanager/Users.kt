/*
 * Holds one user record. The JSON constructor fills all four fields with getString, which throws
 * JSONException if any key is absent.
 */
package ir.cyleto.SAMmanager

import org.json.JSONObject

class Users () {
    var id:String=""
    var username:String=""
    var password:String=""
    var created:String=""
    constructor(json: JSONObject) : this() {
        id=json.getString("id")
        username=json.getString("username")
        password=json.getString("password")
        created=json.getString("created")
    }
}
