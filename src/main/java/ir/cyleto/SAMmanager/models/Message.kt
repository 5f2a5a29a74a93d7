/*
 * Holds one chat message: the JSON constructor reads an incoming message, and toParams builds the
 * outgoing body. Both depend on the shared selectedChat, since its isChannel flag decides which
 * fields are read and how sender, receiver and title are filled. toParams also reads
 * selectedProfile in the non-channel case.
 */
package ir.cyleto.SAMmanager.models

import java.text.SimpleDateFormat

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Message {
    var ID = 0
    var sendDate = PersianDate()
    var message = ""
    var file = ""
    var fileType = ""
    var statuse = 0
    var isSent = false
    var isDeleted = false

    constructor() {}

    constructor(jsonobj: JSONObject) {
        ID = jsonobj.getInt("id")
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonobj.getString("sendDate"))
        sendDate = PersianDate(date)
        message = jsonobj.getString("message")
        // fileType is optional: if the key is missing, the exception is swallowed and fileType
        // stays "".
        try {
            fileType = jsonobj.getString("fileType")
        } catch (e: Exception) {
        }

        // optString yields "" when "file" is absent, so no exception is needed here.
        file = jsonobj.optString("file")
        // Whether "statuse" is read depends on the currently selected chat, not the JSON: only
        // chats with a person read it, so selectedChat must be set before parsing.
        if (!selectedChat.isChannel)
            statuse = jsonobj.getInt("statuse")
    }

    fun toParams(): JSONObject {
        val obj = JSONObject()
        // For a channel, the receiver is the literal "0", the title is the chat person's full
        // name, and the sender is the chat's id. Otherwise the receiver is the chat username, the
        // title is the profile's last name and official with a fixed suffix, and the sender is the
        // profile ID.
        if (selectedChat.isChannel) {
            obj.put("receiver", "0")
            obj.put(
                "title",
                "${selectedChat.personFirstName} ${selectedChat.personLastName}"
            )
            obj.put("sender", selectedChat.id)
        } else {
            obj.put("receiver", selectedChat.username)
            obj.put(
                "title",
                selectedProfile.LastName + " " + selectedProfile.official + " مدرسه"
            )
            obj.put("sender", selectedProfile.ID)
        }
        obj.put("filename", file)
        obj.put("fileType", fileType)
        obj.put("message", message)
        obj.put("device", selectedChat.device)
        obj.put("pakage", selectedChat.pakage)
        return obj
    }
}
