// Stand-in for the school's HTTP backend (and the outside services the app calls: SMS verify,
// the two upload test URLs). JDK com.sun.net.httpserver on a free 127.0.0.1 port, data in memory
// loaded from stubs/server/seed.json. The routes themselves are in SchoolRoutes.kt and PublicRoutes.kt.
package ir.cyleto.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object StubServer {
    /**
     * The in-memory data: table name → rows (Gson JsonObject), as in seed.json ("managers",
     * "teachers", "students", "classes", "lessons", "schedule", "scoreLists", "finalScores",
     * "news", "messages", "channels", "invoices", "disciplines", …). POSTs change these rows;
     * tests read them back. Uploads that are not rows go to [files].
     */
    val data: MutableMap<String, MutableList<JsonObject>> = linkedMapOf()

    /** Files served under pic01/, keyed by the path after pic01/ (e.g. "channel/1(1402).jpg"). */
    val files: MutableMap<String, ByteArray> = linkedMapOf()

    /** SMS messages asked of the SMS verify service: (receptor phone, token). */
    val received: MutableList<Pair<String, String>> = mutableListOf()

    /** Every request seen since the last reset, as "METHOD /path?query". */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList() // tests read it while requests come in

    /** A slow server: every answer waits this many ms after its route has run. */
    @Volatile var delay = 0L

    /** Routes (as [route] names them, e.g. "api05/scmanage/news") that answer a server error page instead. */
    val errorPages: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    private var server: HttpServer? = null
    private var port = 0

    /** The rows of one table (created empty if the seed has none). */
    fun table(name: String): MutableList<JsonObject> = synchronized(this) { data.getOrPut(name) { mutableListOf() } }

    @Synchronized
    fun start(): Int {
        server?.let { return port }
        if (data.isEmpty()) reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        server = s
        port = s.address.port
        val host = "http://127.0.0.1:$port"
        System.setProperty("sam.server", "$host/api05/")
        System.setProperty("sam.pics", "$host/pic01/")
        System.setProperty("sam.sms", host)
        System.setProperty("sam.imageupload", "$host/t.php")
        System.setProperty("sam.testupload", "$host/ul.php")
        return port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Loads the seed again and forgets uploads, SMS messages and the request log. */
    @Synchronized
    fun reset() {
        val path = System.getProperty("sam.seed") ?: "stubs/server/seed.json"
        val tables = JsonParser.parseString(File(path).readText()).asJsonObject.getAsJsonObject("tables")
        data.clear(); files.clear(); received.clear(); requests.clear(); errorPages.clear(); delay = 0
        for ((name, rows) in tables.entrySet()) data[name] = rows.asJsonArray.map { prepare(name, resolveDates(it).asJsonObject) }.toMutableList()
        seedFiles()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.replace(Regex("/+"), "/")
            val query = parseQuery(ex.requestURI.rawQuery)
            val req = Req(path, query, ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type") ?: "")
            val answer = synchronized(this) {
                requests.add("${ex.requestMethod} $path" + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))
                route(req)
            }
            Thread.sleep(delay)
            when (answer) {
                is JsonElement -> send(ex, 200, answer.toString().toByteArray(), "application/json; charset=utf-8")
                is ByteArray -> send(ex, 200, answer, contentType(path))
                else -> send(ex, 404, "{}".toByteArray(), "application/json; charset=utf-8")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "{}".toByteArray(), "application/json; charset=utf-8")
        } finally {
            ex.close()
        }
    }

    /** Routes by path only, whatever the method; ".php" is optional. Unknown routes get null (404). */
    private fun route(r: Req): Any? {
        val p = r.path.trimStart('/').removeSuffix(".php")
        if (p in errorPages) return "<html><body>500 Internal Server Error</body></html>".toByteArray()
        if (p.startsWith("pic01/")) return files[p.removePrefix("pic01/")]
        if (p.startsWith("v1/") && p.endsWith("verify/lookup.json")) return smsLookup(r)
        if (p == "t") return testImageUpload(r)
        if (p == "ul") return testUpload(r)
        val api = p.removePrefix("api05/")
        val parts = api.split('/')
        if (api.startsWith("scmanage/teachermessages/"))
            return if (parts.size >= 4) conversation(parts[2], parts[3], true) else teacherChats(parts[2])
        if (api.startsWith("scmanage/onlinehmr/") && parts.size >= 4) return onlineHmResults(parts[2].toIntOrNull() ?: 0, parts[3].toIntOrNull() ?: 0)
        return when (api) {
            "scmanage/login" -> login(r)
            "public/newpassreq" -> newPassRequest(r)
            "scmanage/post/profile" -> saveProfile(r)
            "scmanage/schedule" -> homeData(r)
            "scmanage/post/class" -> saveClass(r)
            "scmanage/teachers" -> findTeachers(r)
            "scmanage/post/changeteacher" -> changeTeacher(r)
            "scmanage/students" -> lessonSession(r)
            "scmanage/hmresult" -> homeworkMisses(r)
            "scmanage/examresult" -> examResults(r)
            "scmanage/ststatuse" -> studentStatus(r)
            "scmanage/post/student" -> saveStudent(r)
            "scmanage/post/scoreList" -> addScoreLists(r)
            "scmanage/delete" -> deleteScoreList(r)
            "scmanage/scorelist" -> scoreListScores(r)
            "scmanage/post/finalexam" -> addFinalExams(r)
            "scmanage/workbook" -> workbook(r)
            "scmanage/post/closescorelist" -> closeScoreLists(r)
            "scmanage/disciplines" -> disciplines(r)
            "scmanage/st_search" -> searchStudents(r)
            "scmanage/post/discipline" -> saveDisciplines(r)
            "scmanage/news" -> newsList(r)
            "public/news" -> newsItem(r)
            "scmanage/post/news" -> saveNews(r)
            "scmanage/post/imageupload" -> newsImages(r)
            "scmanage/post/invoice" -> saveInvoice(r)
            "scmanage/invoice" -> invoicePayers(r)
            "public/message" -> conversation(r.q["i1"] ?: "", r.q["i2"] ?: "", false)
            "public/post/message" -> sendMessage(r)
            "public/deletemessage" -> hideMessage(r)
            "public/post/channel" -> saveChannel(r)
            "public/uploadfile" -> uploadFile(r)
            else -> {
                println("stub server: unknown route ${r.path}")
                null
            }
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun contentType(path: String) = when (path.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        k to try { URLDecoder.decode(v, "UTF-8") } catch (e: IllegalArgumentException) { v }
    }
}

/** One request: normalised path, decoded query, raw body. */
class Req(val path: String, val q: Map<String, String>, val raw: ByteArray, val contentType: String) {
    val body: JsonElement? by lazy { try { JsonParser.parseString(String(raw, Charsets.UTF_8)) } catch (e: Exception) { null } }

    /** The body as one object ({} when it is not one). */
    fun obj(): JsonObject = body?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /** The objects of an array body (or the one object body). */
    fun items(): List<JsonObject> {
        val b = body ?: return emptyList()
        return if (b.isJsonArray) b.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject } else if (b.isJsonObject) listOf(b.asJsonObject) else emptyList()
    }

    fun i(k: String): Int = q[k]?.trim()?.toDoubleOrNull()?.toInt() ?: 0
}
