/*
 * Retrofit endpoints: a GET keyed by message and class IDs, and a POST that sends a message as
 * JSON.
 */
package ir.cyleto.SAMmanager

import ir.cyleto.SAMmanager.models.OnlineHMresultResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface APIInterface {
    @GET("scmanage/onlinehmr/{messageID}/{classID}")
    fun getOnlineHMresults(@Path("messageID") messageID: Int, @Path("classID") classID: Int): Call<OnlineHMresultResponse>

    /**
     * The body is passed as an already-serialized string, so its content type is declared here.
     */
    @Headers("Content-Type: application/json")
    @POST("public/post/message")
    fun sendMessage(@Body json: String): Call<String>
}
