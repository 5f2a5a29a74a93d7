/*
 * Gson fills studentsList from the response's "students" array. The list starts out empty.
 */
package ir.cyleto.SAMmanager.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class studentResponse{

    @SerializedName("students")
    var studentsList:ArrayList<Students> = ArrayList()
}
