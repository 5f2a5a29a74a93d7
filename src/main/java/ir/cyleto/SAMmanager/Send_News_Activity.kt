/*
 * Lets a user write a new news item, or edit the one already held in the shared selectedNews, and
 * posts it to the server with Volley. When selectedNews already has an ID, onCreate calls getNews,
 * which sets edit mode, hides image picking, loads the description and picture count, and fills
 * the form through editNews. Picked images are recompressed to JPEG and kept in the bitmap list
 * that the grid adapter shows. On send, the form is copied into selectedNews, checked by checkForm
 * and posted by sendNews. For new items only, each image is then Base64-encoded and uploaded in
 * one JSON array.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.cyleto.SAMmanager.Adapter.News_Images_Adapter
import ir.cyleto.SAMmanager.models.BASE_PUBLIC_URL
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.buttomNavigationBehavoir
import ir.cyleto.SAMmanager.models.selectedNews
import ir.cyleto.SAMmanager.models.selectedProfile
import kotlinx.android.synthetic.main.send_news_layout.*
import org.json.JSONArray
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Send_News_Activity : AppCompatActivity() {

    /**
     * Request code passed to startActivityForResult by selectImage and matched again in
     * onActivityResult.
     */
    var SELECT_IMAGE_CODE = 100
    /**
     * The adapter is given this same list object, so adding a bitmap and calling
     * notifyDataSetChanged is enough to show it in the grid.
     */
    var bitmap = ArrayList<Bitmap>()
    /**
     * Set only by getNews. It decides whether a new date and ID are made, which isNew flag is
     * sent, and whether images are uploaded.
     */
    var editMode  = false
    /**
     * Filled by editNews from the server's picCount.
     */
    var pics = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send_news_layout)

        // Any non-empty ID is treated as an existing item. The request in getNews is asynchronous,
        // so the form fills in later, after onCreate has finished.
        if (selectedNews!!.ID.length > 0)
            getNews()

        sn_recycler.layoutManager = GridLayoutManager(this, 3)
        sn_recycler.adapter = News_Images_Adapter(bitmap)

        sn_addImage.setOnClickListener {
            selectImage()
        }
        sn_cancel.setOnClickListener {
            finish()
        }
        sn_send.setOnClickListener {
            // For new news the date and the ID are both taken at send time, so the ID contains the
            // school ID followed by the send time; an edited item keeps its ID, date and pictures.
            if (!editMode) {
                selectedNews!!.date = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)
                // News ID: school ID followed by the send date and time, each part after the year
                // zero-padded to two digits so that two different times never give the same ID
                selectedNews!!.ID = "" + selectedProfile.school.ID + selectedNews!!.date.shYear + "%02d%02d%02d%02d%02d".format(Locale.US, selectedNews!!.date.shMonth, selectedNews!!.date.shDay, selectedNews!!.date.hour, selectedNews!!.date.minute, selectedNews!!.date.second)
                // Stored as the count of images that are about to be uploaded with this item.
                selectedNews!!.pics = bitmap.size
            }
            selectedNews!!.title = sn_Title.text.toString()
            selectedNews!!.summary = sn_Summary.text.toString()
            selectedNews!!.descripte = sn_desc.text.toString()

            // The text is copied into selectedNews before validation, so a failed check still
            // leaves the typed text there.
            if (checkForm() ) {
                // The isNew flag is added inside sendNews, on top of what toParam returns.
                sendNews(selectedNews!!.toParam())

                if ( bitmap.size > 0 && !editMode ) {
                    var  images = ArrayList<JSONObject>()
                    bitmap.forEach {
                        var tmp = JSONObject()
                        tmp.put("image", imgToString(it))
                        // Every image of one item carries the same name, which is the news ID,
                        // together with the school ID.
                        tmp.put("name", selectedNews!!.ID)
                        tmp.put("school", selectedProfile.school.ID)
                        images.add(tmp)
                    }
                    uploadImage(images, BASE_URL + "/post/imageupload.php")
                }

            }
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == SELECT_IMAGE_CODE && resultCode == Activity.RESULT_OK && data != null
        ) {
            // Loads the full image from the content URI that the picker returned.
            var picked = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
            var baos = ByteArrayOutputStream()
            // Compressing to JPEG at quality 20 and decoding it again means the stored bitmap
            // already has that loss. imgToString later compresses it again at quality 20.
            picked.compress(Bitmap.CompressFormat.JPEG, 20, baos)
            bitmap.add(BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray())))
            sn_recycler.adapter!!.notifyDataSetChanged()
        }
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // Takes a Bitmap from the result's "data" extra and adds it as is, without the
            // recompression above.
            bitmap.add(data!!.extras!!["data"] as Bitmap)
            sn_recycler.adapter!!.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Selects bnm_Noitem every time the activity resumes. The listener passes each tap to
        // buttomNavigationBehavoir and returns true so the tap is accepted.
        sn_bottomnavigation.selectedItemId = R.id.bnm_Noitem
        sn_bottomnavigation.setOnNavigationItemSelectedListener {
            buttomNavigationBehavoir(this, it.itemId)
            true
        }

    }

    fun selectImage() {
        var intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(intent, SELECT_IMAGE_CODE)

    }

    fun imgToString(bitmap: Bitmap): String {
        var byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream)
        var byteArray = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT breaks the output into lines of 76 characters.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    fun uploadImage(list: List<JSONObject>, url: String) {

        var jsonArray: JSONArray = JSONArray()
        // Each image goes in as its own element of the array.
        list.forEach { jsonArray.put(it) }

        var jsonArrayRequest =
            JsonArrayRequest(Request.Method.POST, url, jsonArray, Response.Listener {

            }, Response.ErrorListener {
                Toast.makeText(this, getString(R.string.failedUpload) + "\n" + it, Toast.LENGTH_LONG).show()
            })


        // A first timeout of 5000 ms, with Volley's default number of retries and default backoff.
        jsonArrayRequest.retryPolicy = DefaultRetryPolicy(
            5000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        Volley.newRequestQueue(this).add(jsonArrayRequest)
    }
    /**
     * The title is checked before the description, so only the first missing field's message is
     * shown. The summary may be empty. Returns true only when the title and the description both
     * have text.
     */
    fun checkForm(): Boolean {

        if (sn_Title.text.length == 0 ) {sn_error.text = "عنوان خبر را وارد کنید"}
        else
            if(sn_desc.text.length == 0 ) {sn_error.text = "شرح خبر را وارد کنید" }
        else
            return true

        return false
    }
    fun editNews () {
        // The title and summary come from selectedNews as it was when the activity opened. Only
        // the description is replaced by the server's copy.
        sn_Title.setText( selectedNews!!.title)
        sn_Summary.setText( selectedNews!!.summary)
        sn_desc.setText(selectedNews!!.descripte)
        pics = selectedNews!!.pics

    }

    /**
     * Each DisplayProgressDialog call replaces this with a new dialog. The callbacks dismiss
     * whichever dialog is current at that time.
     */
    lateinit var pDialog: ProgressDialog
    fun getNews() {
        editMode = true
        sn_addImage.visibility = View.GONE
        DisplayProgressDialog("در حال دریافت خبر ...")
        val requestQueue = Volley.newRequestQueue(this)

        // The ID is added unencoded as the query parameter i.
        val url = BASE_PUBLIC_URL + "news.php?i=" + selectedNews!!.ID

        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    val jsonobject = JSONObject(response)
                    // The response must be an object holding a "news" array. If that key is
                    // missing, getJSONArray throws, and the exception is thrown again below.
                    val arr = jsonobject.getJSONArray("news")

                    // Only the first entry is used, and only its description and picture count are
                    // taken from the response. The title and summary come from the in-memory item.
                    if (arr.length() > 0) {
                        var news = arr.getJSONObject(0)

                        selectedNews!!.descripte = news.getString("descripte")
                        selectedNews!!.pics = news.getInt("picCount")
                        editNews()
                    }

                    // The dialog is closed even when the array is empty. In that case the form
                    // keeps its empty fields.
                    if (pDialog.isShowing) pDialog.dismiss()

                } catch (e: Exception) {
                    throw e
                }
            },
            Response.ErrorListener { error ->

                Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                // On a network error, a toast is shown and ConnectionErrorActivity is opened.
                startActivity(Intent(this, ConnectionErrorActivity::class.java))
                if (pDialog.isShowing) pDialog.dismiss()
            }
        )
        requestQueue.add(stringRequest)
    }

    fun sendNews(param: JSONObject) {

        if (editMode)
            // Tells the server to treat the item as an update (0) or as a new item (1).
            param.put("isNew", 0)
        else
            param.put("isNew", 1)

        val url = BASE_URL + "post/news.php"
        DisplayProgressDialog("در حال ارسال خبر جدید ...")
        val jsonObjectRequest =
            JsonObjectRequest(url, param, Response.Listener<JSONObject> { response ->
                setResult(100)
                finish()
                if (pDialog.isShowing) pDialog.dismiss()
            }, Response.ErrorListener { error ->
                Toast.makeText(this, "خطا در اتصال به اینترنت" + error, Toast.LENGTH_LONG)
                    .show()
                if (pDialog.isShowing) pDialog.dismiss()
                startActivity(Intent(this, ConnectionErrorActivity::class.java))
            })

        jsonObjectRequest.setRetryPolicy(
            DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        Volley.newRequestQueue(this).add(jsonObjectRequest)

    }

    fun DisplayProgressDialog(caption: String) {

        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        // Not cancelable, so the user cannot close the dialog while the request is still running.
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()

    }
}
