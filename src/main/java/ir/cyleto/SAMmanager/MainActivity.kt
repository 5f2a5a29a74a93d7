/*
 * Downloads students and their final scores from the server into the shared studentsList, then
 * writes one report-card PDF per student, with a bar chart, under external storage. The data
 * button runs getStudents, whose asynchronous reply fills the list and attaches each FinalScore to
 * its student. The workbook button then calls createWorkBook for each student with scores, which
 * ranks and averages every score against the whole list through lessonRate and lessonAVG.
 * createChart draws each student's scores into the on-screen chart and takes a bitmap of it. The
 * workbook button has nothing to process until a getStudents reply has arrived, and every step
 * reports through the m_et, m_log and m_progress views.
 */
package ir.cyleto.SAMmanager

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.drawToBitmap

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Font
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.text.pdf.draw.LineSeparator

import ir.cyleto.SAMmanager.models.ClassRoom
import ir.cyleto.SAMmanager.models.FinalScore
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.gradeNames
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.studentsList

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields of its own: its data lives in studentsList and selectedProfile from the models
 * package, and every method reads or writes the same views.
 */
class MainActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)



        // Asks for all permissions at once with request code 0, and nothing in this class reads
        // the result. If a storage write is refused, FileOutputStream throws an IOException, and
        // the PDF methods catch it.
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET,

                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,

                android.Manifest.permission.CAMERA
            ), 0
        )

//        set button listeners
        findViewById<Button>(R.id.m_b).setOnClickListener {
            // The same text field is both the input for the sample PDF and a status line that
            // other methods overwrite.
            val text = findViewById<EditText>(R.id.m_et)
            createTablePdf(text.text.toString())

        }
        findViewById<Button>(R.id.m_createWB).setOnClickListener {

            // Resets the bar, and each createWorkBook call adds one in its finally block, so after
            // n students it shows n whether or not each PDF was written.
            findViewById<ProgressBar>(R.id.m_progress).apply { progress = 0 }

            // Skips students with no scores, so createWorkBook never averages over zero scores,
            // which for a Double would give NaN.
            studentsList.forEach {
                if (it.allFinalscores.size > 0) createWorkBook(it)
            }


        }

        // Works only after this button's reply has arrived, because m_createWB iterates the list
        // that this request fills.
        findViewById<Button>(R.id.m_getdata).setOnClickListener { getStudents() }
    }

    /**
     * Clears studentsList and sends one asynchronous GET, and Volley delivers the listeners on the
     * main thread. Until the reply arrives the list stays empty.
     */
    fun getStudents() {

        studentsList.clear()
        // Makes a new queue on each call and clears its cache, and together with
        // setShouldCache(false) below this means each press fetches fresh data.
        val queue = Volley.newRequestQueue(this).apply { cache.clear() }
        // The query parameters are fixed: g=7 matches the grade 7 given to every ClassRoom below,
        // and Uri.encode percent-encodes the quoted Persian term name.
        val url = BASE_URL + "workbook.php?g=7&l=" + Uri.encode("'میان ترم اول'") + "&s=1"
        findViewById<EditText>(R.id.m_et).setText(url)
        val stringReq: StringRequest =

            StringRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->
                    val jsonObj = JSONObject(response)

                    // The reply must be a JSON object with both the "students" and "finalScores"
                    // arrays, because getJSONArray throws JSONException when a key is missing.
                    val jsonArrStudent: JSONArray = jsonObj.getJSONArray("students")
                    val jsonArrScore: JSONArray = jsonObj.getJSONArray("finalScores")


                    // The maximum is the number of students, but the score loop below moves the
                    // progress by score index.
                    findViewById<ProgressBar>(R.id.m_progress).max = jsonArrStudent.length()

                    for (i in 0 until jsonArrStudent.length()) {

                        val st =
                            jsonArrStudent.getJSONObject(i)


                        // The classroom is built separately from classroomID and className, with
                        // the grade fixed at 7 to match the g=7 query.
                        val student = Students(st,false)
                        student.stClass = ClassRoom(
                            st.getInt("classroomID"),
                            st.getString("className"),
                            7
                        )

                        studentsList.add(student)
                    }


                    // Scores are matched to students by their studentID string. If one ID appears
                    // twice in the students array, findLast picks the later entry.
                    for (i in 0 until jsonArrScore.length()) {
                        findViewById<ProgressBar>(R.id.m_progress).progress = i

                        val fs = jsonArrScore.getJSONObject(i)
                        val finalScore = FinalScore().apply {
                            le_ID = fs.getInt("lessonID")
                            leName = fs.getString("lessonName")
                            score = fs.getDouble("score")
                        }
                        var student =
                            studentsList.findLast { student ->
                                student.studentID == (fs).getString("studentID")
                            }
                        // Every score's studentID must be among the students received, or the !!
                        // throws a NullPointerException.
                        student!!.allFinalscores.add(finalScore)
                    }
                    // Sets the maximum to the last index reached so the bar reads as full: with 30
                    // scores both become 29, and with no scores both stay 0.
                    findViewById<ProgressBar>(R.id.m_progress).max =
                        findViewById<ProgressBar>(R.id.m_progress).progress
                    findViewById<TextView>(R.id.m_log).text = "recived students"
                    // Shows how many score rows arrived, for example "42".
                    findViewById<EditText>(R.id.m_et).setText(jsonArrScore.length().toString())
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                    // Any Volley error, from the network or the server, shows the Persian toast
                    // and opens ConnectionErrorActivity.
                    startActivity(Intent(this, ConnectionErrorActivity::class.java))
                }
            )



        stringReq.setShouldCache(false)
        queue.add(stringReq)

    }


    /**
     * Replaces the data in the shared on-screen chart with this student's scores, so each call
     * overwrites the previous student. drawToBitmap needs the view to be laid out, and the image
     * is the size of the view.
     */
    fun createChart(st: Students): Bitmap {

        findViewById<TextView>(R.id.m_log).text = "charting"

        var count = 0

        val entry = ArrayList<BarEntry>()
        var lessonNames = ArrayList<String>()
        st.allFinalscores.forEach {
            // The post-increment puts bars at x = 0..n-1, each at its lesson's index in
            // lessonNames.
            entry.add(BarEntry((count++).toFloat(), it.score.toFloat()))
            lessonNames.add(it.leName)
        }


        // The empty label leaves the legend entry without text.
        val barDataSet = BarDataSet(entry, "")
        val data = BarData(barDataSet).apply {
            // Bars sit at whole-number x positions, so a width of 0.8 leaves a 0.2 gap between
            // neighbours.
            barWidth = 0.8f
        }




        findViewById<BarChart>(R.id.m_barchart).run {
            setData(data)

            // Stops the axis half a bar after the last x position.
            this.xAxis.mAxisMaximum = ((count - 0.5f))
            this.xAxis.run {
                // The formatter truncates each label value to an index, so 2.7 maps to
                // lessonNames[2], and a value outside the list is caught and shows an empty label.
                // With 5 lessons the bars are at 0 to 4 and the axis ends at 4.5.
                setLabelCount(count, true)
                valueFormatter = object : ValueFormatter() {
                    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                        return try { lessonNames.get(value.toInt()) } catch (e: Exception) { "" }
                    }
                }
            }
            // This return leaves createChart itself, not just the run block.
            return drawToBitmap(Bitmap.Config.ARGB_8888)
        }

    }


    /**
     * Writes ten numbered, centred lines of the text, each between two separators, to sample.pdf
     * at the storage root, then opens the file.
     */
    fun createandDisplayPdf(text: String) {
        // Create a new PDF document
        val document = Document()

        try {
            val path = Environment.getExternalStorageDirectory().absolutePath
            val filePath = File(path)
            if (!filePath.exists())
                filePath.mkdirs()

            val file =
                File(filePath, "sample.pdf")
            // Shows "true" when an earlier sample.pdf is about to be overwritten.
            findViewById<EditText>(R.id.m_et).setText(
                file.exists().toString()
            )
            PdfWriter.getInstance(document, FileOutputStream(file))


            document.open()
            val line = LineSeparator()
            line.offset = -5f
            repeat(10) {
                document.add(line)

                // The repeat index starts at 0, so the lines are numbered 1 to 10.
                val ahmad_par = Paragraph("${it + 1}  :  $text")

                ahmad_par.font = Font(Font.FontFamily.COURIER).apply { size = 20f }
                ahmad_par.alignment = Paragraph.ALIGN_CENTER

                document.add(ahmad_par)

                document.add(line)
            }
        } catch (e: com.itextpdf.text.DocumentException) {
            // Handle known exception
            findViewById<TextView>(R.id.m_log).text = "DocumentException:" + e
        } catch (e: IOException) {
            findViewById<TextView>(R.id.m_log).text = "ioException:" + e
        } finally {
            document.close()
        }

        // Runs after the catch blocks as well, so it is reached whether or not writing succeeded.
        viewPdf("sample.pdf")
    }

    /**
     * Writes one student's report card to <className>/<studentID>(<first> <last>).pdf under the
     * sam folder. It needs a non-empty allFinalscores and a filled studentsList, because ranks and
     * averages are computed over that list.
     */
    fun createWorkBook(st: Students) {

        // Create a new PDF document
        val document = Document()
        // Loads the bundled font with Identity-H encoding so that Persian glyphs are embedded.
        // This call is outside the try, so a font failure skips both the handlers and the progress
        // step in finally.
        val baseFont= BaseFont.createFont("res/font/iransans.ttf","Identity-H",true)
        val  fontB:Font= Font(baseFont,11f)
        val  fontS:Font= Font(baseFont,9f)

        try {
            val baseDir = File(Environment.getExternalStorageDirectory().absolutePath+"/sam/کارنامه/")
            val path = Environment.getExternalStorageDirectory().absolutePath+"/sam/کارنامه//"+st.stClass.className

            val filePath = File(path)
            // Compares canonical paths, so a className containing ".." that resolves outside
            // baseDir is rejected before any folder is made. For example, "../x" resolves to sam/x
            // and throws an IOException.
            if (!isInsideDir(baseDir, filePath))
                throw IOException("Report folder is outside the report directory")
            if (!filePath.exists())
                filePath.mkdirs()

            val file =
                File(
                    filePath,
                    st.studentID + "(" + st.firstName + " " + st.lastName + ")" +
                            ".pdf"
                )
            // Applies the same check to the file name built from the ID and the names. The second
            // condition rejects a name that resolves back to the class folder itself.
            if (!isInsideDir(filePath, file) || file.canonicalFile == filePath.canonicalFile)
                throw IOException("Report file is outside the report directory")
            findViewById<EditText>(R.id.m_et).setText(
                file.exists().toString()
            )
            PdfWriter.getInstance(document, FileOutputStream(file))

            document.addAuthor("report-author");
            document.addCreationDate();
            document.addProducer();
            document.addCreator("docs.example");
            document.addTitle("Report with Column Headings");
            // The page size is set before open() so that it already applies to the first page.
            document.setPageSize(PageSize.A4);

            document.open()

            val paragraph = Paragraph("")

            // Four columns with relative widths 1:1:1:2. PdfPTable fills cells left to right, so
            // the lesson name falls in the wide rightmost column, which is read first in
            // right-to-left text.
            val table = PdfPTable(floatArrayOf(1f,1f,1f, 2f)).apply {
                widthPercentage = 100f
            }




            val topText =
                StringBuilder()
                    .appendLine(selectedProfile.school.sc_name)
                    .appendLine("کارنامه تحصیلی")
                    .appendLine("سال تحصیلی 99-98")
                    .append("نوبت میان ترم اول")
                    .toString()

            val cellText = StringBuilder()
                .appendLine("کد ملی: "+st.studentID)
                .appendLine("نام و نام خانوادگی: "+st.firstName +" "+ st.lastName)
                .append("پایه "+ gradeNames[st.stClass.grade-1] +"           ")
                .appendLine(getString(R.string._class) +" "+st.stClass.className)
                .toString()

            // A borderless spacer, 15 points high and four columns wide, added before the column
            // titles and again before the totals. The variable is then reused for the chart cell.
            var headerCell = PdfPCell().apply {
                fixedHeight = 15f
                border = PdfPCell.NO_BORDER
                colspan = 4
            }


            table.addCell(insertCell(cellText,Paragraph.ALIGN_LEFT,3,fontB,false))
            table.addCell(insertCell(topText,Paragraph.ALIGN_CENTER,1,fontS,false))

            table.addCell(headerCell)
            table.addCell(insertCell("رتبه در پایه",Paragraph.ALIGN_CENTER,1,fontB,false))
            table.addCell(insertCell("میانگین نمرات پایه",Paragraph.ALIGN_CENTER,1,fontB,false))
            table.addCell(insertCell("نمره",Paragraph.ALIGN_CENTER,1,fontB,false))
            table.addCell(insertCell("نام درس",Paragraph.ALIGN_CENTER,1,fontB,false))

            var allscores : Double = 0.0

           // Each score adds one full row of four cells, in the same order as the titles above.
           st.allFinalscores.forEach{

               allscores+=it.score

               // lessonRate counts strictly higher scores, so adding 1 gives a shared rank: with
               // scores 19, 19 and 18, both 19s rank 1 and the 18 ranks 3.
               var lessonRank = lessonRate(it.le_ID,it.score)+1

               // An average of 0 is printed as "-", both when no student qualifies and when the
               // real average truncates to 0.
               var lesAVG= lessonAVG(it.le_ID)

               table.addCell(insertCell("${lessonRank}",Paragraph.ALIGN_CENTER,1,fontB,false))
               if (lesAVG>0)table.addCell(insertCell("${lesAVG}",Paragraph.ALIGN_CENTER,1,fontB,false))
               else table.addCell(insertCell("-",Paragraph.ALIGN_CENTER,1,fontB,false))
               table.addCell(insertCell(it.score.toString(),Paragraph.ALIGN_CENTER,1,fontB,false))
               table.addCell(insertCell("${it.leName}",Paragraph.ALIGN_CENTER,1,fontB,false))
            }

            // For example, 18, 16 and 17.5 add up to 51.5, which over 3 scores gives 17.1666.
            var average = allscores/st.allFinalscores.size
            table.addCell(headerCell)
            table.addCell(insertCell("مجموع نمرات : ${allscores}",Paragraph.ALIGN_CENTER,4,fontB,false))
            // Truncates to two decimals rather than rounding: 17.1666 becomes 1716 and then 17.16.
            table.addCell(insertCell("معدل : ${(average*100).toInt()/100.0}",Paragraph.ALIGN_CENTER,4,fontB,false))

            val stream = ByteArrayOutputStream()
            // Redraws the on-screen chart with this student's data and embeds it as a JPEG at
            // quality 100.
            createChart(st).compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val jpegBytes = stream.toByteArray()

            val imageInstance = Image.getInstance(jpegBytes)

            // The second argument, true, fits the image to the cell, and the cell is fixed at 400
            // points high with 20 points of padding.
            headerCell=PdfPCell(imageInstance,true).apply{
                horizontalAlignment=Paragraph.ALIGN_CENTER
                colspan=4
                border = PdfPCell.NO_BORDER
                setPadding(20f)
                fixedHeight=400f
                verticalAlignment=Paragraph.ALIGN_CENTER
                runDirection=PdfWriter.RUN_DIRECTION_RTL

            }
            table.addCell(headerCell)
            paragraph.add(table)

            // Add the paragraph to the document
            document.add(paragraph)
        } catch (e: com.itextpdf.text.DocumentException) {
            // Handle known exception
            findViewById<TextView>(R.id.m_log).text = "DocumentException:" + e
        } catch (e: IOException) {
            findViewById<TextView>(R.id.m_log).text = "ioException:" + e
        } finally {
            // Runs on success and on the caught errors, so every student attempted advances the
            // progress by one.
            document.close()
            val pr =  findViewById<ProgressBar>(R.id.m_progress)
            pr.progress+=1
        }
    }

    /**
     * Walks up from the canonical target through its parents, and a target equal to the base
     * counts as inside. canonicalFile resolves ".." and may throw an IOException, which the
     * IOException handler in createWorkBook catches.
     */
    private fun isInsideDir(base: File, target: File): Boolean {
        val baseFile = base.canonicalFile
        var current: File? = target.canonicalFile
        while (current != null) {
            if (current == baseFile) return true
            current = current.parentFile
        }
        return false
    }

    // Average of the lesson over students that have exactly one score for it
    fun lessonAVG(lessonID:Int):Int{

        // Skips students with no score or several scores for the lesson, and truncates the result:
        // 17 and 18.5 give 17.75, which becomes 17. If no student qualifies, it returns 0.
        var countLesson = 0
        var sumLesson = 0.0
        studentsList.forEach {

            var studentGRades= it.allFinalscores.filter { it.le_ID==lessonID }

            if (studentGRades.size==1) {

                sumLesson+=studentGRades[0].score
                countLesson++
            }
        }

        return if (countLesson>0)(sumLesson/countLesson).toInt() else 0
    }

    // Number of students whose last score in the lesson is higher than the given one
    fun lessonRate(lessonID:Int, score:Double):Int{
        // The check with any guarantees that findLast finds a match, so the !! never throws. The
        // comparison is strict, so equal scores add nothing to the count.
        var count = 0
        studentsList.forEach {
            if (it.allFinalscores.any { it.le_ID==lessonID }) {
                if (it.allFinalscores.findLast { it.le_ID==lessonID }!!.score>score) count=count+1
            }
        }

        return count

    }

    /**
     * Writes a four-column table of fixed Persian labels, plus whatever the chart currently shows,
     * to sample.pdf and then opens it.
     */
    fun createTablePdf(text: String) {
        // Create a new PDF document
        val document = Document()

        val baseFont= BaseFont.createFont("res/font/iransans.ttf","Identity-H",true)
        val  fontB:Font= Font(baseFont,14f)
        val  fontS:Font= Font(baseFont,10f)

        try {
            val path = Environment.getExternalStorageDirectory().absolutePath
            val filePath = File(path)
            if (!filePath.exists())
                filePath.mkdirs()

            val file =
                File(filePath, "sample.pdf")
            findViewById<EditText>(R.id.m_et).setText(
                file.exists().toString()
            )
            PdfWriter.getInstance(document, FileOutputStream(file))

            document.addAuthor("report-author");
            document.addCreationDate();
            document.addProducer();
            document.addCreator("docs.example");
            document.addTitle("Report with Column Headings");
            document.setPageSize(PageSize.A4);

            document.open()

            val paragraph = Paragraph("")

            // The table width is 90 percent here, compared with 100 percent in createWorkBook.
            val table = PdfPTable(floatArrayOf(1f,1f,1f, 2f)).apply {
                widthPercentage = 90f
            }


            val headerText =
                StringBuilder()
                    .appendLine("مدرسه نمونه")
                    .appendLine("کارنامه تحصیلی")
                    .appendLine("سال تحصیلی 99-98")
                    .append("نوبت میان ترم اول")
                    .toString()

            val cellText = StringBuilder()
                .appendLine("کد ملی")
                .appendLine("نام و نام خانوادگی")
                .appendLine("نام کلاس")
                .append("پایه")
                .toString()

            table.addCell(insertCell(cellText,Paragraph.ALIGN_LEFT,3,fontB,false))
            // This header cell is borderless, while createWorkBook gives the same cell a border.
            table.addCell(insertCell(headerText,Paragraph.ALIGN_CENTER,1,fontS,true))
            table.addCell(insertCell("رتبه در پایه",Paragraph.ALIGN_CENTER,1,fontB,false))
            table.addCell(insertCell("میانگین نمرات پایه",Paragraph.ALIGN_CENTER,1,fontB,false))
            table.addCell(insertCell("نمره",Paragraph.ALIGN_CENTER,1,fontB,false))
            table.addCell(insertCell("نام درس",Paragraph.ALIGN_CENTER,1,fontB,false))

            var stream = ByteArrayOutputStream()
            // Takes a bitmap of the chart's current contents, for example the last student drawn
            // by createChart, or an empty chart if none has been drawn.
            var bmp = findViewById<BarChart>(R.id.m_barchart).drawToBitmap(Bitmap.Config.ARGB_8888)
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)

            var imageInstance = Image.getInstance(stream.toByteArray())

            // With no fixed height, the cell's height follows the scaled image.
            var cell1 = PdfPCell(imageInstance,true).apply{
                horizontalAlignment=Paragraph.ALIGN_CENTER
                colspan=4
                setPadding(5f)

                verticalAlignment=Paragraph.ALIGN_CENTER
                runDirection=PdfWriter.RUN_DIRECTION_RTL

            }

            table.addCell(cell1)



            // Shows the table's column count, which is 4, in the text field.
            findViewById<EditText>(R.id.m_et).setText(table.numberOfColumns.toString())
            paragraph.add(table)

            // Add the paragraph to the document
            document.add(paragraph)
        } catch (e: com.itextpdf.text.DocumentException) {
            // Handle known exception
            findViewById<TextView>(R.id.m_log).text = "DocumentException:" + e
        } catch (e: IOException) {
            findViewById<TextView>(R.id.m_log).text = "ioException:" + e
        } finally {
            document.close()
        }

        viewPdf("sample.pdf")
    }

    /**
     * Trims the text so that a trailing newline from appendLine does not add a blank line. It pads
     * each cell by 5 points and sets right-to-left direction so that iText orders Persian text
     * correctly.
     */
    fun insertCell(
        text: String,
        align: Int,
        colspan: Int,
        font: Font,
        noBorder: Boolean
    ): PdfPCell {
        //create a new cell with the specified Text and Font
        val cell = PdfPCell(Phrase(text.trim(), font))
        //set the cell alignment
        cell.horizontalAlignment = align
        //set the cell column span in case you want to merge two or more cells
        cell.setColspan(colspan)
        //set the cell padding
        cell.setPadding(5f)
        cell.verticalAlignment = Paragraph.ALIGN_CENTER

        cell.runDirection = PdfWriter.RUN_DIRECTION_RTL


        if (noBorder)
            cell.setBorder(PdfPCell.NO_BORDER)

        return cell
    }

    /**
     * The path is relative to the storage root. The provider authority must match the one declared
     * for the app, and getUriForFile throws IllegalArgumentException if the provider's paths do
     * not cover the file.
     */
    private fun viewPdf(file: String) {

        val path = Environment.getExternalStorageDirectory()
        val fullPath = path.path + "/" + file
        // Android 7 and later refuse file:// links in an intent; the app's FileProvider gives a
        // content:// link, and the read flag lets the viewer open it.
        val uri = FileProvider.getUriForFile(this, "ir.cyleto.SAMmanager.provider", File(fullPath))

        // Setting the intent for pdf reader
        val pdfIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        try {
            startActivity(pdfIntent)
        } catch (e: ActivityNotFoundException) {
            // If no PDF viewer is installed, the only effect is a short toast.
            Toast.makeText(this, "Can't read pdf file", Toast.LENGTH_SHORT).show()
        }

    }
}
