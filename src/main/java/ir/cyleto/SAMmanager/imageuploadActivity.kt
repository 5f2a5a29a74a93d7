/*
 * Collects images from a file picker or the camera, shows them in a two-column grid, and posts
 * them all to an upload URL as one JSON array. Results from the picker and the camera arrive in
 * onActivityResult under request codes 100 and 200. They are appended to the shared bitmap list,
 * and a fresh adapter then redraws the grid. On send, each bitmap is compressed and Base64-encoded
 * into an object, and the list overload of uploadImage posts them with Volley, reporting the
 * outcome in the send button's text.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import ir.cyleto.SAMmanager.Adapter.News_Images_Adapter
import kotlinx.android.synthetic.main.activity_imageupload.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class imageuploadActivity : AppCompatActivity() {
    /**
     * Read from the "sam.imageupload" system property, falling back to the given default when
     * unset; the send button passes it explicitly to the list overload.
     */
    val uploadURL = System.getProperty("sam.imageupload", "https://images.example/t.php")
    /**
     * Holds every picked or captured image in the order added; the grid and the send loop both
     * read it, and nothing here clears it, so each send includes all images gathered so far.
     */
    var bitmap = arrayListOf<Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imageupload)
        // request runtime permissions
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.INTERNET, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA), 0)
        iu_recycler.layoutManager = GridLayoutManager(this, 2)
        iu_recycler.adapter = News_Images_Adapter(bitmap)

        iu_getfile.setOnClickListener { selectImage() }
        iu_camera.setOnClickListener { camera() }
        iu_send.setOnClickListener {
            // Set before encoding begins; one of the Volley listeners later overwrites it with the
            // result or the error.
            iu_send.text = "شروع ..."
            val jsons = arrayListOf<JSONObject>()
            // With no images, an empty JSON array is still posted.
            for (b in bitmap) {
                val json = JSONObject()
                json.put("image", imgToString(b))
                json.put("name", "test2")
                jsons.add(json)
            }
            uploadImage(jsons, uploadURL)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 100 matches selectImage, whose result carries the chosen content URI in data.data.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            bitmap.add(MediaStore.Images.Media.getBitmap(this.contentResolver, data.data))
            // A new adapter is built on each addition instead of notifying the existing one.
            iu_recycler.adapter = News_Images_Adapter(bitmap)
        }
        // Code 200 matches camera(); a capture intent with no output URI returns a small bitmap in
        // the "data" extra, and the !! operators throw if it is missing.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            bitmap.add(data!!.extras!!["data"] as Bitmap)
            iu_recycler.adapter = News_Images_Adapter(bitmap)
        }
    }

    // pick an image file
    fun selectImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent, 100)
    }

    // take a picture with the camera
    private fun camera() {
        // Devices without a camera get a toast instead of a launch that could find no handler.
        if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 200)
        } else {
            Toast.makeText(application, "Camera not supported", Toast.LENGTH_LONG).show()
        }
    }


    // upload a single JSON object to the server
    fun uploadImage(json: JSONObject) {
        val request = JsonObjectRequest(
                uploadURL,
                json,
                Response.Listener<JSONObject> { response ->
                    try {
                        iu_send.text = "انجام شد : " + response.toString()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        iu_send.text = "پاسخ خوانا نیست : " + e.toString()
                    }
                },
                Response.ErrorListener { error ->
                    iu_send.text = "خطا در ارسال : " + error.toString()
                })
        // 5000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // 5000 ms.
        request.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        // A new request queue is created on every call.
        Volley.newRequestQueue(this).add(request)
    }

    // send the list of images to the server
    fun uploadImage(jsons: List<JSONObject>, url: String) {
        val json = JSONArray()
        // Order is kept, so array element i is the image at bitmap index i.
        jsons.forEach { json.put(it) }
        val request = JsonArrayRequest(
                Request.Method.POST,
                url,
                json,
                Response.Listener<JSONArray> { response ->
                    try {
                        iu_send.text = "انجام شد : " + response.toString()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        iu_send.text = "پاسخ خوانا نیست : " + e.toString()
                    }
                },
                Response.ErrorListener { error ->
                    iu_send.text = "خطا در ارسال : " + error.toString()
                })
        request.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        Volley.newRequestQueue(this).add(request)
    }

    // convert image bitmap to string
    fun imgToString(bitmap: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        // JPEG quality 50 of 100 shrinks the payload; Base64.DEFAULT output contains line breaks,
        // which end up inside the JSON string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    }
}
