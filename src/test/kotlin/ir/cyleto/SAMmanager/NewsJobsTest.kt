/*
 * Drives the news screens end to end under Robolectric against StubServer: the list reached from
 * home's bottom navigation, the full-text viewer with its picture pager, and the send screen in
 * new and edit mode. Helpers scroll a RecyclerView row into being before reading it. They also
 * feed a generated PNG to the picker the screen started, through the shadow content resolver, and
 * hand the send screen's result back to the list so it reloads. Each test checks what reached the
 * backend through StubServer's data, requests, files and errorPages, and what the app kept through
 * the shared selectedNews and newsList models.
 */
package ir.cyleto.SAMmanager

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.cyleto.SAMmanager.Adapter.News_Adapter
import ir.cyleto.SAMmanager.Fragments.Image_Fragment
import ir.cyleto.SAMmanager.models.News
import ir.cyleto.SAMmanager.models.newsList
import ir.cyleto.SAMmanager.models.selectedNews
import ir.cyleto.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import saman.zamani.persiandate.PersianDate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class NewsJobsTest : AppTest() {

    /** Glide keeps fetched pictures between tests: start each without them, so the requests can be read. */
    @Before
    fun freshGlide() = Glide.tearDown()

    /**
     * The stored news rows; the !! fails the test at once if StubServer has no news table.
     */
    private fun news() = StubServer.data["news"]!!
    /**
     * single throws when no row or more than one row has this id, so a duplicated id also fails
     * here.
     */
    private fun row(id: String) = news().single { it.get("id").asString == id }
    /**
     * Each recorded request line containing the upload path; its size counts upload calls, not
     * files.
     */
    private fun uploads() = StubServer.requests.filter { it.contains("post/imageupload") }

    /** Home → the bottom navigation's "News" item. */
    private fun newsScreen(): News_Activity {
        val home = home()
        // The tap goes to the menu item's own view, found inside the BottomNavigationView by its
        // id.
        home.findViewById<BottomNavigationView>(R.id.H_bottomNavigation).findViewById<View>(R.id.bnm_News).performClick()
        return follow(home, News_Activity::class.java)
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.p_Recycler)
    private fun item(a: Activity, i: Int): View {
        // A RecyclerView binds only rows near its visible window, and
        // findViewHolderForAdapterPosition gives null for an unbound position, so the row is
        // scrolled to first and the test waits for its holder.
        list(a).scrollToPosition(i)
        idleUntil("news row $i") { list(a).findViewHolderForAdapterPosition(i) != null }
        return list(a).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun title(a: Activity, i: Int) = item(a, i).findViewById<TextView>(R.id.ni_Title).text.toString()

    /** A PNG made here, offered by the gallery under [uri] as the answer to the picker the screen started. */
    private fun pick(a: Activity, uri: String, color: Int) {
        // A 4x4 bitmap filled with one colour is a small but valid PNG; giving each pick a
        // different colour makes the pictures' bytes differ.
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Registered before the result is delivered, so when the screen opens this uri through its
        // content resolver it reads these bytes; a ByteArrayInputStream can be read only once.
        shadowOf(a.contentResolver).registerInputStream(Uri.parse(uri), ByteArrayInputStream(png))
        // nextStartedActivity takes the intent off the queue, so each pick consumes exactly the
        // picker started by the addImage click just before it.
        val picker = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The answer is delivered to that same intent, with the uri as its data, as a gallery app
        // would return it.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }

    private fun Send_News_Activity.send() = findViewById<View>(R.id.sn_send).performClick()
    private fun Send_News_Activity.fill(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** The send screen closed with its result; News_Activity gets it back and reloads the list. */
    private fun backToList(list: News_Activity, send: Send_News_Activity, started: Intent, count: Int) {
        // The result code is read only after the screen has finished, so it is the code set before
        // finishing.
        idleUntil("send screen to close") { send.isFinishing }
        // The old adapter is kept so that the reload is detected by identity: the wait ends only
        // once a new adapter object replaces it.
        val old = list(list).adapter
        // The list gets the result by hand, paired with the intent it used to start the send
        // screen, and with no data.
        shadowOf(list).receiveResult(started, shadowOf(send).resultCode, null)
        idleUntil("list reload") { list(list).adapter !== old }
        assertEquals(count, list(list).adapter!!.itemCount)
    }

    private fun viewer(list: News_Activity, i: Int): News_View_Activity {
        // The row's ni_complete view opens the viewer for that row.
        item(list, i).findViewById<View>(R.id.ni_complete).performClick()
        return follow(list, News_View_Activity::class.java)
    }

    private fun pager(v: News_View_Activity) = v.findViewById<ViewPager>(R.id.vn_viewpager)

    @Test
    fun job38_newsListShowsPictureDateTitleSummary() {
        val a = newsScreen()
        // The news table starts with three rows.
        assertEquals(3, list(a).adapter!!.itemCount)
        // Rows are expected newest first; sorting newsDate as strings matches date order only
        // while the dates share one zero-padded year-month-day width.
        news().sortedByDescending { it.get("newsDate").asString }.forEachIndexed { i, n ->
            val v = item(a, i)
            // Each newsDate is split into year, month and day, then converted with PersianDate to
            // the Solar Hijri day, month name and year the row must show.
            val (y, m, d) = n.get("newsDate").asString.split("-").map { it.toInt() }
            val p = PersianDate().initGrgDate(y, m, d)
            // Title, date and summary are compared as one list, so a failure shows all three at
            // once.
            assertEquals(listOf(n.get("title").asString, "${p.shDay} ${p.monthName()} ${p.shYear}", n.get("sumery").asString),
                listOf(v.findViewById<TextView>(R.id.ni_Title), v.findViewById(R.id.ni_Date), v.findViewById<TextView>(R.id.ni_Summary)).map { it.text.toString() })
        }
        // Picture paths hold the item id followed by its picture number in parentheses; the newest
        // row's first picture must be requested.
        idleUntil("first picture") { StubServer.requests.any { it.startsWith("GET /pic01/news/1/114030201(1).jpg") } }
        // back from the send screen, a reload answered by an error page shows the error and keeps the list
        StubServer.errorPages += "api05/scmanage/news"
        // The fab starts the send screen; instead of opening it, the test answers that started
        // intent with RESULT_CANCELED, which still makes the list reload.
        a.findViewById<View>(R.id.p_fab).performClick()
        shadowOf(a).receiveResult(shadowOf(a).peekNextStartedActivity(), Activity.RESULT_CANCELED, null)
        // The error page fails JSON parsing, and the screen shows the JSONException text in a
        // toast.
        idleUntil("error page") { ShadowToast.getTextOfLatestToast()?.startsWith("org.json.JSONException") == true }
        assertEquals(3, list(a).adapter!!.itemCount)
    }

    @Test
    fun job39_readNewsShowsFullTextAndPicturePager() {
        // Row 0 is the newest item, the row with id 114030201.
        val v = viewer(newsScreen(), 0)
        val n = row("114030201")
        // The full text arrives after the screen opens, so the test waits for it.
        idleUntil("full text") { v.findViewById<TextView>(R.id.nv_news).text.toString() == n.get("descripte").asString }
        assertEquals(n.get("title").asString, v.findViewById<TextView>(R.id.nv_title).text.toString())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.nv_pics).visibility)
        // The pager holds one page per picture, and this item has two.
        assertEquals(2, pager(v).adapter!!.count)
        idleUntil("picture page") { v.supportFragmentManager.fragments.any { it is Image_Fragment && it.view != null } }
        idleUntil("page picture") { StubServer.requests.any { it.startsWith("GET /pic01/news/1/114030201(") } }
    }

    @Test
    fun job40_publishNewsWithTwoPictures() {
        val list = newsScreen()
        list.findViewById<View>(R.id.p_fab).performClick()
        // peek leaves the intent in place for follow to open; it is kept to return the result to
        // the list later.
        val started = shadowOf(list).peekNextStartedActivity()
        val s = follow(list, Send_News_Activity::class.java)
        val error = s.findViewById<TextView>(R.id.sn_error)
        // The title is checked before the description, and while either is missing nothing is
        // posted.
        s.send()
        assertEquals("عنوان خبر را وارد کنید", error.text.toString())
        s.fill(R.id.sn_Title, "اردوی علمی پایه هفتم")
        s.send()
        assertEquals("شرح خبر را وارد کنید", error.text.toString())
        assertTrue(StubServer.requests.none { it.contains("post/news") })
        s.fill(R.id.sn_Summary, "بازدید از موزه علوم")
        s.fill(R.id.sn_desc, "اردوی علمی پایه هفتم روز سه‌شنبه برگزار می‌شود.")
        s.findViewById<View>(R.id.sn_addImage).performClick()
        // Each addImage click starts a new picker, which pick answers and consumes.
        pick(s, "content://media/external/images/media/1", Color.RED)
        s.findViewById<View>(R.id.sn_addImage).performClick()
        pick(s, "content://media/external/images/media/2", Color.BLUE)
        assertEquals(2, s.findViewById<RecyclerView>(R.id.sn_recycler).adapter!!.itemCount)
        s.send()
        // Four rows: the new item joins the three that were there.
        backToList(list, s, started, 4)
        // selectedNews is the shared model the send screen fills; once saved it carries the new
        // item's ID.
        val id = selectedNews!!.ID
        val n = row(id)
        assertEquals(listOf("اردوی علمی پایه هفتم", "بازدید از موزه علوم", "2"),
            listOf(n.get("title").asString, n.get("sumery").asString, n.get("picCount").asString))
        // Both pictures are stored under names built from the new id and their 1-based number, but
        // arrive in a single upload request.
        idleUntil("pictures upload") { StubServer.files.keys.containsAll(listOf("news/1/$id(1).jpg", "news/1/$id(2).jpg")) }
        assertEquals(1, uploads().size)
        // The new item is the newest, so it heads the list.
        assertEquals("اردوی علمی پایه هفتم", title(list, 0))
        val v = viewer(list, 0)
        idleUntil("viewer pages") { pager(v).adapter?.count == 2 }
    }

    @Test
    fun job41_editNewsKeepsItsIdAndPictures() {
        val list = newsScreen()
        // The row's ni_edit view opens the send screen in edit mode for that item.
        item(list, 0).findViewById<View>(R.id.ni_edit).performClick()
        val started = shadowOf(list).peekNextStartedActivity()
        val s = follow(list, Send_News_Activity::class.java)
        val n = row("114030201")
        val date = n.get("newsDate").asString
        idleUntil("body loaded") { s.findViewById<EditText>(R.id.sn_desc).text.toString() == n.get("descripte").asString }
        // In edit mode the add-picture button is hidden, so the item's pictures cannot be changed
        // there.
        assertEquals(View.GONE, s.findViewById<View>(R.id.sn_addImage).visibility)
        s.fill(R.id.sn_Title, "آغاز ثبت‌نام کلاس‌های تابستانی (تمدید شد)")
        s.send()
        // The count stays at 3 because an edit replaces the row instead of adding one.
        backToList(list, s, started, 3)
        // The row read before the edit now shows the new title, while its picture count and date
        // are unchanged.
        assertEquals(listOf("آغاز ثبت‌نام کلاس‌های تابستانی (تمدید شد)", "2", date), listOf(n.get("title").asString, n.get("picCount").asString, n.get("newsDate").asString))
        assertEquals("114030201", selectedNews!!.ID)
        assertEquals("آغاز ثبت‌نام کلاس‌های تابستانی (تمدید شد)", title(list, 0))
        assertTrue(StubServer.files.containsKey("news/1/114030201(1).jpg"))
        val v = viewer(list, 0)
        idleUntil("viewer pages") { pager(v).adapter?.count == 2 }
    }

    @Test
    fun newsModelParsingAndDateDisplay() {
        // home() runs first, so the shared profile that toParam reads for author and school is in
        // place.
        home()
        val n = News(JSONObject("""{"id":"17","newsDate":"2024-03-20","title":"t","sumery":"s","picCount":3}"""))
        // A date of 8 characters or fewer is not parsed: the item keeps today's date.
        val today = PersianDate()
        val short = News(JSONObject("""{"id":"18","newsDate":"2024-3-1","title":"t","sumery":"s"}"""))
        // Only year, month and day are compared, since the time of day would differ.
        assertEquals(listOf(today.shYear, today.shMonth, today.shDay), listOf(short.date.shYear, short.date.shMonth, short.date.shDay))
        // The list and the viewer show day, month name, year.
        val parent = FrameLayout(org.robolectric.RuntimeEnvironment.getApplication())
        val adapter = News_Adapter(arrayListOf(n))
        // The adapter is driven directly: a bare FrameLayout serves as parent for
        // onCreateViewHolder, then position 0 is bound, with no RecyclerView involved.
        val holder = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 0) }
        assertEquals("1 فروردین 1403", holder.itemView.findViewById<TextView>(R.id.ni_Date).text.toString())
        selectedNews = News(JSONObject("""{"id":"114030203","newsDate":"2025-12-31","title":"t","sumery":"s"}"""))
        // The viewer reads selectedNews as it starts, so it must be set before setup runs.
        val v = Robolectric.buildActivity(News_View_Activity::class.java).setup().get()
        assertEquals("10 دی 1404", v.findViewById<TextView>(R.id.nv_date).text.toString())
        // What is sent: the summary under "sumery", the picture count, the author and school of the profile.
        val p = n.toParam()
        assertEquals(listOf("17", "s", "0", MANAGER_USER, "1"),
            listOf(p.getString("id"), p.getString("sumery"), p.getString("picCount"), p.getString("aouther"), p.getString("schoolID")))
    }

    @Test
    fun sendNewsEditModeVsNewMode() {
        home()
        // Edit mode: the form rules still hold, and a rejected or cancelled edit sends nothing.
        selectedNews = newsList.single { it.ID == "114030203" }
        var s = Robolectric.buildActivity(Send_News_Activity::class.java).setup().get()
        idleUntil("body loaded") { s.findViewById<EditText>(R.id.sn_desc).text.isNotEmpty() }
        s.fill(R.id.sn_Title, "")
        s.send()
        assertEquals("عنوان خبر را وارد کنید", s.findViewById<TextView>(R.id.sn_error).text.toString())
        // Cancel finishes the screen; the count of post/news requests checked later shows this
        // edit sent nothing.
        s.findViewById<View>(R.id.sn_cancel).performClick()
        assertTrue(s.isFinishing)
        // New mode without pictures: the summary may be empty, nothing is uploaded, the ID is the school's followed by the time.
        selectedNews = News()
        s = Robolectric.buildActivity(Send_News_Activity::class.java).setup().get()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.sn_addImage).visibility)
        s.fill(R.id.sn_Title, "تعطیلی مدرسه")
        s.fill(R.id.sn_desc, "مدرسه فردا تعطیل است.")
        s.send()
        idleUntil("new saved") { s.isFinishing }
        val id = selectedNews!!.ID
        // The expected ID is a 1, then the Solar Hijri year, then two-digit month, day, hour,
        // minute and second of the item's date; for month 3, day 9 at 14:05:07 the part after the
        // year is 0309140507.
        assertEquals(selectedNews!!.date.let { "1${it.shYear}%02d%02d%02d%02d%02d".format(it.shMonth, it.shDay, it.hour, it.minute, it.second) }, id)
        // Four rows, an empty summary, no pictures, no upload and exactly one post/news request
        // across this whole test.
        assertEquals(listOf(4, "", 0, 0, 1), listOf(news().size, row(id).get("sumery").asString, row(id).get("picCount").asInt,
            uploads().size, StubServer.requests.count { it.contains("post/news") }))
        assertEquals("مدرسه فردا تعطیل است.", row(id).get("descripte").asString)
        // New mode with a picture the server fails to take: the user is told
        StubServer.errorPages += "api05/scmanage/post/imageupload"
        selectedNews = News()
        s = Robolectric.buildActivity(Send_News_Activity::class.java).setup().get()
        s.fill(R.id.sn_Title, "اردو")
        s.fill(R.id.sn_desc, "اردوی پایه هشتم")
        s.findViewById<View>(R.id.sn_addImage).performClick()
        pick(s, "content://media/external/images/media/3", Color.GREEN)
        s.send()
        idleUntil("upload error") { ShadowToast.getTextOfLatestToast()?.startsWith("ارسال فایل ناموفق بود") == true }
    }
}
