/*
 * Shows one chat or channel, loads its messages from the server, and sends text, image and file
 * messages. onCreate wires the views. getMessages rebuilds selectedChat.messages and the list
 * adapter from the server reply; it runs again when a push broadcast arrives or a dialog is
 * dismissed. A picked image goes through onActivityResult into IMGparam and is posted with
 * sendMessage. A picked file is checked for size, uploaded by NetworkAsyncTask and then posted as
 * a "doc" message, while tapping a doc message opens its local copy or downloads it first. The
 * mutable fields newMessage, file, isTyping and allowDownload carry state between these handlers.
 */
package ir.cyleto.SAMmanager

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.nbsp.materialfilepicker.MaterialFilePicker

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.SAMmanager.Adapter.MessagingAdapter
import ir.cyleto.SAMmanager.Dialogs.CreateChannelDialogFragment
import ir.cyleto.SAMmanager.models.*

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

import org.jetbrains.anko.longToast
import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

/**
 * The activity is its own DialogInterface.OnDismissListener: when a dialog it listens to closes,
 * onDismiss re-reads the title from selectedChat and reloads the messages, so changes made in the
 * dialog are shown.
 */
class Messaging_Activity : AppCompatActivity(), DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        val chatTitle = findViewById<TextView>(R.id.m_title)
        chatTitle.text = "${selectedChat.personFirstName} ${selectedChat.personLastName}"
        getMessages()
    }

    var IMGparam: JSONObject = JSONObject()
    /**
     * Read from the "isteacher" extra in onCreate. It picks the teacher or public endpoints in
     * getMessages, hides the sending bar, and decides whether the hide flags mark messages as
     * deleted.
     */
    var isTeacher = false

    /**
     * Starts a picker for any image type. The result arrives in onActivityResult under
     * SELECT_IMAGE_CODE.
     */
    private fun selectImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent, SELECT_IMAGE_CODE)
    }

    /**
     * Opens MaterialFilePicker limited to the listed extensions. Each one is anchored at the end
     * and matched case-sensitively, so "report.PDF" is not offered. The chosen path returns in
     * onActivityResult under SELECT_FILE_CODE as the "result_file_path" extra.
     */
    private fun selectFile() {
        MaterialFilePicker().withActivity(this).withRequestCode(SELECT_FILE_CODE)
                .withFilter(Pattern.compile(".*\\.pdf\$|.*\\.apk\$|.*\\.txt\$|.*\\.doc\$|.*\\.docx\$|.*\\.rar\$" +
                        "|.*\\.zip\$|.*\\.xls\$|.*\\.xlsx\$|.*\\.ppt\$|.*\\.pptx\$|.*\\.mp4\$|.*\\.3gpp\$")).withTitle(getString(R.string.selectAFile)).start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.messaging_layout)
        // The receiver is registered before the chat loads, so a RECIEVE_PUSH broadcast at any
        // later point reloads it. onDestroy unregisters it.
        registerReceiver(broadCastReceiver, IntentFilter(RECIEVE_PUSH))
        isTeacher = intent.getBooleanExtra("isteacher", false)
        // Teachers only read messages on this screen, so the whole sending bar is hidden.
        if (isTeacher) {
            val lay = findViewById<LinearLayout>(R.id.m_sendingLay)
            lay.visibility = View.GONE

        }
        val title = "${selectedChat.personFirstName} ${selectedChat.personLastName}"
        val chatTitle = findViewById<TextView>(R.id.m_title)
        chatTitle.text = title
        // Channels show an edit button and the attachment icon instead of a user photo. The edit
        // dialog gets the member ids that getMessages last stored in chMembers, so the list is
        // empty until the first reply has arrived.
        if (selectedChat.isChannel) {
            val edit = findViewById<ImageView>(R.id.m_editChannel)
            edit.visibility = View.VISIBLE
            val userImage = findViewById<CircleImageView>(R.id.m_image)
            userImage.visibility = View.GONE
            findViewById<ImageView>(R.id.m_send).setImageResource(R.drawable.attachment)
            findViewById<ImageView>(R.id.m_editChannel).setOnClickListener {
                val dialog = CreateChannelDialogFragment.newInstance(chMembers.toIntArray(), isTeacher)
                dialog.show(this@Messaging_Activity.supportFragmentManager, "dialog")
            }
        } else {
            // Private chats load the partner's photo from BASE_USER_PIC_URL plus the username plus
            // ".jpg", and show the default user drawable until it loads.
            Glide.with(this)
                    .load("$BASE_USER_PIC_URL${selectedChat.username}.jpg")
                    .centerCrop()
                    .placeholder(R.drawable.user)
                    .into(findViewById<CircleImageView>(R.id.m_image))
        }
        findViewById<RecyclerView>(R.id.m_Recycler).layoutManager = LinearLayoutManager(this)
        getMessages()
        // Built here only so the cancel button always has a task to call. Each upload tap replaces
        // it with a fresh task, because an AsyncTask can be executed only once.
        var uploadAsync = NetworkAsyncTask(file)
        val msgText = findViewById<EditText>(R.id.m_message)

        // The send button doubles as the attachment toggle. While the box holds text it shows the
        // send icon and isTyping is true; when the box is empty it shows the attachment icon and
        // isTyping is false.
        msgText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size - 1)
                if (msgText.text.isNotEmpty()) {
                    isTyping = true
                    findViewById<ImageView>(R.id.m_send).setImageResource(R.drawable.send)
                } else {
                    isTyping = false
                    findViewById<ImageView>(R.id.m_send).setImageResource(R.drawable.attachment)
                }
            }
        })

        // With text, it builds a "text" message with an empty file field and posts it. newMessage
        // is kept so the success handler in sendMessage can add that same object to the list.
        // Without text, it shows or hides the attachment panel.
        findViewById<ImageView>(R.id.m_send).setOnClickListener {

            if (isTyping) {
                newMessage = Message()
                newMessage.message = msgText.text.toString()
                newMessage.isSent = true
                newMessage.file = ""
                newMessage.fileType = "text"
                val param = newMessage.toParams()
                sendMessage(param)
            } else {
                if (findViewById<LinearLayout>(R.id.m_pickAttechment).visibility == View.GONE) {
                    findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
                }
            }
        }
        // Closing the panel first means a pick always starts with the panel hidden.
        findViewById<ImageView>(R.id.m_hidePickLay).setOnClickListener { findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE }
        findViewById<LinearLayout>(R.id.m_pickImage).setOnClickListener {
            findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
            selectImage()
        }
        findViewById<LinearLayout>(R.id.m_pickFile).setOnClickListener {
            findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
            selectFile()
        }
        findViewById<ImageView>(R.id.m_goBack).setOnClickListener { this@Messaging_Activity.finish() }
        // Sends the picked image. The caption comes from m_imgDesc, the generated name stays on
        // newMessage.file for the local list, and the Base64 data from IMGparam is put into the
        // params under "file".
        findViewById<ImageView>(R.id.m_sendImg).setOnClickListener {
            newMessage = Message()
            newMessage.message = findViewById<EditText>(R.id.m_imgDesc).text.toString()
            newMessage.isSent = true
            // Uses the device's default time zone, so the timestamp in the name is local time.
            val c = Calendar.getInstance(TimeZone.getDefault())
            val date = c.time
            val persianCal = PersianDate(date)
            // The image name uses the same zero-padded chat-id-plus-timestamp format as uploaded
            // files, with a ".jpg" extension.
            newMessage.file = "${selectedChat.id}(${persianCal.shYear}" +
                    "%02d%02d%02d%02d%02d).jpg".format(Locale.US, persianCal.shMonth, persianCal.shDay, persianCal.hour, persianCal.minute, persianCal.second)
            newMessage.fileType = "image"
            val param = newMessage.toParams()
            param.put("file", IMGparam.getString("file"))
            sendMessage(param)
        }
        // Each tap makes a new task from the current value of file, which onActivityResult set,
        // and runs it.
        findViewById<ImageView>(R.id.m_uploadFileButton).setOnClickListener {
            uploadAsync = NetworkAsyncTask(file)
            uploadAsync.execute()
        }
        // cancel(true) interrupts the background thread. onCancelled then runs instead of
        // onPostExecute and restores the panel.
        findViewById<ImageView>(R.id.m_cancelUploadFile).setOnClickListener {
            uploadAsync.cancel(true)
            findViewById<RelativeLayout>(R.id.m_uploadFileLay).visibility = View.GONE
        }
        // Clears allowDownload. The download loop checks it before writing each chunk, returns,
        // and sets it back to true so the next download can run.
        findViewById<ImageView>(R.id.m_cancelDownloadFile).setOnClickListener {
            allowDownload = false
            findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility = View.GONE
        }
    }

    /*Member property*/
    private var allowDownload = true
    /**
     * Set by the text watcher. When true, the send button posts text instead of toggling the
     * attachment panel.
     */
    var isTyping = false
    /**
     * The message being sent. On success sendMessage adds this exact object to the list after
     * giving it the server id, so each send must build a new one first.
     */
    var newMessage = Message()
    /**
     * Member ids of the current channel, refilled on each getMessages reply. They are passed to
     * the channel dialog and to the online homework results screen.
     */
    var chMembers = ArrayList<Int>()
    /**
     * Absolute path of the file last picked for upload. It is set in onActivityResult and read
     * when the upload task is created.
     */
    var file: String = ""
    /*Functions*/

    private fun imgToString(bitmap: Bitmap): String {
        // Re-encodes the bitmap as JPEG at quality 20 and returns it as Base64 with the DEFAULT
        // flags, which break lines every 76 characters.
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Fetches the whole message list for selectedChat and rebuilds the screen from it. Teachers
     * call BASE_URL "teachermessages" paths and others call message.php with i1 and i2. A channel
     * passes its id and 0, and a private chat passes the own id and the partner's username. For
     * example, a student with ID 12 chatting with "ali" requests message.php?i1=12&i2=ali.
     */
    fun getMessages() {
        findViewById<ProgressBar>(R.id.m_progress).visibility = View.VISIBLE
        // A new queue is made for each call, its cache is cleared and caching is turned off on the
        // request, so every reload reads from the server.
        val queue = Volley.newRequestQueue(this)
        queue.cache.clear()
        val urlRequest = if (isTeacher) {
            if (selectedChat.isChannel) {
                BASE_URL + "teachermessages/${selectedChat.id}/0"
            } else {
                BASE_URL + "teachermessages/${selectedTeacher.ID}/${selectedChat.username}"
            }
        } else {
            if (selectedChat.isChannel) {
                BASE_PUBLIC_URL + "message.php?i1=${selectedChat.id}&i2=0"
            } else {
                BASE_PUBLIC_URL + "message.php?i1=${selectedProfile.ID}&i2=${selectedChat.username}"
            }
        }
        val request = StringRequest(Request.Method.GET, urlRequest,
                Response.Listener { response ->
                    selectedChat.messages.clear()
                    // Both shared lists are emptied before parsing, so each reply replaces the
                    // previous contents instead of appending to them.
                    chMembers.clear()
                    val obj = JSONObject(response)
                    val messagesJSON = obj.getJSONArray("messages")
                    for (i in 0 until messagesJSON.length()) {
                        val messageJsonObject = messagesJSON.getJSONObject(i)
                        val message = Message(messageJsonObject)
                        // In a private chat a message counts as sent when its sender is the own
                        // profile id, or, for a teacher, the teacher id. Channel messages keep
                        // whatever isSent the Message constructor set.
                        if (!selectedChat.isChannel) {
                            if ((messageJsonObject.getString("sender") == selectedProfile.ID) || (isTeacher && messageJsonObject.getString("sender") == selectedTeacher.ID)) {
                                message.isSent = true
                            }
                        }
                        // Only teachers apply hide flags. Channels use "hide"; private chats use
                        // "sHide" for own messages and "rHide" for received ones. A value of 1
                        // marks the message as deleted.
                        if (isTeacher) {
                            if (selectedChat.isChannel)
                                message.isDeleted = messageJsonObject.getInt("hide") == 1
                            else {
                                if (message.isSent)
                                    message.isDeleted = messageJsonObject.getInt("sHide") == 1
                                else
                                    message.isDeleted = messageJsonObject.getInt("rHide") == 1
                            }
                        }
                        selectedChat.messages.add(message)
                    }
                    // A channel reply carries a "members" array of objects with an int "member"
                    // field. A private reply carries "lastLogin" instead.
                    if (selectedChat.isChannel) {
                        val membersArray = obj.getJSONArray("members")
                        for (j in 0 until membersArray.length()) {
                            val memberObj = membersArray.getJSONObject(j)
                            chMembers.add(memberObj.getInt("member"))
                        }
                    } else {
                        // An empty value or the literal text "null" leaves the last-seen line
                        // untouched.
                        val lastLoginS = obj.getString("lastLogin")
                        if (lastLoginS.isNotEmpty()) {
                            if (lastLoginS != "null") {
                                findViewById<TextView>(R.id.m_lastLogin).visibility = View.VISIBLE
                                // Parsed with the device's default locale and zone, then shown in
                                // the Persian calendar. The year is cut by % 100 and hour and
                                // minute are not padded, so year 1402 at 9:05 shows as year 2 and
                                // time 9:5.
                                val lastLogin = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastLoginS)
                                val pd = PersianDate(lastLogin)
                                val ans = "آخرین بازدید در " + pd.dayName() + " " + pd.shDay + " " + pd.monthName() + " " + pd.shYear % 100 + " ساعت " + pd.hour + ":" + pd.minute + " "
                                findViewById<TextView>(R.id.m_lastLogin).text = ans
                            }
                        }
                    }
                    // A new adapter is installed on each load, with a listener that handles item
                    // images and the online homework button.
                    findViewById<RecyclerView>(R.id.m_Recycler).adapter = MessagingAdapter(selectedChat.messages, isTeacher,
                            object : ChannelIMGClickListener {
                                override fun onItemClick(message: Message, id: Int) {
                                    // "image" messages open full size in the m_preview overlay,
                                    // which a tap hides. "hm" messages do the same only when they
                                    // carry a file. "doc" messages open the local copy or download
                                    // it first.
                                    if (id == R.id.mi_image) {
                                        when (message.fileType) {
                                            "image" -> {
                                                Glide.with(this@Messaging_Activity).load("$BASE_CHANNEL_PIC_URL${message.file}").into(findViewById<ImageView>(R.id.m_preview))
                                                findViewById<ImageView>(R.id.m_preview).visibility = View.VISIBLE
                                                findViewById<ImageView>(R.id.m_preview).setOnClickListener {
                                                    findViewById<ImageView>(R.id.m_preview).visibility = View.GONE
                                                }
                                            }
                                            "doc" -> {
                                                // Looks in MESSAGING_FILES_LOCATION, where both
                                                // download and the post-upload copy place their
                                                // files.
                                                if (File("$MESSAGING_FILES_LOCATION/${message.file}").exists())
                                                    openFile(message.file)
                                                else
                                                    Thread(Runnable {
                                                        // download does blocking network and file I/O, so it
                                                        // runs on a plain thread and posts its view changes
                                                        // back through runOnUiThread.
                                                        download("$BASE_CHANNEL_PIC_URL${message.file}", message.file)
                                                    }).start()
                                            }
                                            "hm" -> {
                                                if (message.file.isNotEmpty()) {
                                                    Glide.with(this@Messaging_Activity)
                                                            .load("$BASE_CHANNEL_PIC_URL${message.file}").into(findViewById<ImageView>(R.id.m_preview))
                                                    findViewById<ImageView>(R.id.m_preview).visibility = View.VISIBLE
                                                    findViewById<ImageView>(R.id.m_preview).setOnClickListener {
                                                        findViewById<ImageView>(R.id.m_preview).visibility = View.GONE
                                                    }
                                                }
                                            }
                                        }
                                    } else if (id == R.id.mi_visitOnlineHM) {
                                        // Opens the results screen with this message's id and the
                                        // channel's member ids.
                                        val intent = Intent(this@Messaging_Activity, OnlineHMresultsActivity::class.java)
                                        intent.putExtra("id", message.ID)
                                        intent.putIntegerArrayListExtra("classes", chMembers)
                                        startActivity(intent)
                                    }
                                }
                            })
                    findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size - 1)
                    findViewById<ProgressBar>(R.id.m_progress).visibility = View.GONE
                },
                Response.ErrorListener { _ ->
                    Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                    connErr(this)
                })
        request.setShouldCache(false)
        queue.add(request)
    }

    /*Broadcast receiver*/
    private val broadCastReceiver = object : BroadcastReceiver() {
        // Any RECIEVE_PUSH broadcast cancels all of this app's notifications and reloads the open
        // chat, whichever chat the push concerns.
        override fun onReceive(context: Context?, intent: Intent?) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            getMessages()
        }
    }

    /**
     * Back closes the topmost layer first: the image previews, then an idle upload panel. While an
     * upload or a download runs it only shows a wait toast; otherwise it finishes the activity.
     * The visibility of the upload progress bar tells a running upload from an idle one.
     */
    override fun onBackPressed() {
        if (findViewById<ImageView>(R.id.m_preview).visibility == View.VISIBLE || findViewById<LinearLayout>(R.id.m_previewImage).visibility == View.VISIBLE) {
            findViewById<ImageView>(R.id.m_preview).visibility = View.GONE
            findViewById<LinearLayout>(R.id.m_previewImage).visibility = View.GONE
        } else if (findViewById<RelativeLayout>(R.id.m_uploadFileLay).visibility == View.VISIBLE && findViewById<ProgressBar>(R.id.m_uploadFileProgressBar).visibility == View.GONE) {
            findViewById<RelativeLayout>(R.id.m_uploadFileLay).visibility = View.GONE
        } else if (findViewById<RelativeLayout>(R.id.m_uploadFileLay).visibility == View.VISIBLE && findViewById<ProgressBar>(R.id.m_uploadFileProgressBar).visibility == View.VISIBLE) {
            longToast("تا پایان پروسه ارسال فایل منتظر بمانید ...")
        } else if (findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility == View.VISIBLE) {
            longToast("تا پایان پروسه دریافت فایل منتظر بمانید ...")
        } else {
            finish()
        }
    }

    /**
     * Returning to the screen scrolls to the newest message.
     */
    override fun onResume() {
        super.onResume()
        findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size - 1)
    }

    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadCastReceiver)
    }

    /**
     * Posts the JSON params to post/message.php. When the reply's "id" is positive, the id is
     * stored on newMessage and the message is appended to selectedChat.messages. m_send stays
     * disabled until a listener runs, which blocks a second text send meanwhile. A zero or
     * negative id shows an error toast and leaves the inputs as they were typed.
     */
    private fun sendMessage(param: JSONObject) {
        val url = "${BASE_PUBLIC_URL}post/message.php"
        findViewById<ProgressBar>(R.id.m_progress).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.m_send).isEnabled = false
        Log.d("message", param.toString())
        val request = JsonObjectRequest(url, param, Response.Listener { response ->
            try {
                findViewById<ImageView>(R.id.m_send).isEnabled = true
                val id = response.getInt("id")
                if (id > 0) {
                    newMessage.ID = id
                    selectedChat.messages.add(newMessage)
                    // A chat not yet in chatsList, matched by username, is added to it.
                    if (chatsList.none { it.username == selectedChat.username })
                        chatsList.add(selectedChat)
                    // Needs the adapter that getMessages installed. That adapter holds the same
                    // list object, so notifying it is enough to show the new message.
                    findViewById<RecyclerView>(R.id.m_Recycler).adapter!!.notifyDataSetChanged()
                    findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size - 1)
                    // The image preview and all three input fields are cleared, whatever kind of
                    // message was sent.
                    findViewById<LinearLayout>(R.id.m_previewImage).visibility = View.GONE
                    findViewById<EditText>(R.id.m_message).text.clear()
                    findViewById<EditText>(R.id.m_uploadFileDesc).text.clear()
                    findViewById<EditText>(R.id.m_imgDesc).text.clear()
                } else longToast(R.string.sendingMessageError)
                findViewById<ProgressBar>(R.id.m_progress).visibility = View.GONE
            } catch (e: JSONException) {
                // A reply without an int "id" ends up here, and the exception text is shown in a
                // toast.
                e.printStackTrace()
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error ->
            findViewById<ImageView>(R.id.m_send).isEnabled = true
            // After a failure the button is usable again, and the connection error screen opens on
            // top of this one.
            findViewById<ProgressBar>(R.id.m_progress).visibility = View.GONE
            Toast.makeText(this, "خطا در اتصال به اینترنت$error", Toast.LENGTH_LONG).show()
            startActivity(Intent(this@Messaging_Activity, ConnectionErrorActivity::class.java))
        })
        // The timeout is 5000 ms with no retry: a message the server stored but answered late must
        // not be posted twice.
        request.retryPolicy = DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Each send uses its own new request queue.
        Volley.newRequestQueue(this).add(request)
    }

    /**
     * The image is loaded at full size, compressed to JPEG at quality 20 and decoded again. Both
     * the preview and the Base64 in IMGparam come from that compressed copy, and imgToString
     * compresses it once more. extractThumbnail crops the centre to fill 512×512.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_IMAGE_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            MediaStore.Images.Media.getBitmap(contentResolver,
                    data.data).compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream)
            val decodedStream = BitmapFactory.decodeStream(ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
            val thumbnail = ThumbnailUtils.extractThumbnail(decodedStream, 512, 512)
            findViewById<ImageView>(R.id.m_imgForSend).setImageBitmap(thumbnail)
            IMGparam.put("file", imgToString(decodedStream))
            findViewById<LinearLayout>(R.id.m_previewImage).visibility = View.VISIBLE
        }
        // Stores the path in file and shows the file's name and size. Files over 10 MiB (10485760
        // bytes) show an error and disable the upload button.
        if (requestCode == SELECT_FILE_CODE && resultCode == Activity.RESULT_OK) {
            file = data?.getStringExtra("result_file_path")!!
            findViewById<RelativeLayout>(R.id.m_uploadFileLay).visibility = View.VISIBLE
            // available() on a fresh stream of a local file gives the bytes left, which here is
            // the whole length.
            val size = FileInputStream(File(file)).available()
            // Drops everything up to the last '/', so "/sd/a/report.pdf" gives "report.pdf".
            val fileName = file.removeRange(0, file.lastIndexOf("/") + 1)
            val str = StringBuilder().append("نام فایل : $fileName \n\n").append("اندازه : ${roundSize(size)}")
            findViewById<TextView>(R.id.m_uploadFileLog).text = str.toString()
            if (size > 10 * 1024 * 1024) {
                findViewById<TextView>(R.id.m_uploadFileError).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.m_uploadFileButton).isEnabled = false
            } else {
                findViewById<TextView>(R.id.m_uploadFileError).visibility = View.GONE
                findViewById<ImageView>(R.id.m_uploadFileButton).isEnabled = true
            }
        }
    }

    /**
     * Streams path into a ".samDownload" file in TEMP_LOCATION. It then copies that file to
     * MESSAGING_FILES_LOCATION under saveAs and deletes the temporary one. It runs off the UI
     * thread and posts every view change through runOnUiThread. Any exception ends it without a
     * message.
     */
    fun download(path: String, saveAs: String) {
        try {
            // saveAs is a message's file name, so both the temporary path and the final path must
            // stay inside their folders before any connection is opened. A name such as "../x"
            // makes it return at once.
            if (!isInsideFolder(TEMP_LOCATION, "$saveAs.samDownload") || !isInsideFolder(MESSAGING_FILES_LOCATION, saveAs))
                return
            val url = URL(path)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setRequestMethod("GET")
            urlConnection.setDoOutput(true)
            urlConnection.connect()
            val tempDir = File(TEMP_LOCATION)
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            val outputFile = File(TEMP_LOCATION, "$saveAs.samDownload")
            val fileOutput = FileOutputStream(outputFile)
            val inputStream = urlConnection.getInputStream()
            var totalSize = urlConnection.contentLength
            var downloadedSize = 0
            val buffer = ByteArray(1024)
            // The first chunk is read before the panel appears. Each pass writes the chunk already
            // in hand and reads the next, and the loop ends when read returns -1 at end of stream.
            var bufferLength = inputStream.read(buffer)
            runOnUiThread(Runnable {
                findViewById<ProgressBar>(R.id.m_downloadFileProgress).isIndeterminate = false
                findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility = View.VISIBLE
                findViewById<TextView>(R.id.m_downloadFileName).text = saveAs
            })
            while (bufferLength > 0) {
                // download was cancelled by the user
                if (!allowDownload) {
                    allowDownload = true
                    return
                }
                fileOutput.write(buffer, 0, bufferLength)
                downloadedSize += bufferLength
                bufferLength = inputStream.read(buffer)
                runOnUiThread(Runnable {
                    // The percentage is integer math on bytes: 512000 of 2048000 gives 25.
                    findViewById<ProgressBar>(R.id.m_downloadFileProgress).progress = (downloadedSize * 100 / totalSize)
                    findViewById<TextView>(R.id.m_percentDownload).text = "${findViewById<ProgressBar>(R.id.m_downloadFileProgress).progress}%"
                    findViewById<TextView>(R.id.m_downloadFileAmount).text = roundSize(downloadedSize) + "  /  " + roundSize(totalSize)
                })
            }
            fileOutput.close()
            // The final file is written only after the whole stream has arrived. A stopped
            // download stays under its ".samDownload" name in TEMP_LOCATION.
            copyFile(TEMP_LOCATION, "$saveAs.samDownload", MESSAGING_FILES_LOCATION, saveAs)
            File("$TEMP_LOCATION/$saveAs.samDownload").delete()
            runOnUiThread(Runnable {
                findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility = View.GONE
                // The list is redrawn once the file is in place.
                findViewById<RecyclerView>(R.id.m_Recycler).adapter!!.notifyDataSetChanged()
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." and follows symlinks, then requires the
     * target to start with the folder path plus a separator. For folder "/data/tmp", "a.pdf"
     * passes and "../a.pdf" fails. "." resolves to the folder itself and fails, and the added
     * separator stops a sibling such as "/data/tmp2" from matching.
     */
    private fun isInsideFolder(folder: String, name: String): Boolean {
        val baseDir = File(folder).canonicalFile
        val target = File(baseDir, name).canonicalFile
        return target.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Picks the unit by strict greater-than and rounds the second decimal up. 1048576 bytes shows
     * as "1024.00KB", 1500000 shows as "1.44MB", and 900 shows as "900.0B".
     */
    private fun roundSize(b: Int): String {
        val size: String
        if (b > 1024 * 1024)
            size = "${BigDecimal((b.toDouble() / (1024 * 1024)).toString()).setScale(2, RoundingMode.UP)}MB"
        else if (b > 1024)
            size = "${BigDecimal((b.toDouble() / 1024).toString()).setScale(2, RoundingMode.UP)}KB"
        else
            size = "${b.toDouble()}B"
        return size
    }

    /**
     * Copies inputPath/inputFile to outputPath/outputFile in 1 KiB chunks and overwrites any
     * existing target. Errors are only logged, so callers cannot tell that a copy failed.
     */
    private fun copyFile(inputPath: String, inputFile: String, outputPath: String, outputFile: String) {
        try {
            Log.d("sss", "$inputPath\n$inputFile\n$outputPath\n$outputFile\n")
            //create output directory if it doesn't exist
            val dir = File(outputPath)
            // Creates the whole output folder chain first, so FileOutputStream can open the
            // target.
            if (!dir.exists()) {
                dir.mkdirs()
            }

            val input = FileInputStream(inputPath + "/" + inputFile)
            val output = FileOutputStream(outputPath + "/" + outputFile)

            val buffer = ByteArray(1024)
            var read = input.read(buffer)
            while (read > 0) {
                output.write(buffer, 0, read)
                read = input.read(buffer)
            }
            input.close()

            output.flush()
            output.close()

        } catch (fnfe1: FileNotFoundException) {
            Log.e("tag", fnfe1.message)
        } catch (e: Exception) {
            Log.e("tag", e.message)
        }
    }

    fun openFile(fileName: String) {
        val filePath = "$MESSAGING_FILES_LOCATION/$fileName"
        // The type is the text after the last '.'. A name without a dot keeps the whole name,
        // because lastIndexOf gives -1 and the removed range is empty.
        val type = fileName.removeRange(0, fileName.lastIndexOf(".") + 1)
        // Video extensions go to MediaPlayerActivity by name. Anything else is offered to other
        // apps as "application/<ext>" through the FileProvider authority with read permission, so
        // "notes.pdf" opens as application/pdf.
        if (type == "3gpp" || type == "mp4") {
            val intent = Intent(this, MediaPlayerActivity::class.java)
            intent.putExtra("filename", fileName)
            startActivity(intent)
        } else
            try {
                val target = Intent(Intent.ACTION_VIEW)
                target.setDataAndType(FileProvider.getUriForFile(this, "ir.cyleto.SAMmanager.provider", File(filePath)), "application/$type")
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(target)
            } catch (e: ActivityNotFoundException) {
                longToast(getString(R.string.openFileError))
            } catch (e: Exception) {
                Log.d("Exception", e.toString())
            }
    }

    /**
     * Uploads one file as a multipart POST to uploadfile.php under a name built from the chat id
     * and the time, and on success posts a "doc" message about it. The URL and connection are
     * created with the task and used once, which fits the single run of an AsyncTask. Because it
     * is an inner class it reaches the activity's views and fields directly.
     */
    @SuppressLint("StaticFieldLeak")
    inner class NetworkAsyncTask(filePath: String) : AsyncTask<Void, Int, String>() {
        val url = URL("${BASE_PUBLIC_URL}uploadfile.php")
        val connection = url.openConnection() as HttpURLConnection
        /**
         * sourceFilePath keeps the picked path for the local copy. targetFilePath is rewritten in
         * doInBackground into the upload name.
         */
        var sourceFilePath = filePath
        var targetFilePath = filePath
        /**
         * Set to the file's byte count in doInBackground before any progress is published.
         * onProgressUpdate divides by it.
         */
        var totalsize = 0

        //-------------------
        var lineEnd = "\r\n"
        /**
         * Multipart framing: each part opens with "--", the boundary and CRLF, and the body ends
         * with "--", the boundary, "--" and CRLF.
         */
        var twoHyphens = "--"
        var boundary = "*****"
        /**
         * Upper bound for a single read, 1 MiB.
         */
        var maxBufferSize = (1 * 1024 * 1024)
        //-------------------

        override fun onPreExecute() {
            // Runs on the UI thread before doInBackground. It swaps the button row for the
            // progress bar and disables upload so no second upload starts meanwhile.
            super.onPreExecute()
            findViewById<ProgressBar>(R.id.m_uploadFileProgressBar).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.m_uploadButtonLay).visibility = View.GONE
            findViewById<ImageView>(R.id.m_uploadFileButton).isEnabled = false
        }

        /**
         * Runs off the UI thread. It reads the first chunk, sets totalsize, sets the connection up
         * as a multipart POST and writes the part header with the renamed file. It then streams
         * the chunks and writes the closing boundary. It returns "ok" or the exception's message,
         * which onPostExecute shows.
         */
        override fun doInBackground(vararg params: Void?): String {
            try {
                var fileInputStream = FileInputStream(File(targetFilePath))
                var bytesAvailable = fileInputStream.available()
                // Chunk size follows available(), capped at 1 MiB. A 2.5 MiB file goes out as 1, 1
                // and 0.5 MiB, and then a read of length 0 returns 0 and ends the loop.
                var bufferSize = bytesAvailable.coerceAtMost(maxBufferSize)
                var buffer = ByteArray(bufferSize)
                var bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                totalsize = bytesAvailable // set total size
                // Allow Inputs & Outputs
                connection.setDoInput(true)
                connection.setDoOutput(true)
                connection.setUseCaches(false)
                // Enable POST method
                connection.setRequestMethod("POST")
                connection.setRequestProperty("Connection", "Keep-Alive")
                connection.setRequestProperty("ENCTYPE", "multipart/form-data")
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
                // The local path also goes in a request header named uploaded_file, while the form
                // part carries the renamed path.
                connection.setRequestProperty("uploaded_file", targetFilePath)
                val outputStream = connection.outputStream
                val dos = DataOutputStream(outputStream)
                dos.writeBytes(twoHyphens + boundary + lineEnd)
                val c = Calendar.getInstance(TimeZone.getDefault())
                val date = c.time
                val persianCal = PersianDate(date)
                val fileName = "${selectedChat.id}(${persianCal.shYear}" +
                        "%02d%02d%02d%02d%02d)".format(Locale.US, persianCal.shMonth, persianCal.shDay, persianCal.hour, persianCal.minute, persianCal.second)
                // This replaces the base name between the last '/' and the last '.' with the chat
                // id and a Persian-calendar timestamp, keeping the folder and extension. For chat
                // 7 at 1402/5/3 9:04:05, "/sd/report.pdf" becomes "/sd/7(14020503090405).pdf". The
                // fields are zero-padded. A path with no '.' after its last '/' makes
                // replaceRange throw, and the task then returns the exception message instead of
                // "ok".
                targetFilePath = targetFilePath.replaceRange(targetFilePath.lastIndexOf("/") + 1, targetFilePath.lastIndexOf("."), fileName)
                // The filename field carries the whole rewritten path, folder included.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"$targetFilePath\"$lineEnd")
                dos.writeBytes(lineEnd)
                publishProgress(bytesAvailable)
                // After each chunk the bytes still unread (bytesAvailable) are published.
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize)
                    bytesAvailable = fileInputStream.available()
                    bufferSize = bytesAvailable.coerceAtMost(maxBufferSize)
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                    publishProgress(bytesAvailable)
                }
                // send multipart form data necesssary after file data...
                dos.writeBytes(lineEnd)
                dos.writeBytes("$twoHyphens$boundary$twoHyphens$lineEnd")
                // Publishes totalsize minus the last bytesAvailable, which equals totalsize once
                // the file has been read to the end.
                publishProgress(totalsize - bytesAvailable)
                // Response from the server
                connection.responseMessage
                // Reading responseMessage just above completes the request and waits for the
                // server's status line, before the streams are closed.
                fileInputStream.close()
                dos.flush()
                dos.close()
                return "ok"
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return e.message.toString()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return e.message.toString()
            } catch (e: IOException) {
                e.printStackTrace()
                return e.message.toString()
            } catch (e: Exception) {
                return e.message.toString()
            }
        }

        /**
         * Runs on the UI thread for each published value.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            // The divisor is floored at 1, so an empty file gives 0 instead of an error. 524288 of
            // 1048576 gives 50.
            val percent = ((values[0]!! * 100) / (totalsize.coerceAtLeast(1)))
            findViewById<ProgressBar>(R.id.m_uploadFileProgressBar).progress = percent
        }

        /**
         * On "ok" it builds a "doc" message named after the uploaded file and posts it with
         * sendMessage. It then copies the picked file into MESSAGING_FILES_LOCATION under that
         * same name, so tapping the message later finds the local copy without a download. Either
         * way the toast reports the outcome and the panel is reset.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (result == "ok") {
                // A fresh Message, as for the other sends: the last one is already in the list.
                newMessage = Message()
                // Keeps the part after the last '/', for example "7(14020503090405).pdf".
                newMessage.file = targetFilePath.removeRange(0, targetFilePath.lastIndexOf("/") + 1)
                newMessage.fileType = "doc"
                newMessage.isSent = true
                newMessage.message = findViewById<EditText>(R.id.m_uploadFileDesc).text.toString()
                val param = newMessage.toParams()
                sendMessage(param)
                // Runs right after sendMessage queues its request, regardless of the server's
                // answer.
                copyFile(File(sourceFilePath).parent!!, sourceFilePath.removeRange(0, sourceFilePath.lastIndexOf("/") + 1), MESSAGING_FILES_LOCATION, newMessage.file)
                longToast(getString(R.string.successUpload))
            } else longToast(getString(R.string.failedUpload) + "\n خطا : $result")
            runOnUiThread(Runnable {
                findViewById<RelativeLayout>(R.id.m_uploadFileLay).visibility = View.GONE
                findViewById<ProgressBar>(R.id.m_uploadFileProgressBar).visibility = View.GONE
                findViewById<LinearLayout>(R.id.m_uploadButtonLay).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.m_uploadFileButton).isEnabled = true
            })
        }

        /**
         * Runs on the UI thread after cancel(true), in place of onPostExecute. It restores the
         * panel and the button and shows the failure toast.
         */
        override fun onCancelled() {
            super.onCancelled()
            findViewById<ImageView>(R.id.m_uploadFileButton).isEnabled = true
            findViewById<RelativeLayout>(R.id.m_uploadFileLay).visibility = View.GONE
            findViewById<ProgressBar>(R.id.m_uploadFileProgressBar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.m_uploadButtonLay).visibility = View.VISIBLE
            longToast(getString(R.string.failedUpload))
        }
    }
}
