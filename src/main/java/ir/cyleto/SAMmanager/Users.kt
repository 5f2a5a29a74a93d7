package ir.cyleto.SAMmanager

import org.json.JSONObject

class Users () {
    var id:String=""
    var username:String=""
    var password:String=""
    var created:String=""
    /**
     * Each getString throws JSONException if that key is absent.
     */
    constructor(jin: JSONObject) : this() {
        id=jin.getString("id")
        username=jin.getString("username")
        password=jin.getString("password")
        created=jin.getString("created")
    }
}
