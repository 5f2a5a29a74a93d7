/*
 * Holds the app's shared global state and a few helpers that screens use. Server, picture and SMS
 * endpoints are built once from JVM system properties, each with a default, and storage paths are
 * built from external storage. Mutable top-level lists and "selected" objects let one activity
 * load or pick data and another read it, with no ordering or locking. The helper functions parse
 * slash-separated Persian dates, route bottom-navigation taps, and convert between numeric scores
 * and the four-step descriptive labels.
 */
package ir.cyleto.SAMmanager.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import ir.cyleto.SAMmanager.Chats_Activity
import ir.cyleto.SAMmanager.ConnectionErrorActivity
import ir.cyleto.SAMmanager.Home
import ir.cyleto.SAMmanager.News_Activity
import ir.cyleto.SAMmanager.R
import saman.zamani.persiandate.PersianDate

const val TEMP_EXTENSION = ".samDownload"
var SELECT_FILE_CODE = 200
var SELECT_IMAGE_CODE = 100
var newMessageCount = 0

var selectedProfile = Profile()

var gradeNames = arrayListOf("اول",
        "دوم",
        "سوم",
        "چهارم",
        "پنجم",
        "ششم",
        "هفتم",
        "هشتم",
        "نهم",
        "دهم",
        "یازدهم",
        "دوازدهم")
val Descriptive_score = arrayListOf("",
        "نیاز به تلاش بیشتر",
        "قابل قبول",
        "خوب",
        "خیلی خوب")

/**
 * Each property is read once, when this file's class initializes. The derived BASE_* values just
 * append path segments, so any override must end with a slash.
 */
val SERVER_URL = System.getProperty("sam.server", "http://school-app.example/api05/")
val SERVER_PICS_URL = System.getProperty("sam.pics", "http://school-app.example/pic01/")
val BASE_URL = SERVER_URL + "scmanage/"
val BASE_PUBLIC_URL = SERVER_URL + "public/"
val BASE_USER_PIC_URL = "${SERVER_PICS_URL}users/"
val BASE_LE_PIC_URL = "${SERVER_PICS_URL}lessons/"
val BASE_NEWS_PIC_URL = "${SERVER_PICS_URL}news/"
val BASE_CHANNEL_PIC_URL = "${SERVER_PICS_URL}channel/"
/**
 * Both SMS endpoints read the same "sam.sms" property. They end with "?" so that query parameters
 * can be appended directly.
 */
val BASE_SMS_URL = System.getProperty("sam.sms", "https://api.kavenegar.com") + "/v1/YOUR_API_KEY/sms/send.json?"
val BASE_SMS_lookup_URL = System.getProperty("sam.sms", "https://api.kavenegar.com") + "/v1/YOUR_API_KEY/verify/lookup.json?"
/**
 * Both paths are fixed when this file's class initializes, not each time they are used.
 */
val TEMP_LOCATION = "${Environment.getExternalStorageDirectory().absolutePath}/sam/temp"
val MESSAGING_FILES_LOCATION = "${Environment.getExternalStorageDirectory().absolutePath}/sam/Files"
val SMS_SENDER = "1000000000"
val SUPPORT_PHONE = "+982100000000"

val RECIEVE_PUSH = "ir.cyleto.samteacher.RECIEVE_PUSH"


/**
 * These selections are nullable but start as fresh default objects, so readers must handle null
 * only after a screen assigns it.
 */
var selectedHM : HomeWorks ?= HomeWorks()
var selectedEX : Exams ?= Exams()
var selectedDisc : Discipline ?= Discipline()
var teacher : Teacher = Teacher()
var selectedSchedule : Schedule ?= Schedule()
var selectedStudents = ArrayList<Students>()
var selectedStudent = Students()
var selectedNews : News ?= News()

var scheduleList = ArrayList<Schedule>()
var classesList = ArrayList<ClassRoom>()
var lessonsList = ArrayList<Lesson>()
var scorelists = ArrayList<ScoreList>()
var teachersList = ArrayList<Teacher>()
var newsList = ArrayList<News>()
var allFinalExams = ArrayList<FinalExam>()
var invoicesList = ArrayList<Invoice>()
var selectedInvoice = Invoice()
var chatsList = ArrayList<Chat>()
var selectedChat = Chat()
var teacherChatsList = ArrayList<Chat>()


var selectedTeacher = Teacher()


var disciplineList = ArrayList<Discipline>()
var homeWorksList = ArrayList<HomeWorks>()
var examList = ArrayList<Exams>()
var hmResultList = ArrayList<hmResult>()
var studentsList = ArrayList<Students>()
var selectedScoreList = ScoreList()

// Parses a Persian date written as "year/month/day"
fun parseShDate(d: String): PersianDate {
    val date = PersianDate()
    val list = d.split("/")
    date.shYear = list[0].toInt()
    date.shMonth = list[1].toInt()
    date.shDay = list[2].toInt()
    return date
}

fun connErr(context: Context?) {
    val intent = Intent(context, ConnectionErrorActivity::class.java)
    // Throws if context is null, because of the non-null assertion.
    context!!.startActivity(intent)
}

fun buttomNavigationBehavoir(context: Activity, id: Int){
    when (id) {
        R.id.bnm_home -> {
            // Compares localClassName, the class name relative to the package, so navigating to
            // the current screen is skipped. Unknown ids do nothing.
            if (context.localClassName != "Home") {
                context.startActivity(Intent(context, Home::class.java))
                // Clears the activities beneath, so the new Home becomes the task's root.
                context.finishAffinity()
            }
        }
        R.id.bnm_News -> {
            if (context.localClassName != "News_Activity") {
                context.startActivity(Intent(context, News_Activity::class.java))
            }
        }
        R.id.bnm_Message -> if (context.localClassName != "Chats_Activity") context .startActivity(Intent(context, Chats_Activity::class.java))
    }

}

/**
 * Every Int falls into one of the first four bands, so the else branch is never reached. For
 * example, 15 gives index 3.
 */
fun scoreToDescriptive(score: Int) : String {
    return when {
        score >= 17 -> Descriptive_score[4]
        score in 14..16 -> Descriptive_score[3]
        score in 11..13 -> Descriptive_score[2]
        score < 11 -> Descriptive_score[1]
        else -> Descriptive_score[0]
    }
}
/**
 * Fractional scores use half-open bands, so 16.5 gives index 3. NaN fails every comparison and
 * reaches the else branch.
 */
fun scoreToDescriptive(score: Double) : String {
    return when {
        score >= 17 -> Descriptive_score[4]
        score >= 14 && score < 17 -> Descriptive_score[3]
        score >= 11 && score < 14 -> Descriptive_score[2]
        score < 11 -> Descriptive_score[1]
        else-> Descriptive_score[0]
    }
}

/**
 * Inverse of the labels: each returned value maps back to the same index through
 * scoreToDescriptive(Double), for example 13.0 gives index 2. Any other input gives -1.0.
 */
fun DescriptiveToScore(i: Int): Double {
    return when(i){
        4 -> 20.0
        3 -> 16.0
        2 -> 13.0
        1 -> 10.0
        else -> -1.0
    }
}
