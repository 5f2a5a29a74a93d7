/*
 * Describes one chat partner and its message list. The JSON constructor fills only the person and
 * device fields, leaving id, isChannel and messages at their defaults, and getString throws if any
 * key is missing.
 */
package ir.cyleto.SAMmanager.models

import java.util.ArrayList

import org.json.JSONObject

class Chat() {
    var id = 0
    var isChannel =false
    var username =""
    var personFirstName = ""
    var personLastName = ""
    var device = ""
    var pakage = ""
    var messages = ArrayList<Message>()

    constructor(jsonobj: JSONObject):this(){
        username = jsonobj.getString("username")
        personFirstName = jsonobj.getString("firstName")
        personLastName = jsonobj.getString("lastName")
        device = jsonobj.getString("device")
        pakage = jsonobj.getString("pakage")
    }
}
