/*
 * Gson-mapped record of one submitted homework result. It links a homework, class, lesson, student
 * and school by id, and carries the student's description, a single files string and the teacher's
 * reply. Each annotation gives the JSON key the property maps to.
 */
package ir.cyleto.SAMmanager.models

import com.google.gson.annotations.SerializedName

class OnlineHMresult {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("homeworkID")
    var homeworkId: Int = 0

    @SerializedName("classID")
    var classId: Int = 0

    @SerializedName("lessonID")
    var lessonId: Int = 0

    @SerializedName("studentID")
    var studentId: String = ""

    @SerializedName("schoolID")
    var schoolId: Int = 0

    @SerializedName("descripte")
    var resultDescripte: String = ""

    @SerializedName("files")
    var images: String = ""

    @SerializedName("teacherResponse")
    var teacherDescripte: String = ""

}
