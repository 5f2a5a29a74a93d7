package ir.cyleto.SAMmanager.models

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

private var retrofit: Retrofit? = null

/**
 * Builds one shared Retrofit on first call. The scalars converter is added first, so it takes
 * String bodies before Gson. Answers are handed to the main thread, as Retrofit does on a device.
 */
fun getClient(): Retrofit {
    if (retrofit == null) {
        retrofit = Retrofit.Builder()
            .baseUrl(SERVER_URL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }
    return retrofit!!
}
