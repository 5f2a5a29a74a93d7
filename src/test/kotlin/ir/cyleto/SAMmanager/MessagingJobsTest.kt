/*
 * Drives the app's messaging screens through Robolectric against StubServer: the conversation
 * list, a chat or channel, the channel dialog, attachments and online homework results. Each test
 * checks both the views and the rows and files the server stores. Most tests start with chats(),
 * which opens Home and taps the Message item, then call open(), which taps a conversation by its
 * title and waits for its messages. Assertions also read the shared model state selectedChat and
 * chatsList, so each test depends on the seed and on the order of its own steps.
 * rules_messageKindsAndParsing binds MessagingAdapter directly, with no server involved.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import ir.cyleto.SAMmanager.Adapter.MessagingAdapter
import ir.cyleto.SAMmanager.Dialogs.CreateChannelDialogFragment
import ir.cyleto.SAMmanager.models.*
import ir.cyleto.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import saman.zamani.persiandate.PersianDate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class MessagingJobsTest : AppTest() {
    /**
     * Title of the first channel in the seed; job42 expects it as the fourth row of the list.
     */
    private val channel1 = "کانال اطلاع‌رسانی پایه هفتم"


    /** Home → bottom navigation "Message" → the conversation list. */
    private fun chats(): Chats_Activity {
        val home = home()
        // The bottom navigation item starts the list; follow waits for the started intent and
        // returns the built Chats_Activity.
        home.findViewById<View>(R.id.bnm_Message).performClick()
        return follow(home, Chats_Activity::class.java)
    }

    private fun recycler(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)

    /** Taps the conversation titled [title] and waits for its messages. */
    private fun open(chats: Chats_Activity, title: String): Messaging_Activity {
        val r = recycler(chats, R.id.ch_Recycler)
        // Picks the first row whose only text is the title, so a title shared by two rows opens
        // the earlier one, and a title that is absent throws NoSuchElementException.
        val i = (0 until r.adapter!!.itemCount).first { texts(row(r, it)) == listOf(title) }
        row(r, i).performClick()
        val m = follow(chats, Messaging_Activity::class.java)
        // Both conditions are needed, since count and rowsOf dereference the adapter.
        idleUntil("messages") { m.findViewById<View>(R.id.m_progress).visibility == View.GONE && recycler(m, R.id.m_Recycler).adapter != null }
        return m
    }

    /**
     * Counts the adapter's items, meaning the messages held, not the laid-out children.
     */
    private fun count(m: Activity) = recycler(m, R.id.m_Recycler).adapter!!.itemCount
    private fun rowsOf(m: Activity) = (0 until count(m)).map { texts(row(recycler(m, R.id.m_Recycler), it)) }
    /**
     * The server's live messages list; tests read it and also add rows to it directly.
     */
    private fun msgRows() = StubServer.data["messages"]!!

    @Test
    fun job42_conversationListOpensAChat() {
        val home = home()
        home.findViewById<View>(R.id.bnm_Message).performClick()
        var intent: Intent? = null
        // The intent is captured by hand instead of through follow, so the test keeps the
        // controller and can pause and resume the list later.
        idleUntil("chats") { intent = shadowOf(home).nextStartedActivity; intent != null }
        val ctl = Robolectric.buildActivity(Chats_Activity::class.java, intent).setup()
        val chats = ctl.get()
        val r = recycler(chats, R.id.ch_Recycler)
        // People come first and channels after, each row with a single text.
        assertEquals(listOf("رضا احمدی", "امیر حسینی", "محمد کاظمی", channel1, "کانال کلاس ۷۰۲"),
            (0 until r.adapter!!.itemCount).map { texts(row(r, it)).single() })
        row(r, 1).performClick()
        val chat = started(chats)!!
        assertEquals(Messaging_Activity::class.java.name, chat.component!!.className)
        // Opened from the manager's list, the chat is not in teacher mode; the extra's default is
        // true, so false proves it was set.
        assertFalse(chat.getBooleanExtra("isteacher", true))
        // The tap sets the global selectedChat to that person's username before the chat starts.
        assertEquals("0020000001", selectedChat.username)
        // coming back from the chat re-selects the Message tab without opening another list
        ctl.pause().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, started(chats))
    }

    @Test
    fun job43_createChannel() {
        val chats = chats()
        chats.findViewById<View>(R.id.ch_fab).performClick()
        // The dialog is shown, under the tag "dialog", only once the looper has run.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val v = (chats.supportFragmentManager.findFragmentByTag("dialog") as CreateChannelDialogFragment).view!!
        v.findViewById<TextView>(R.id.ccd_chName).text = "اولیای هفتم"
        // Each pass opens the class list and picks position i, adding classes 701 and 702 in turn.
        for (i in 0..1) {
            v.findViewById<View>(R.id.ccd_addMember).performClick()
            v.findViewById<ListView>(R.id.ccd_Classes).performItemClick(null, i, i.toLong())
        }
        // Each member line has a prefix, two spaces before the class name, and ends in a space and
        // a newline.
        assertEquals("دانش آموزان کلاس  701 \nدانش آموزان کلاس  702 \n", v.findViewById<TextView>(R.id.ccd_members).text.toString())
        v.findViewById<View>(R.id.ccd_create).performClick()
        val m = follow(chats, Messaging_Activity::class.java)
        assertEquals("کانال اولیای هفتم ایجاد شد", ShadowToast.getTextOfLatestToast())
        val row = StubServer.data["channels"]!!.last()
        assertEquals("اولیای هفتم", row["chName"].asString)
        // Members are stored as the ids of the chosen classes, 1 and 2.
        assertEquals("[1,2]", row["members"].toString())
        assertEquals("کانال اولیای هفتم", m.findViewById<TextView>(R.id.m_title).text.toString())
        val r = recycler(chats, R.id.ch_Recycler)
        // The new channel is added as the last row of the list.
        assertEquals(listOf("کانال اولیای هفتم"), texts(row(r, r.adapter!!.itemCount - 1)))
    }

    @Test
    fun job44_editChannel() {
        val chats = chats()
        val m = open(chats, "کانال کلاس ۷۰۲")
        // On a channel, the edit button opens the same dialog, filled in with the channel's
        // members.
        m.findViewById<View>(R.id.m_editChannel).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val v = (m.supportFragmentManager.findFragmentByTag("dialog") as CreateChannelDialogFragment).view!!
        assertEquals("دانش آموزان کلاس  702 \n", v.findViewById<TextView>(R.id.ccd_members).text.toString())
        v.findViewById<TextView>(R.id.ccd_chName).text = "اولیای ۷۰۲"
        v.findViewById<View>(R.id.ccd_create).performClick()
        // The title changes only after the server replies, so the wait is on the UI.
        idleUntil("renamed") { m.findViewById<TextView>(R.id.m_title).text.toString() == "کانال اولیای ۷۰۲" }
        val row = StubServer.data["channels"]!!.first { it["id"].asInt == 2 }
        assertEquals("اولیای ۷۰۲", row["chName"].asString)
        assertEquals("[2]", row["members"].toString())
        // Renaming keeps exactly one entry for channel 2 in chatsList instead of adding a second.
        assertEquals(1, chatsList.count { it.isChannel && it.id == 2 })
        idleUntil("reload") { m.findViewById<View>(R.id.m_progress).visibility == View.GONE }
        // Channel 2 still shows its two messages after the reload.
        assertEquals(2, count(m))
        // back in the list, the channel shows its new name
        m.finish()
        // The list activity is resumed by hand, and row 4, the edited channel, then shows the new
        // title.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(chats)
        assertEquals(listOf("کانال اولیای ۷۰۲"), texts(row(recycler(chats, R.id.ch_Recycler), 4)))
    }

    @Test
    fun job45_readConversation() {
        val m = open(chats(), "امیر حسینی")
        val rows = rowsOf(m)
        assertEquals(listOf("سلام، درخواست جلسه حضوری دارم", "سلام، فردا ساعت ۱۰ تشریف بیاورید"), rows.map { it[0] })
        // The first message was sent yesterday: the day, month name and year in the Persian
        // calendar, two spaces, then hour:minute without zero padding, as in 9:0.
        val d = PersianDate(java.util.Date(System.currentTimeMillis() - 86400000L))
        assertEquals("${d.shDay}/${d.monthName()}/${d.shYear}  9:0", rows[0][1])
        val r = recycler(m, R.id.m_Recycler)
        // Only the second message shows the seen mark.
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { row(r, it).findViewById<View>(R.id.mi_seen).visibility })
        assertTrue(m.findViewById<TextView>(R.id.m_lastLogin).text.startsWith("آخرین بازدید در "))
        // After the chat is opened, message 1's statuse in the server data is 1.
        assertEquals(1, msgRows().first { it["id"].asInt == 1 }["statuse"].asInt)
        // closed, the chat no longer reloads on a push
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(m)
        m.sendBroadcast(Intent(RECIEVE_PUSH))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, m.findViewById<View>(R.id.m_progress).visibility)
    }

    @Test
    fun job46_sendText() {
        val chats = chats()
        val m = open(chats, "امیر حسینی")
        // The same text is sent twice, waiting each time for the count to reach 3 and then 4,
        // starting from the two seeded messages.
        for (n in 3..4) {
            m.findViewById<EditText>(R.id.m_message).setText("جلسه ساعت ۱۱ است")
            m.findViewById<View>(R.id.m_send).performClick()
            idleUntil("sent") { count(m) == n }
        }
        // The input is cleared after a send.
        assertEquals("", m.findViewById<EditText>(R.id.m_message).text.toString())
        // the same text sent twice is stored twice
        assertEquals(2, msgRows().count { it["message"].asString == "جلسه ساعت ۱۱ است" })
        val sent = msgRows().last()
        // The manager's username is the sender, and the person is the receiver.
        assertEquals(listOf("0010000000", "0020000001", "جلسه ساعت ۱۱ است"), listOf("sender", "receiver", "message").map { sent[it].asString })
        m.finish()
        val m2 = open(chats, "امیر حسینی")
        assertEquals("جلسه ساعت ۱۱ است", rowsOf(m2).last()[0])
        // the server stores a message but answers late: it is not posted again
        StubServer.delay = 6000
        m2.findViewById<EditText>(R.id.m_message).setText("دیر رسید")
        m2.findViewById<View>(R.id.m_send).performClick()
        idleUntil("late answer", 20000) { m2.findViewById<View>(R.id.m_send).isEnabled }
        // The late reply still leaves exactly one stored copy.
        assertEquals(1, msgRows().count { it["message"].asString == "دیر رسید" })
    }

    @Test
    fun job47_sendImageToAPerson() {
        val chats = chats()
        val m = open(chats, "امیر حسینی")
        // Tapping send with an empty input shows the attachment choices instead of sending.
        m.findViewById<View>(R.id.m_send).performClick()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.m_pickAttechment).visibility)
        m.findViewById<View>(R.id.m_pickImage).performClick()
        // The picker is launched for a result, so its intent is taken from the for-result queue.
        val pick = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val uri = Uri.parse("content://media/external/images/media/7")
        // A 40x30 PNG is registered under the content uri, so the activity can read an image from
        // it.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(m.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // Returning RESULT_OK with the uri as data shows the preview.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.m_previewImage).visibility)
        m.findViewById<EditText>(R.id.m_imgDesc).setText("عکس اردو")
        m.findViewById<View>(R.id.m_sendImg).performClick()
        // The two seeded messages plus the image make three.
        idleUntil("image sent") { count(m) == 3 }
        val sent = msgRows().last()
        // The stored file name comes from the last message in selectedChat and is then matched
        // against the server's row and files.
        val name = selectedChat.messages.last().file
        assertEquals(listOf("image", "عکس اردو", "0020000001", name), listOf("fileType", "message", "receiver", "file").map { sent[it].asString })
        // The upload is stored under channel/ in StubServer.files.
        assertTrue(StubServer.files["channel/$name"]!!.isNotEmpty())
        assertEquals(View.VISIBLE, row(recycler(m, R.id.m_Recycler), 2).findViewById<View>(R.id.mi_image).visibility)
        assertEquals(View.GONE, m.findViewById<View>(R.id.m_previewImage).visibility)
        // reopened, the message still names its picture
        m.finish()
        open(chats, "امیر حسینی")
        // After the chat is reopened, the parsed message still carries the same file name.
        assertEquals(name, selectedChat.messages.last().file)
    }

    @Test
    fun job48_sendFileInChannel() {
        val m = open(chats(), channel1)
        // a text first: the file then comes as a message of its own
        m.findViewById<EditText>(R.id.m_message).setText("گزارش هفته")
        m.findViewById<View>(R.id.m_send).performClick()
        // The channel holds four seeded messages, so the text makes five.
        idleUntil("text sent") { count(m) == 5 }
        // 3000 bytes of a repeating pattern, so each stored copy can be compared byte for byte.
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        // The file is written under external storage, and its path is returned as the picker's
        // result.
        val src = File(Environment.getExternalStorageDirectory(), "docs/report.pdf").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        m.findViewById<View>(R.id.m_send).performClick()
        m.findViewById<View>(R.id.m_pickFile).performClick()
        val pick = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(FilePickerActivity::class.java.name, pick.component!!.className)
        // The file picker's result carries the chosen path in the "result_file_path" extra.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("result_file_path", src.path))
        // The size line shows 3000 / 1024 = 2.93 with two decimals and KB.
        assertEquals("نام فایل : report.pdf \n\nاندازه : 2.93KB", m.findViewById<TextView>(R.id.m_uploadFileLog).text.toString())
        m.findViewById<EditText>(R.id.m_uploadFileDesc).setText("گزارش")
        m.findViewById<View>(R.id.m_uploadFileButton).performClick()
        // back while the file is sent keeps the chat and asks to wait
        m.onBackPressed()
        assertEquals("تا پایان پروسه ارسال فایل منتظر بمانید ...", ShadowToast.getTextOfLatestToast())
        assertFalse(m.isFinishing)
        // The file arrives as a sixth message of its own, separate from the text.
        idleUntil("file sent") { count(m) == 6 }
        assertEquals("فایل با موفقیت ارسال شد", ShadowToast.getTextOfLatestToast())
        val sent = msgRows().last()
        assertEquals(listOf("doc", "گزارش"), listOf("fileType", "message").map { sent[it].asString })
        val name = sent["file"].asString
        // The stored name is not the source name: it is 1, a 14-digit number in parentheses, then
        // .pdf.
        assertTrue(name, Regex("1\\(\\d{14}\\)\\.pdf").matches(name))
        // The same bytes reach the server and, per the next check, the app's local messaging
        // folder.
        assertArrayEquals(bytes, StubServer.files["channel/$name"])
        assertTrue(StubServer.requests.any { it.startsWith("POST /") && it.contains("uploadfile.php") })
        assertArrayEquals(bytes, File("$MESSAGING_FILES_LOCATION/$name").readBytes())
        // The file row shows the stored name first, then the description.
        assertEquals(listOf(name, "گزارش"), rowsOf(m)[5].take(2))
        assertEquals("گزارش هفته", rowsOf(m)[4][0])
        // an empty file is sent too
        val empty = File(src.parentFile, "empty.txt").apply { writeBytes(ByteArray(0)) }
        m.findViewById<View>(R.id.m_send).performClick()
        m.findViewById<View>(R.id.m_pickFile).performClick()
        shadowOf(m).receiveResult(shadowOf(m).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("result_file_path", empty.path))
        m.findViewById<View>(R.id.m_uploadFileButton).performClick()
        idleUntil("empty file sent") { count(m) == 7 }
        // The server stores an empty array for it.
        assertEquals(0, StubServer.files["channel/${msgRows().last()["file"].asString}"]!!.size)
    }

    @Test
    fun job49_openAttachments() {
        val m = open(chats(), channel1)
        val r = recycler(m, R.id.m_Recycler)
        // Tapping row 1 opens the in-chat preview, and back then hides the preview instead of
        // leaving the chat.
        row(r, 1).performClick()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.m_preview).visibility)
        m.onBackPressed()
        assertEquals(View.GONE, m.findViewById<View>(R.id.m_preview).visibility)
        assertFalse(m.isFinishing)
        // the app's folders were fixed when it first loaded: this test's storage root is theirs, as on a device
        ShadowEnvironment.setExternalStorageDirectory(File(MESSAGING_FILES_LOCATION).parentFile!!.parentFile!!.toPath())
        // The pdf is deleted first, so the tap must download it.
        val pdf = File("$MESSAGING_FILES_LOCATION/1(14030222110000).pdf")
        pdf.delete()
        row(r, 2).performClick()
        // The download is done when the file exists and the download layout is hidden again.
        idleUntil("download") { pdf.exists() && m.findViewById<View>(R.id.m_downloadFileLay).visibility == View.GONE }
        assertArrayEquals(StubServer.files["channel/1(14030222110000).pdf"], pdf.readBytes())
        // A second tap on the file, now local, starts ACTION_VIEW with the pdf MIME type.
        row(r, 2).performClick()
        val view = started(m)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The homework card's visit button passes homework id 104 and the class ids 1 and 2 as
        // extras.
        row(r, 3).findViewById<Button>(R.id.mi_visitOnlineHM).performClick()
        val hm = started(m)!!
        assertEquals(OnlineHMresultsActivity::class.java.name, hm.component!!.className)
        assertEquals(104, hm.getIntExtra("id", 0))
        assertEquals(arrayListOf(1, 2), hm.getIntegerArrayListExtra("classes"))
    }

    @Test
    fun job50_deleteAndCopyMessage() {
        val m = open(chats(), "امیر حسینی")
        val r = recycler(m, R.id.m_Recycler)
        // Opens the row's option menu and calls the popup's click listener with the chosen item
        // directly.
        fun menu(i: Int, item: Int) {
            row(r, i).findViewById<View>(R.id.mi_optionMenu).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }
        menu(0, R.id.mom_copyMessage)
        assertEquals("متن کپی شد", ShadowToast.getTextOfLatestToast())
        val clip = (m.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("سلام، درخواست جلسه حضوری دارم", clip.getItemAt(0).text.toString())
        // Deleting message 2 sets its sHide to 1 on the server instead of removing the row, and
        // the list keeps only message 1.
        menu(1, R.id.mom_deleteMessage)
        idleUntil("deleted") { count(m) == 1 }
        assertEquals("پیام حذف شد", ShadowToast.getTextOfLatestToast())
        assertEquals(1, msgRows().first { it["id"].asInt == 2 }["sHide"].asInt)
        assertEquals("سلام، درخواست جلسه حضوری دارم", rowsOf(m)[0][0])
    }

    /** Channel 1's homework card → "visit" → results per class. */
    private fun results(m: Messaging_Activity): OnlineHMresultsActivity {
        val r = recycler(m, R.id.m_Recycler)
        // Finds the first row whose visit button is visible, which is the homework card, wherever
        // it sits.
        val hm = (0 until count(m)).first { row(r, it).findViewById<View>(R.id.mi_visitOnlineHM).visibility == View.VISIBLE }
        row(r, hm).findViewById<Button>(R.id.mi_visitOnlineHM).performClick()
        val o = follow(m, OnlineHMresultsActivity::class.java)
        // Waits until the progress bar is hidden and the results list has an adapter.
        idleUntil("results") { o.findViewById<View>(R.id.ohr_progressBar).visibility == View.GONE && recycler(o, R.id.ohr_recyclerView).adapter != null }
        return o
    }

    @Test
    fun job51_onlineHomeworkResults() {
        val o = results(open(chats(), channel1))
        val r = recycler(o, R.id.ohr_recyclerView)
        fun shown() = (0 until r.adapter!!.itemCount).map { texts(row(r, it)) }
        val c1 = shown()
        // Class 701 shows four students.
        assertEquals(4, c1.size)
        // The first three texts are the last name, two spaces and the first name; the
        // father's-name line; then the status.
        assertEquals(listOf("حسینی  امیر", "نام پدر محمد", "تمرین‌ها انجام شد"), c1[0].take(3))
        assertEquals(View.VISIBLE, row(r, 0).findViewById<View>(R.id.ohri_recyclerView).visibility)
        // Row 0 shows its two answer pictures in the nested list.
        assertEquals(2, row(r, 0).findViewById<RecyclerView>(R.id.ohri_recyclerView).adapter!!.itemCount)
        // Row 2 shows the marker for a student who did not do the homework.
        assertEquals(View.VISIBLE, row(r, 2).findViewById<View>(R.id.ohri_dontDoOnlineHM).visibility)
        val spinner = o.findViewById<Spinner>(R.id.ohr_classesSpinner)
        assertEquals(listOf("701", "702"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1)
        // Selecting 702 requests onlinehmr/104/2 and shows three students.
        idleUntil("class 702") { r.adapter!!.itemCount == 3 && StubServer.requests.any { it.contains("onlinehmr/104/2") } }
        assertEquals("انجام شد", shown().first { it[0] == "کاظمی  محمد" }[2])
    }

    @Test
    fun job52_mediaPlayer() {
        // a media file in the channel: downloaded on the first tap, played on the next
        msgRows().add(msgRows().first { it["id"].asInt == 103 }.deepCopy().apply { addProperty("id", 107); addProperty("file", "clip.mp4") })
        // The server holds 2048 bytes for the clip, so the download has content.
        StubServer.files["channel/clip.mp4"] = ByteArray(2048) { 7 }
        // Deleting any local copy forces the first tap to download.
        val clip = File("$MESSAGING_FILES_LOCATION/clip.mp4").apply { delete() }
        val m = open(chats(), channel1)
        val r = recycler(m, R.id.m_Recycler)
        // The row is found by its first text, which is the file name.
        val i = rowsOf(m).indexOfFirst { it[0] == "clip.mp4" }
        row(r, i).performClick()
        idleUntil("download") { clip.exists() && m.findViewById<View>(R.id.m_downloadFileLay).visibility == View.GONE }
        row(r, i).performClick()
        val player = follow(m, MediaPlayerActivity::class.java)
        assertEquals(clip.path, shadowOf(player.findViewById<VideoView>(R.id.mp_videoView)).videoPath)
        // For a video the mp_isSong view stays hidden.
        assertEquals(View.GONE, player.findViewById<View>(R.id.mp_isSong).visibility)
        // an answer's picture
        val o = results(m)
        // The first student's first answer picture.
        val pics = row(recycler(o, R.id.ohr_recyclerView), 0).findViewById<RecyclerView>(R.id.ohri_recyclerView)
        row(pics, 0).findViewById<View>(R.id.ii_lay).performClick()
        val img = follow(o, MediaPlayerActivity::class.java)
        // The picture opens MediaPlayerActivity with isLocal false and the server's file name, and
        // there mp_isSong is shown.
        assertFalse(img.intent.getBooleanExtra("isLocal", true))
        assertEquals("ohm_104_1_a.jpg", img.intent.getStringExtra("filename"))
        assertEquals(View.VISIBLE, img.findViewById<View>(R.id.mp_isSong).visibility)
    }

    /** The adapter's kinds of message, as Message(json) parses them for the selected chat. */
    @Test
    fun rules_messageKindsAndParsing() {
        // The Chats_Activity serves only as a context for inflating rows.
        val host = Robolectric.buildActivity(Chats_Activity::class.java).setup().get()
        // fileType is left out when type is null, to check what a missing key parses to.
        fun json(id: Int, type: String?, file: String, st: Int) = JSONObject().put("id", id).put("sendDate", "2024-03-20 08:05:00")
            .put("message", "m$id").put("file", file).put("statuse", st).also { if (type != null) it.put("fileType", type) }
        fun bind(msgs: List<Message>, teacher: Boolean = false): List<View> {
            val a = MessagingAdapter(ArrayList(msgs), teacher, object : ChannelIMGClickListener {
                override fun onItemClick(message: Message, id: Int) {}
            })
            // Each message gets its own holder, bound at its index, so no state carries between
            // rows.
            return msgs.indices.map { i -> a.onCreateViewHolder(FrameLayout(host), 0).also { a.onBindViewHolder(it, i) }.itemView }
        }
        fun vis(v: View, vararg ids: Int) = ids.map { v.findViewById<View>(it).visibility == View.VISIBLE }

        // Message(json) reads selectedChat, so selectedChat is set before parsing; here it is a
        // channel.
        selectedChat = Chat().apply { isChannel = true; id = 1 }
        val ch = listOf(json(1, "text", "", 1), json(2, "image", "a.jpg", 0), json(3, "doc", "b.pdf", 0), json(4, "hm", "", 0), json(5, null, "", 0)).map { Message(it) }
        // A missing fileType parses as an empty string.
        assertEquals(listOf("text", "image", "doc", "hm", ""), ch.map { it.fileType })
        assertEquals(listOf("", "a.jpg", "b.pdf", "", ""), ch.map { it.file })
        // In a channel every statuse parses as 0, even the one sent as 1.
        assertEquals(listOf(0, 0, 0, 0, 0), ch.map { it.statuse })
        // The Gregorian sendDate string is converted into Persian calendar fields: year, month,
        // day, hour and minute.
        assertEquals(listOf(1403, 1, 1, 8, 5), ch[0].sendDate.let { listOf(it.shYear, it.shMonth, it.shDay, it.hour, it.minute) })
        val cv = bind(ch)
        // mi_image, mi_fileLay, mi_onlineHMLay, mi_visitOnlineHM, mi_seen
        val ids = intArrayOf(R.id.mi_image, R.id.mi_fileLay, R.id.mi_onlineHMLay, R.id.mi_visitOnlineHM, R.id.mi_seen)
        // A channel row shows only its own kind's block: the image, the file layout, or the
        // homework layout with its visit button. The seen mark never shows in a channel.
        assertEquals(listOf(false, false, false, false, false), vis(cv[0], *ids))
        assertEquals(listOf(true, false, false, false, false), vis(cv[1], *ids))
        assertEquals(listOf(false, true, false, false, false), vis(cv[2], *ids))
        assertEquals("b.pdf", cv[2].findViewById<TextView>(R.id.mi_fileName).text.toString())
        assertEquals(listOf(false, false, true, true, false), vis(cv[3], *ids))
        // Minutes are not zero-padded: 5 is shown as 5.
        assertEquals("1/فروردین/1403  8:5", cv[0].findViewById<TextView>(R.id.mi_date).text.toString())

        selectedChat = Chat().apply { username = "0020000001" }
        // In a person chat, file is kept as given even on a text message, and statuse keeps its
        // value.
        val dm = listOf(json(6, "text", "x.jpg", 1), json(7, "text", "", 1), json(8, "text", "", 0)).map { Message(it) }
        assertEquals(listOf("x.jpg", "", ""), dm.map { it.file })
        assertEquals(listOf(1, 1, 0), dm.map { it.statuse })
        dm[1].isSent = true; dm[2].isSent = true
        // The seen mark shows only when a message is both sent and has statuse 1.
        assertEquals(listOf(false, true, false), bind(dm).map { vis(it, R.id.mi_seen)[0] })
        // Received messages align left and sent ones right; masking with 7 keeps only the
        // horizontal gravity bits.
        assertEquals(listOf(android.view.Gravity.LEFT, android.view.Gravity.RIGHT), bind(dm).take(2).map { (it as android.widget.LinearLayout).gravity and 7 })
        // teacher mode: no menu, no seen mark, the deleted label for hidden messages
        dm[1].isDeleted = true
        val tv = bind(dm, true)
        // A hidden message shows the deleted label, and teacher mode hides the menu and the seen
        // mark.
        assertEquals(listOf(false, false, true), vis(tv[1], R.id.mi_optionMenu, R.id.mi_seen, R.id.mi_isDeleted))
        // A message that is not hidden shows neither the menu nor the label in teacher mode.
        assertEquals(listOf(false, false, false), vis(tv[0], R.id.mi_optionMenu, R.id.mi_seen, R.id.mi_isDeleted))
    }
}
