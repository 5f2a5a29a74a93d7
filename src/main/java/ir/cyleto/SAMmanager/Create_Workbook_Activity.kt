/*
 * Lets the user pick a grade and an exam term, then fetches that school's score lists, students
 * and final scores from the server. Once every score list is complete, it builds one PDF report
 * card per student, each with a score table and a bar chart. After that it posts the score-list
 * IDs to close them. The fields `lists` and `lessonAvglists`, together with the shared
 * `studentsList`, are filled by `getStudents` and then read by `lessonAVG`, `lessonRate` and
 * `createWorkBook`, so a successful fetch must come before any workbook is generated.
 */
package ir.cyleto.SAMmanager

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.drawToBitmap

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter

import ir.cyleto.SAMmanager.models.ClassRoom
import ir.cyleto.SAMmanager.models.FinalScore
import ir.cyleto.SAMmanager.models.Lesson
import ir.cyleto.SAMmanager.models.ScoreList
import ir.cyleto.SAMmanager.models.Students
import ir.cyleto.SAMmanager.models.BASE_URL
import ir.cyleto.SAMmanager.models.classesList
import ir.cyleto.SAMmanager.models.gradeNames as allGradeNames
import ir.cyleto.SAMmanager.models.scheduleList
import ir.cyleto.SAMmanager.models.selectedProfile
import ir.cyleto.SAMmanager.models.studentsList

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

import kotlinx.android.synthetic.main.create_workbook_layout.*

import org.json.JSONArray
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Create_Workbook_Activity : AppCompatActivity() {

    /**
     * Every ScoreList returned by the last fetch; their IDs are the ones sent to closeLists after
     * the PDFs are written.
     */
    var lists: ArrayList<ScoreList> = ArrayList()
    /**
     * One Lesson per distinct lessonID found in `lists`, taken from scheduleList; lessonAVG fills
     * its le_Ave, and createWorkBook reads it for each table row.
     */
    var lessonAvglists: ArrayList<Lesson> = ArrayList()
    /**
     * gradeNames and gradeID are parallel lists, so the spinner position chosen in wb_grade is
     * also the index into gradeID when the request URL is built.
     */
    var gradeNames = ArrayList<String>()
    var gradeID = ArrayList<Int>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_workbook_layout)
        // Deduplicates by grade ID and keeps the name of the first class seen for each grade;
        // classes with grades 7, 7 and 8 give gradeID [7, 8].
        for (i in classesList) {
            if (!gradeID.contains(i.grade)) {
                gradeNames.add(i.gradeName)
                gradeID.add(i.grade)
            }
        }
        wb_grade.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, gradeNames)

        wb_barchart.axisRight.setDrawLabels(false)
        wb_barchart.axisRight.setDrawGridLines(false)
        wb_barchart.axisRight.setDrawAxisLine(false)
        wb_barchart.description.text = ""
        // The left axis is fixed from 0 to 22 so every student's chart uses the same vertical
        // scale regardless of their scores.
        wb_barchart.axisLeft.axisMinimum = 0f
        wb_barchart.axisLeft.axisMaximum = 22f
        wb_barchart.axisRight.axisMinimum = 0f
        wb_barchart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Labels are centred between entries and rotated 270 degrees so long lesson names fit
        // under narrow bars.
        wb_barchart.xAxis.setCenterAxisLabels(true)
        wb_barchart.xAxis.setDrawGridLines(false)
        wb_barchart.xAxis.labelRotationAngle = 270f

        wb_getData.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@Create_Workbook_Activity.getStudents()
            }
        })
        wb_createWorkbooks.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(this@Create_Workbook_Activity)
                builder.setTitle("اخطار بسته شدن لیست نمره")
                builder.setMessage("درصورت صدور کارنامه دیگر امکان تغییر نمرات وجود ندارد.\n\n آیا میخواهید ادامه دهید؟")
                builder.setPositiveButton("بله", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val prg = ProgressDialog(this@Create_Workbook_Activity)
                        prg.setTitle(getString(R.string.createWorkbook))
                        prg.setMessage("برنامه در حال ساخت فایل کارنامه هاست. لطفا منتظر بمانید ...")
                        prg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        // The bar reaches its maximum after exactly one increment per student,
                        // matching the loop in the worker thread.
                        prg.max = studentsList.size
                        prg.progress = 0
                        prg.isIndeterminate = false
                        prg.show()
                        // PDF generation runs off the UI thread, one student at a time in list
                        // order; closeLists is only reached once every student's PDF is written.
                        // A PDF that cannot be written stops the run and the lists stay open.
                        val th = Thread(Runnable {
                            for (i in 0..studentsList.size - 1) {
                                if (!createWorkBook(studentsList[i])) {
                                    runOnUiThread {
                                        prg.dismiss()
                                        wb_error.text = "ساخت کارنامه ها با مشکل مواجه شد. لطفا دوباره تلاش کنید."
                                    }
                                    return@Runnable
                                }
                                prg.incrementProgressBy(1)
                            }
                            // Each score list becomes an object of the form {"id": <ID>} for the
                            // close request.
                            val jsonList = ArrayList<JSONObject>()
                            for (i in lists) {
                                jsonList.add(JSONObject().put("id", i.ID))
                            }
                            closeLists(jsonList, prg)

                        })
                        th.start()
                    }
                })
                builder.setNegativeButton("خیر", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog!!.dismiss()
                    }
                })

                val dialog = builder.create()
                dialog.show()

            }
        })
        wb_okExit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@Create_Workbook_Activity.finish()
            }
        })
        wb_goBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@Create_Workbook_Activity.finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        wb_bottomNavigationView.selectedItemId = R.id.bnm_Noitem
        wb_bottomNavigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {

                R.id.bnm_home -> {
                    startActivity(Intent(this, Home::class.java))
                    finishAffinity()
                }
            }
            true
        }

    }


    /**
     * Clears the previous results, then requests workbook data for the selected grade (g), exam
     * spinner position (l) and school (s). If the response holds no score lists, a hint is shown.
     * If any list is incomplete, the incomplete ones are displayed. Otherwise students and their
     * final scores are loaded and the create button is revealed.
     */
    fun getStudents() {
        wb_progressBar.visibility = View.VISIBLE
        studentsList.clear()
        lists.clear()
        lessonAvglists.clear()
        wb_getError.text = ""
        val queue = Volley.newRequestQueue(this)
        // The cache is cleared and the request is marked non-cacheable, so every press of the
        // fetch button reads fresh data from the server.
        queue.cache.clear()
        // `l` is the raw zero-based position of the exam spinner, not an ID.
        val url = BASE_URL + "workbook.php?g=${gradeID[wb_grade.selectedItemPosition]}&l=" + ( wb_exams.selectedItemPosition) + "&s=${selectedProfile.school.ID}"
        val requet = StringRequest(Request.Method.GET, url, object : Response.Listener<String> {
            override fun onResponse(response: String?) {
                val jobj = JSONObject(response.toString())
                val scoreList = jobj.getJSONArray("scorelist")
                if (scoreList.length() > 0) {
                    for (j in 0..scoreList.length() - 1) {
                        val x = scoreList.getJSONObject(j)

                        lists.add(ScoreList(x))
                        // Keeps lessonAvglists unique by lesson ID. The Lesson object comes from
                        // the last scheduleList entry with that lesson, and the `!!` throws if the
                        // schedule has none.
                        val lesson = lessonAvglists.filter { it.ID == x.getInt("lessonID") }
                        if (lesson.size == 0)
                            lessonAvglists.add(scheduleList.findLast { it.lesson!!.ID == x.getInt("lessonID") }!!.lesson!!)
                    }

                    // lists that are not completely filled block the workbooks
                    val errorList = lists.filterNot { (it.registered == it.totalNum && it.totalNum != 0) }
                    // A list counts as complete only when registered equals totalNum and totalNum
                    // is non-zero: 30/30 passes, while 28/30 and 0/0 are reported.
                    if (errorList.size != 0) {
                        showErrorList(lists.filterNot { (it.registered == it.totalNum && it.totalNum != 0) })
                    } else {
                        // Must run after `lists` and lessonAvglists are fully built, since it
                        // averages over both.
                        lessonAVG()
                        val students = jobj.getJSONArray("students")
                        val finalScore = jobj.getJSONArray("finalScores")
                        for (j in 0..students.length() - 1) {
                            val x = students.getJSONObject(j)
                            val student = Students(x, false)
                            student.stClass = ClassRoom(x.getInt("classroomID"), x.getString("className"), gradeID[wb_grade.selectedItemPosition])
                            studentsList.add(student)
                        }
                        // Final scores are attached only after all students exist. Each one is
                        // matched to the last student with the same studentID, and the `!!` throws
                        // if no student matches.
                        for (j in 0..finalScore.length() - 1) {
                            val x = finalScore.getJSONObject(j)
                            val f = FinalScore()
                            f.le_ID = x.getInt("lessonID")
                            f.leName = x.getString("lessonName")
                            f.score = x.getDouble("score")
                            val st = studentsList.findLast { it.studentID == x.getString("studentID") }
                            st!!.allFinalscores.add(f)
                        }
                        wb_details.text = "اطلاعات با موفقیت دریافت شد." +
                                "\n\nتعداد دانش آموان : ${studentsList.size}" +
                                "\nتعداد لیست های نمره : ${lists.size}" +
                                "" + "\n\n"
                        wb_error.text = "اخطار  :  بعد از صدور کارنامه لیست های نمره قابل تغییر نمی باشد. "
                        // Shows the create button and hides the selection layout, so the fetched
                        // data cannot be replaced without leaving the screen.
                        wb_createWorkbooks.visibility = View.VISIBLE
                        wb_firstLay.visibility = View.GONE
                    }
                } else {
                    wb_getError.text = "برای پایه و نوبت انتخابی لیست نمره ای وجود ندارد.\nبرای ایجاد لیست نمره به تب ابزارها در صفحه اصلی رفته و سپس گزینه لیست های نمراه را بزنید. در صفحه لیست های نمره بر روی علامت + کلیک کرده و لیست های نمره را ایجاد کنید."
                }
                wb_progressBar.visibility = View.GONE
            }
        }, object : Response.ErrorListener {
            // Any request failure hides the spinner and sends the user to the connection error
            // screen.
            override fun onErrorResponse(error: VolleyError?) {
                wb_progressBar.visibility = View.GONE
                Toast.makeText(this@Create_Workbook_Activity, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                startActivity(Intent(this@Create_Workbook_Activity, ConnectionErrorActivity::class.java))
            }
        })
        requet.setShouldCache(false)
        queue.add(requet)
    }

    /**
     * Each id object goes in as its own element of the posted array. On success the progress dialog is dismissed and
     * the user is told where the PDFs were saved.
     */
    fun closeLists(list: List<JSONObject>, pd: ProgressDialog) {
        val array = JSONArray()
        list.forEach { array.put(it) }
        val url = BASE_URL + "post/closescorelist.php"
        val requet = JsonArrayRequest(Request.Method.POST, url, array, object : Response.Listener<JSONArray> {
            override fun onResponse(response: JSONArray?) {
                pd.dismiss()
                wb_error.text = ""
                wb_details.text = "کارنامه های پایه ${wb_grade.selectedItem.toString()} با موفقیت ساخته شد. " +
                        "\nبرای مشاهده و چاپ کارنامه ها در حافظه تلفن همراه خود پوشه sam و سپس پوشه کارنامه را باز کنید"
                wb_createWorkbooks.visibility = View.GONE
                wb_okExit.visibility = View.VISIBLE
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                Toast.makeText(this@Create_Workbook_Activity, "خطا در اتصال به اینترنت" + error.toString(), Toast.LENGTH_LONG).show()
                startActivity(Intent(this@Create_Workbook_Activity, ConnectionErrorActivity::class.java))
            }
        })
        // Each attempt times out after 1000 ms, with Volley's default retry count and backoff
        // multiplier.
        requet.retryPolicy = DefaultRetryPolicy(1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        Volley.newRequestQueue(this).add(requet)

    }

    /**
     * Draws the student's final scores on the shared on-screen chart and returns a snapshot of it.
     * Each score becomes one bar, in allFinalscores order, and lesson names become the axis
     * labels.
     */
    fun createChart(st: Students): Bitmap {
        val barEntries = ArrayList<BarEntry>()
        val leName = ArrayList<String>()
        var i = 0
        for (score in st.allFinalscores) {
            // The counter is incremented after adding, so bars sit at x = 0, 1, 2, and so on, each
            // at its lesson's index in leName. After the loop, `i` equals the number of scores.
            barEntries.add(BarEntry(i.toFloat(), score.score.toFloat()))
            i++
            leName.add(score.leName)
        }
        val barDataSet = BarDataSet(barEntries, "")
        barDataSet.setColors(arrayListOf<Int>(Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.DKGRAY))
        val barData = BarData(barDataSet)
        barData.barWidth = 0.8f
        wb_barchart.data = barData
        // With 3 scores the axis maximum becomes 2.5.
        wb_barchart.xAxis.mAxisMaximum = i.toFloat() - 0.5f

        // Forces exactly one label per score instead of letting the chart choose how many labels
        // to draw.
        wb_barchart.xAxis.setLabelCount(i,true)
        wb_barchart.xAxis.valueFormatter = object : ValueFormatter() {
            // The axis value is truncated to an Int and used as an index into leName, so 1.5 maps
            // to leName[1]. Any index outside the list yields an empty label.
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                try {
                    return leName[value.toInt()]
                } catch (_: Exception) {
                    return ""
                }
            }
        }

        // Because the same chart view is reused for every student, the snapshot shows whatever
        // data was set just above, so this method must finish before the next student's chart is
        // built.
        return wb_barchart.drawToBitmap(Bitmap.Config.ARGB_8888)

    }

    /**
     * Writes one A4 PDF to sam/کارنامه/<class name>/<studentID>(<first> <last>).pdf. The page
     * holds a 4-column table with a details header, one row per final score (rank, grade average,
     * score, lesson name), the total and average, the chart image and a footer. Returns false when
     * the PDF could not be written.
     */
    fun createWorkBook(st: Students): Boolean {

        val fontPath = "res/font/iransans.ttf"
        // Identity-H encoding with the font embedded lets Persian glyphs from the bundled font
        // render in the PDF.
        val bf = BaseFont.createFont(fontPath, "Identity-H", true)
        val subjectStyleFont = Font(bf, 14f)
        val detailsFont = Font(bf, 11f)
        val tableTextfont = Font(bf, 9f)
        val footerFont = Font(bf, 6f)
        val document = Document()
        try {
            // Slashes in the class name are turned into dashes so the name forms a single
            // directory level.
            val path = Environment.getExternalStorageDirectory().absolutePath + "/sam/کارنامه/" + st.stClass.className.replace('/', '-')
            val dir = File(path)
            if (!dir.exists())
                dir.mkdirs()
            val file = File(dir, st.studentID + "(${st.firstName} ${st.lastName}).pdf")
            val fOut = FileOutputStream(file)
            // The writer must be attached before document.open(); metadata calls are made before
            // opening as well.
            PdfWriter.getInstance(document, fOut)

            document.addAuthor("sam")
            document.addCreationDate()
            document.addProducer()
            document.addCreator("sammanager")
            document.addTitle("کارنامه")
            document.setPageSize(PageSize.A4)
            document.open()

            //create a paragraph
            val paragraph = Paragraph("")

            //create a table that the row have 4 columns
            val ws = floatArrayOf(1f, 1f, 1f, 2f)
            // The relative widths 1:1:1:2 make the fourth column, which holds the lesson names,
            // twice as wide as the others.
            val table = PdfPTable(ws)
            table.widthPercentage = (100f)
            var Text = ""
            Text += selectedProfile.school.sc_name + "\n"
            Text += "کارنامه تحصیلی\n"
            // The school year starts in Mehr and is written later year first: 1405/9 is "06-05".
            val year = PersianDate().let { if (it.shMonth >= 7) it.shYear else it.shYear - 1 }
            Text += "سال تحصیلی ${(year + 1).toString().takeLast(2)}-${year.toString().takeLast(2)}\n"
            Text += " " + wb_exams.selectedItem.toString()

            // The details cell spans 3 columns and the school header cell spans 1, filling the
            // first 4-column row.
            table.addCell(insertCell("کد ملی: " + st.studentID + "\n\n" +
                    "نام و نام خانوادگی: " + st.firstName + " " + st.lastName + "\n\n" +
                    "پایه ${allGradeNames[st.stClass.grade - 1]}           ${getString(R.string._class)} ${st.stClass.className}" + "\n\n", Element.ALIGN_LEFT, 3, detailsFont, 2f, BaseColor.ORANGE))
            table.addCell(insertCell(Text, Element.ALIGN_CENTER, 1, tableTextfont, 0f, BaseColor.WHITE))
            // A borderless, full-width spacer row; the same cell object is added again below with
            // a 5-point height.
            val cell = PdfPCell()
            cell.fixedHeight = 15f
            cell.border = PdfPCell.NO_BORDER
            cell.colspan = 4
            table.addCell(cell)

            table.addCell(insertCell("رتبه در پایه", Element.ALIGN_CENTER, 1, subjectStyleFont, 1f, BaseColor.LIGHT_GRAY))
            table.addCell(insertCell("میانگین نمرات پایه", Element.ALIGN_CENTER, 1, subjectStyleFont, 1f, BaseColor.LIGHT_GRAY))
            table.addCell(insertCell("نمره", Element.ALIGN_CENTER, 1, subjectStyleFont, 1f, BaseColor.LIGHT_GRAY))
            table.addCell(insertCell("نام درس", Element.ALIGN_CENTER, 1, subjectStyleFont, 1f, BaseColor.LIGHT_GRAY))
            // `ave` accumulates the total of all scores. `rowCount` counts the score rows and is later
            // used to shrink the chart cell.
            var ave = 0.0
            var rowCount = 0

            for ((i, score) in st.allFinalscores.withIndex()) {
                ave += score.score
                // Rank is one plus the number of students with a strictly higher score, so ties
                // share a rank: for lesson scores 18, 18 and 15, both 18s rank 1 and the 15 ranks
                // 3.
                val rate = lessonRate(score.le_ID, score.score) + 1
                // Each final score's lesson must be present in lessonAvglists, or the `!!` throws.
                val lessonAve = lessonAvglists.findLast { it.ID == score.le_ID }!!.le_Ave
                val cellColor: BaseColor
                // Even rows are white and odd rows are light grey, starting with white for the
                // first score.
                if (i % 2 == 0) cellColor = BaseColor.WHITE
                else cellColor = BaseColor.LIGHT_GRAY

                table.addCell(insertCell(rate.toString(), Element.ALIGN_CENTER, 1, detailsFont, 0f, cellColor))
                // A non-positive average, as when lessonAVG found no positive list averages, is
                // shown as a dash.
                if (lessonAve > 0)
                    table.addCell(insertCell("${lessonAve}", Element.ALIGN_CENTER, 1, detailsFont, 0f, cellColor))
                else
                    table.addCell(insertCell("-", Element.ALIGN_CENTER, 1, detailsFont, 0f, cellColor))

                rowCount++
                table.addCell(insertCell(score.score.toString(), Element.ALIGN_CENTER, 1, detailsFont, 0f, cellColor))
                table.addCell(insertCell(score.leName, Element.ALIGN_CENTER, 1, detailsFont, 0f, cellColor))
            }
            // With no final scores this is 0.0 / 0.0, which is NaN; the truncation below then
            // prints 0.0.
            val average = ave / st.allFinalscores.size.toDouble()

            cell.fixedHeight = 5f
            table.addCell(cell)
            // Truncates to two decimals rather than rounding: 17.4567 gives 1745, which prints as
            // 17.45.
            table.addCell(insertCell("معدل : ${(average * 100).toInt() / 100.0}", Element.ALIGN_LEFT, 2, detailsFont, 1f, BaseColor.LIGHT_GRAY))
            table.addCell(insertCell("مجموع نمرات : $ave", Element.ALIGN_LEFT, 2, detailsFont, 1f, BaseColor.LIGHT_GRAY))
            val bs = ByteArrayOutputStream()
            // The chart bitmap is compressed to JPEG at quality 100 and embedded as an image
            // scaled to fit its cell.
            // The chart is a view, so it is drawn on the UI thread and its snapshot waited for.
            val chart = FutureTask(Callable { createChart(st) })
            runOnUiThread(chart)
            chart.get().compress(Bitmap.CompressFormat.JPEG, 100, bs)
            var image = Image.getInstance(bs.toByteArray())
            val cImage = PdfPCell(image, true)

            cImage.horizontalAlignment = Element.ALIGN_CENTER
            cImage.colspan = 4
            cImage.border = PdfPCell.NO_BORDER
            cImage.setPadding(20f)
            // The chart shrinks by 10 points per score row so the page stays within A4; 12 rows
            // give a height of 380.
            cImage.fixedHeight = 500f - (rowCount * 10)
            cImage.verticalAlignment = Element.ALIGN_CENTER
            cImage.runDirection = PdfWriter.RUN_DIRECTION_RTL
            table.addCell(cImage)
            table.addCell(insertCell("سامانه ارتباط اولیا و مربیان سام        portal.example", Element.ALIGN_CENTER, 4, footerFont, 0f, BaseColor.YELLOW))

            paragraph.add(table)
            document.add(paragraph)
        } catch (_: DocumentException) {
            return false
        } catch (_: IOException) {
            return false
        } finally {
            // The document is always closed.
            document.close()
            runOnUiThread { wb_progressBar.visibility = View.GONE }
        }
        return true
    }

    /**
     * Builds a table cell with trimmed text, 5-point padding, vertical centring and right-to-left
     * run direction, so Persian text is shaped and ordered correctly.
     */
    fun insertCell(text: String, align: Int, colspan: Int, font: Font, borderWidth: Float, backGroundColor: BaseColor): PdfPCell {

        //create a cell object
        val cell = PdfPCell(Phrase(text.trim(), font))
        cell.horizontalAlignment = align
        cell.colspan = colspan
        cell.setPadding(5f)
        cell.verticalAlignment = Element.ALIGN_CENTER
        cell.runDirection = PdfWriter.RUN_DIRECTION_RTL
        cell.borderWidth = borderWidth
        cell.backgroundColor = backGroundColor
        return cell
    }

    /**
     * For each lesson, takes the mean of avgScores over the score lists that have a positive
     * average and truncates it to an Int. Lists averaging 15.5 and 16.0 give 15.75, which becomes
     * 15. If no list has a positive average, le_Ave is left unchanged.
     */
    fun lessonAVG() {
        for (lesson in lessonAvglists) {
            val scores = lists.filter { it.lesson.ID == lesson.ID }
            var ave = 0.0
            var i = 0
            for (x in scores) {
                if (x.avgScores > 0) {
                    ave += x.avgScores
                    i++
                }
            }
            if (i > 0)
                lesson.le_Ave = (ave / i.toDouble()).toInt()
        }
    }

    /**
     * Counts the students whose last score for this lesson is strictly greater than the given
     * score. Students with no score in that lesson are skipped, and the count is zero when
     * studentsList is empty.
     */
    fun lessonRate(lessonId: Int, score: Double): Int {
        var rate = 0
        for (st in studentsList) {
            val lessonScores = st.allFinalscores.filter { it.le_ID == lessonId }
            if (lessonScores.size > 0) {
                val stScore = st.allFinalscores.findLast { it.le_ID == lessonId }!!
                if (stScore.score > score)
                    rate++
            }

        }
        return rate

    }

    /**
     * Shows each incomplete score list as "listName lessonName className" in the list view,
     * together with the error message.
     */
    fun showErrorList(breakLists: List<ScoreList>) {
        val items = ArrayList<String>()
        for (i in breakLists) {
            items.add("${i.listName} ${i.lesson.name} ${i.classroom.className}")
        }
        wb_list.adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items)
        wb_list.visibility = View.VISIBLE
        wb_error.visibility = View.VISIBLE
        wb_error.text = getString(R.string.scoreListsError)
    }
}
