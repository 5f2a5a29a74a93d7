// Stand-in for the school's HTTP backend: messaging and uploads (api05/public/…, and the manager's
// view of a teacher's conversations), plus plain stand-ins for the outside services the app calls:
// the SMS verify service (X1) and the two upload test URLs /t.php (X2) and /ul.php (X3).
package ir.cyleto.stubserver

import com.google.gson.JsonObject

/**
 * E28 (manager, a = i1, b = i2) and E34 (teacher monitoring, [monitor] = true). b == "0" means
 * channel a. The manager's view leaves out hidden messages and marks b's messages as read; the
 * monitor view shows everything with its hidden flags and changes nothing.
 */
internal fun conversation(a: String, b: String, monitor: Boolean): JsonObject {
    val msgs = t("messages")
    if (b == "0") {
        val ch = a.toIntOrNull() ?: 0
        return obj(
            "messages" to msgs.filter { it.s("receiver") == "0" && it.i("channelID") == ch && (monitor || it.i("hide") == 0) }.sortedBy { it.s("sendDate") },
            "members" to (byId("channels", ch)?.getAsJsonArray("members")?.map { obj("member" to it.asInt) } ?: emptyList()),
        )
    }
    val between = msgs.filter { (it.s("sender") == a && it.s("receiver") == b) || (it.s("sender") == b && it.s("receiver") == a) }
        .filter { monitor || !((it.s("sender") == a && it.i("sHide") == 1) || (it.s("receiver") == a && it.i("rHide") == 1)) }
        .sortedWith(compareBy<JsonObject> { it.s("sendDate") }.thenBy { it.i("id") })
    val out = between.map { it.deepCopy() }
    if (!monitor) between.filter { it.s("receiver") == a }.forEach { it.addProperty("statuse", 1) }
    return obj("messages" to out, "lastLogin" to lastLogin(b))
}

// E29: receiver "0" = a post in channel `sender`; a base64 "file" is stored as pic01/channel/<filename>.
internal fun sendMessage(r: Req): JsonObject {
    val b = r.obj()
    val channel = b.s("receiver") == "0"
    val file = b.s("filename")
    val type = b.s("fileType").ifEmpty { "text" }
    if (b.s("file").isNotEmpty()) StubServer.files["channel/$file"] = decodeBase64(b.s("file"))
    val id = nextId("messages")
    insert("messages", obj("id" to id, "sender" to b.s("sender"), "receiver" to b.s("receiver"), "title" to b.s("title"),
        "message" to b.s("message"), "fileType" to type, "file" to file, "sendDate" to now(), "device" to b.s("device"), "pakage" to b.s("pakage")).also {
        if (channel) it.addProperty("channelID", b.i("sender"))
    })
    return obj("id" to id)
}

// E30: c=1 hides a channel post; otherwise hides the message on u's side.
internal fun hideMessage(r: Req): JsonObject {
    val m = byId("messages", r.i("i")) ?: return obj("result" to "not found")
    val u = r.q["u"] ?: ""
    if (r.i("c") == 1) m.addProperty("hide", 1)
    else {
        if (m.s("sender") == u) m.addProperty("sHide", 1)
        if (m.s("receiver") == u) m.addProperty("rHide", 1)
    }
    return obj("result" to "ok")
}

// E31: id 0 creates a channel of school `author`; clid "1-2-" lists its member classes.
internal fun saveChannel(r: Req): JsonObject {
    val b = r.obj()
    val ch = byId("channels", b.i("id")).takeIf { b.i("id") > 0 }
        ?: insert("channels", obj("id" to nextId("channels"), "schoolID" to b.i("author"), "pakage" to "ir.cyleto.samstudent"))
    ch.addProperty("chName", b.s("chName"))
    ch.add("members", el(b.s("clid").split('-').mapNotNull { it.trim().toIntOrNull() }))
    return obj("id" to ch.i("id"))
}

// E32: multipart/form-data (boundary "*****"); the part's file is kept as channel/<base name>.
internal fun uploadFile(r: Req): JsonObject {
    val boundary = "--" + r.contentType.substringAfter("boundary=", "*****").trim().trim('"')
    val text = String(r.raw, Charsets.ISO_8859_1)
    val head = text.indexOf("filename=\"")
    val start = text.indexOf("\r\n\r\n", head)
    if (head < 0 || start < 0) return obj("result" to "no file")
    val name = text.substring(head + 10, text.indexOf('"', head + 10)).substringAfterLast('/').substringAfterLast('\\')
    val end = text.lastIndexOf("\r\n$boundary").takeIf { it > start } ?: r.raw.size
    StubServer.files["channel/$name"] = r.raw.copyOfRange(start + 4, end)
    return obj("result" to "ok", "file" to name)
}

// X1: SMS verify lookup; records (receptor, token) and answers as the SMS service does.
internal fun smsLookup(r: Req): JsonObject {
    val phone = r.q["receptor"] ?: ""
    StubServer.received.add(phone to (r.q["token"] ?: ""))
    return obj("return" to obj("status" to 200, "message" to "تایید شد"),
        "entries" to listOf(obj("messageid" to StubServer.received.size, "status" to 5, "receptor" to phone)))
}

// X2: images {image base64, name}; item k is kept as upload/<name>(k).jpg and named in the answer.
internal fun testImageUpload(r: Req) = jarr(r.items().mapIndexed { k, b ->
    val file = "${b.s("name")}(${k + 1}).jpg"
    StubServer.files["upload/$file"] = decodeBase64(b.s("image"))
    obj("file" to file)
})

// X3: {base64, ImageName}; kept as a row of table "testUploads".
internal fun testUpload(r: Req): JsonObject {
    val b = r.obj()
    insert("testUploads", b.deepCopy())
    return obj("result" to "ok", "ImageName" to b.s("ImageName"))
}
