/*
 * Lets the user take a camera photo or pick a gallery image, shows it, and posts it as base64 JPEG
 * inside JSON through Volley. onActivityResult stores the chosen image in photo, which the upload
 * button later reads. upload opens the progress dialog before queuing the request, so pDialog is
 * initialised before either Volley callback dismisses it. Camera results use request code 100 and
 * gallery results use RESULT_LOAD_IMAGE (200).
 */
package ir.cyleto.SAMmanager

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class TestUploadActivity: AppCompatActivity() {
    var RESULT_LOAD_IMAGE = 200
    private var fileUri:Uri?=null
    var selectedImage:Uri?=null
    /**
     * Holds the latest image from either source. It stays null until one is chosen.
     */
    var photo:Bitmap?=null
    lateinit var pDialog: ProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_upload_layout)
        val permissions= arrayOf(
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA)
        // Asks for all four permissions at once, under request code 0, every time the activity is
        // created.
        ActivityCompat.requestPermissions(this,permissions,0)
        findViewById<Button>(R.id.tu_camera).setOnClickListener{camera()}
        findViewById<Button>(R.id.tu_pick).setOnClickListener{getFromGallery()}
        findViewById<Button>(R.id.tu_upload).setOnClickListener{
            val obj=JSONObject().apply {
                // The bitmap is compressed to JPEG at quality 50 in memory, and Base64.DEFAULT
                // wraps the text with line breaks. If photo is null the value is null, and
                // JSONObject.put with null removes the key, so only ImageName is sent.
                put("base64",photo?.let { Base64.encodeToString(ByteArrayOutputStream().also { o -> it.compress(Bitmap.CompressFormat.JPEG, 50, o) }.toByteArray(), Base64.DEFAULT) })
                put("ImageName","a")
            }
            val errorTxt=findViewById<TextView>(R.id.tu_error)
            // Shows the outgoing JSON on screen. The error listener overwrites this text later.
            errorTxt.text=obj.toString()
            upload(obj)
        }
    }
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matches the code passed in camera(). The bitmap comes from the result's extras under the
        // key "data".
        if (requestCode== 100 && resultCode==RESULT_OK){
            selectedImage=data!!.data
            photo= data.extras!!.get("data")as Bitmap
            findViewById<ImageView>(R.id.tu_imageView).setImageBitmap(photo)
        }
        if (requestCode==RESULT_LOAD_IMAGE && resultCode== RESULT_OK && null!=data) {
            // Gallery branch: the picked URI is opened through the content resolver and decoded at
            // full size.
            photo=BitmapFactory.decodeStream(contentResolver.openInputStream(data.data))
            findViewById<ImageView>(R.id.tu_imageView).setImageBitmap(photo)
        }
    }
    private fun camera(){
        // Without a camera the intent is never sent, and only a toast appears.
        if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            }
            startActivityForResult(intent, 100)
        } else {
            Toast.makeText(application, "Camera not supported", Toast.LENGTH_LONG).show()
        }
    }
    private fun getFromGallery() {
        try  {
            // Failures such as having no app for ACTION_PICK are logged rather than thrown.
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),RESULT_LOAD_IMAGE)
        } catch (e:Exception) {
            Log.i("Error",e.toString())
        }
    }
    /**
     * Each call builds a new dialog and replaces pDialog. Because it is not cancelable, the back
     * button cannot close it while the request runs.
     */
    fun DisplayProgressDialog(caption: String) {
        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }
    fun upload(param:JSONObject){
        DisplayProgressDialog("در حال ارسال اطلاعات ...")
        // With a non-null body this constructor sends a POST request
        val request =JsonObjectRequest(System.getProperty("sam.testupload", "https://api.example/ul.php"), param,
            Response.Listener<JSONObject> { response->
                try {
                    // The response body is not read. Any reply Volley parses as JSON counts as a
                    // save.
                    Toast.makeText(this,"تغییرات ذخیره شد",Toast.LENGTH_LONG).show()
                    finish()
                    if (pDialog.isShowing)
                        pDialog.dismiss()
                } catch (e: JSONException) {
                    findViewById<TextView>(R.id.tu_error).text=e.toString()
                }
            }, Response.ErrorListener { error: VolleyError ->
                Toast.makeText(this,"خطا در اتصال به اینترنت"+error,Toast.LENGTH_LONG).show()
                // Shows the Volley error text for diagnosis and then closes the dialog so the user
                // can retry.
                findViewById<TextView>(R.id.tu_error).text=error.toString()
                if (pDialog.isShowing)
                    pDialog.dismiss()
            })
        // 5000 ms timeout, one retry, backoff multiplier 1.0. Volley adds timeout × multiplier on
        // each retry, so the retry waits 10000 ms, about 15 s in total.
        request.retryPolicy =DefaultRetryPolicy(5000, 1, 1.0f)
        // A new request queue is created for every upload.
        val queue = Volley.newRequestQueue(this)
        queue.add(request)
    }
}
