/*
 * Drives four developer screens under Robolectric against the stub server. These are the main
 * screen, which loads a grade's workbook and writes report-card PDFs, a spreadsheet importer that
 * posts rows as students, and two image uploaders. Each test builds its activity directly, clicks
 * buttons, answers picker launches through receiveResult, and waits with idleUntil for a named
 * request or a visible change. It then checks StubServer.requests, StubServer.data or
 * StubServer.files. The main-screen tests start from loadedMain, and their later assertions rely
 * on the shared studentsList that it fills.
 */
package ir.cyleto.SAMmanager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.lowagie.text.pdf.PdfReader
import ir.cyleto.SAMmanager.models.FinalScore
import ir.cyleto.SAMmanager.models.MESSAGING_FILES_LOCATION
import ir.cyleto.SAMmanager.models.studentsList
import ir.cyleto.stubserver.StubServer
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** The four developer screens (ref/jobs.md §4), each started directly. */
class DevScreensJobsTest : AppTest() {

    /**
     * Runs before each test so screens that check these three runtime permissions find them
     * granted; WRITE_EXTERNAL_STORAGE is not granted here, and the first test expects the main
     * screen to request it.
     */
    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** A small picture as a picker hands it back: registered under its own content URI. */
    private fun pick(a: Activity, n: Int, color: Int) {
        // The number n keeps each picked image's URI distinct, so two picks in one test register
        // two separate streams.
        val uri = Uri.parse("content://media/external/images/media/$n")
        val out = ByteArrayOutputStream()
        // A 16 by 12 bitmap of one colour, encoded as PNG; the upload tests later expect JPEG
        // bytes on the server, so the screens must re-encode what they read.
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        // Answers whichever activity was started last, so the click that launched the picker must
        // come directly before this call.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * JPEG data starts with the bytes FF D8; arrays of two bytes or fewer are never counted as
     * JPEG.
     */
    private fun isJpeg(b: ByteArray) = b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()

    private fun assertPdf(f: File) {
        assertTrue(f.path, f.isFile)
        // Checks the four header bytes first, then parses the whole file and expects exactly one
        // page.
        assertEquals("%PDF", String(f.readBytes().copyOf(4)))
        val reader = PdfReader(f.absolutePath)
        assertEquals(1, reader.numberOfPages)
        reader.close()
    }

    /** MainActivity with grade 7's "میان ترم اول" loaded through its "get data" button. */
    private fun loadedMain(): MainActivity {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the click.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.m_getdata).performClick()
        // Waits, labelled by the request name, until the log view shows the exact text the screen
        // sets once the students arrive.
        idleUntil("workbook.php") { a.findViewById<TextView>(R.id.m_log).text.toString() == "recived students" }
        return a
    }

    @Test
    fun mainActivityLoadsWorkbookAndWritesPdfs() {
        val a = loadedMain()
        // The screen must have asked for write access, fetched grade 7's workbook, and filled
        // studentsList with seven students.
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        assertTrue(StubServer.requests.any { it.startsWith("GET /api05/scmanage/workbook.php?g=7") })
        assertEquals(7, studentsList.size)
        assertEquals("11", a.findViewById<TextView>(R.id.m_et).text.toString())

        // The whole card run over seven students must finish within 7000 ms, which rules out any
        // per-student pause.
        val start = System.currentTimeMillis()
        a.findViewById<Button>(R.id.m_createWB).performClick()
        assertTrue(System.currentTimeMillis() - start < 7000) // no second's pause a student
        // the last card's chart: each bar under its own lesson's name
        val chart = a.findViewById<BarChart>(R.id.m_barchart)
        // Compares, entry by entry, the lesson names of the last student with scores against the
        // x-axis labels of the chart's first data set, so order and count must both match.
        assertEquals(studentsList.last { it.allFinalscores.size > 0 }.allFinalscores.map { it.leName }, chart.data.dataSets[0].entries.map { chart.xAxis.valueFormatter.getAxisLabel(it.x, chart.xAxis) })
        val root = Environment.getExternalStorageDirectory()
        // Cards are filed under a folder per class, named by student ID with the name in brackets.
        assertPdf(File(root, "sam/کارنامه/701/0020000001(امیر حسینی).pdf"))
        assertPdf(File(root, "sam/کارنامه/702/0020000005(محمد کاظمی).pdf"))
        // Exactly seven PDFs under the card folder: one per loaded student, none extra.
        assertEquals(7, File(root, "sam/کارنامه").walk().count { it.name.endsWith(".pdf") })

        // FileProvider fixes its roots on first use, as the app fixes its folders when it first loads: the
        // storage root is theirs from here on, as on a device, whichever test used them first
        ShadowEnvironment.setExternalStorageDirectory(File(MESSAGING_FILES_LOCATION).parentFile!!.parentFile!!.toPath())
        a.findViewById<Button>(R.id.m_b).performClick()
        assertPdf(File(Environment.getExternalStorageDirectory(), "sample.pdf"))
        // The sample PDF is then opened through a view intent typed application/pdf.
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // a content:// link the viewer may read, as Android 7 and later require
        assertEquals("content", view.data!!.scheme)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun reportCardRankAndAverageOverTheGrade() {
        val a = loadedMain()
        // lesson 1 over 701 and 702: 19, 17, 15.5, 13, 19, 17, 15.5
        assertEquals(16, a.lessonAVG(1))
        // lessonRate is zero-based and counts higher scores: 19 has none above it, while 17 has
        // the two 19s ahead of it and ranks 2.
        assertEquals(0, a.lessonRate(1, 19.0))
        assertEquals(2, a.lessonRate(1, 17.0))
        // a second lesson-2 score: that student leaves the average, and the last score is ranked
        studentsList.single { it.studentID == "0020000004" }.allFinalscores.add(FinalScore().apply { le_ID = 2; score = 20.0 })
        assertEquals(16, a.lessonAVG(2))
        assertEquals(3, a.lessonRate(2, 16.0))
        // A lesson no student has, such as 9, averages to 0 rather than failing on an empty set.
        assertEquals(0, a.lessonAVG(9))
    }

    @Test
    fun main22ImportsXlsRowsAsStudents() {
        val xls = ByteArrayOutputStream()
        HSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            // Each row holds its number and two name parts in columns 0 to 2, blanks in 3 to 5,
            // and a prefixed ID in column 6.
            for (r in 0..3) sheet.createRow(r).apply {
                listOf("${r + 1}", "نام$r", "خانواده$r", "", "", "", "ST-003000000$r").forEachIndexed { c, v -> createCell(c).setCellValue(v) }
            }
            wb.write(xls)
        }
        // a system picker hands back a content:// link
        val picked = { n: Int, b: ByteArrayOutputStream ->
            val a = Robolectric.buildActivity(Main22Activity::class.java).setup().get()
            a.findViewById<Button>(R.id.fab0).performClick()
            a.findViewById<Button>(R.id.tv_Post).performClick()
            val uri = Uri.parse("content://com.android.providers.downloads.documents/document/$n")
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(b.toByteArray()))
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
            a
        }
        // The picked lambda opens a fresh importer, presses fab0 then tv_Post to launch the
        // picker, and answers it with the given bytes under a downloads document URI numbered n.
        val a = picked(7, xls)
        // After reading, tv_users shows the last row's ID with its prefix removed: ST-0030000003
        // becomes 0030000003.
        assertEquals("0030000003", a.findViewById<TextView>(R.id.tv_users).text.toString())

        a.findViewById<Button>(R.id.tv_button).performClick()
        // Posting is finished once the progress dialog closes; the button then shows how many
        // students were sent.
        idleUntil("post/student.php") { !a.pDialog.isShowing }
        assertEquals("4", a.findViewById<Button>(R.id.tv_button).text.toString())
        for (r in 0..3) {
            // Each row must become exactly one server student, whose userName is the unprefixed ID
            // and whose names come from columns 1 and 2.
            val s = StubServer.data["students"]!!.single { it["userName"].asString == "003000000$r" }
            assertEquals("نام$r", s["firstName"].asString)
            assertEquals("خانواده$r", s["lastName"].asString)
        }
        // a row with blank cells keeps its columns; a row without an ID is no student, and fewer than four rows do
        val short = ByteArrayOutputStream()
        HSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            // Row 0 fills only columns 1, 2 and 6; row 1 fills only column 0, so it has no ID.
            sheet.createRow(0).apply { mapOf(1 to "نام9", 2 to "خانواده9", 6 to "ST-0030000009").forEach { (c, v) -> createCell(c).setCellValue(v) } }
            sheet.createRow(1).createCell(0).setCellValue("پایان")
            wb.write(short)
        }
        val b = picked(8, short)
        b.findViewById<Button>(R.id.tv_button).performClick()
        idleUntil("post/student.php") { !b.pDialog.isShowing }
        // Only the first row was sent, so the count reads 1 and the ID-less row is skipped.
        assertEquals("1", b.findViewById<Button>(R.id.tv_button).text.toString())
        assertEquals("نام9", StubServer.data["students"]!!.single { it["userName"].asString == "0030000009" }["firstName"].asString)
    }

    @Test
    fun testUploadPostsPickedImageAsBase64() {
        val a = Robolectric.buildActivity(TestUploadActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.tu_pick).performClick()
        pick(a, 7, Color.RED)
        a.findViewById<Button>(R.id.tu_upload).performClick()
        // The screen finishes after the ul.php answer, so finishing marks the end of the upload.
        idleUntil("ul.php") { a.isFinishing }
        assertEquals("تغییرات ذخیره شد", ShadowToast.getTextOfLatestToast())
        // Exactly one row is stored; its picture is MIME base64, which must decode to JPEG bytes.
        val row = StubServer.data["testUploads"]!!.single()
        assertEquals("a", row["ImageName"].asString)
        assertTrue(isJpeg(java.util.Base64.getMimeDecoder().decode(row["base64"].asString)))
        // with no picture picked the request goes out without one
        val b = Robolectric.buildActivity(TestUploadActivity::class.java).setup().get()
        b.findViewById<Button>(R.id.tu_upload).performClick()
        idleUntil("ul.php without a picture") { b.isFinishing }
        // The second stored row, index 1, has no base64 field at all.
        assertFalse(StubServer.data["testUploads"]!![1].has("base64"))
    }

    @Test
    fun imageuploadSendsTwoPickedImages() {
        val a = Robolectric.buildActivity(imageuploadActivity::class.java).setup().get()
        val getFile = a.findViewById<Button>(R.id.iu_getfile)
        // Each click of iu_getfile is followed by its own pick, and both pictures end up in the
        // recycler.
        getFile.performClick(); pick(a, 1, Color.RED)
        getFile.performClick(); pick(a, 2, Color.BLUE)
        assertEquals(2, a.findViewById<RecyclerView>(R.id.iu_recycler).adapter!!.itemCount)

        val send = a.findViewById<Button>(R.id.iu_send)
        send.performClick()
        // The send button's text switches to a done message that lists the uploaded names, which
        // ends the wait.
        idleUntil("t.php") { send.text.startsWith("انجام شد") }
        assertTrue(send.text.toString(), send.text.contains("test2(1).jpg") && send.text.contains("test2(2).jpg"))
        // Files land under upload/ named with a 1-based index in brackets, and both are JPEG.
        assertTrue(isJpeg(StubServer.files["upload/test2(1).jpg"]!!) && isJpeg(StubServer.files["upload/test2(2).jpg"]!!))
    }
}
