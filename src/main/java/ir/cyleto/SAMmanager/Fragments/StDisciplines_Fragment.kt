package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.StDiscipline
import ir.cyleto.SAMmanager.models.selectedStudent

class StDisciplines_Fragment : Fragment() {

    internal var P_Points:Int = 0
    internal var N_Points:Int = 0

    internal var pStatus = 0
    internal var nStatus = 0

    internal val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v =  inflater.inflate(R.layout.st_discipline_tab,container,false)


        val pProg = v.findViewById<ProgressBar>(R.id.st_dt_P_Bar)
        val nProg = v.findViewById<ProgressBar>(R.id.st_dt_N_Bar)

        val pText = v.findViewById<TextView>(R.id.st_dt_P_Points)
        val nText = v.findViewById<TextView>(R.id.st_dt_N_Points)

        val lID = arguments!!.getInt("LessonID")

        // Counters reset on every view creation so a recreated view animates again from zero
        // instead of continuing from the old totals.
        pStatus = 0
        P_Points = 0
        pProg.progress = pStatus
        // Secondary progress fills the whole track behind the animated value. The bar stops at max
        // 100, but the text keeps counting past it.
        pProg.secondaryProgress = 100
        pProg.max = 100

        nStatus = 0
        N_Points = 0
        nProg.progress = nStatus
        nProg.secondaryProgress = 100
        nProg.max = 100

        var list:List<StDiscipline> = selectedStudent.disciplines.toList()
        // A lessonID of zero or less means no filter, so every discipline record is counted.
        if (lID > 0)
           list =  selectedStudent.disciplines.filter {
                it.Le_ID == lID
            }

        list.forEach {
            // Records flagged isDiscipline add to the N total, and all others add to the P total.
            if (it.IsDiscipline)
                N_Points += it.Dp_Points
            else
                P_Points += it.Dp_Points
        }


        // Counts up one point per step. P goes first at 50 ms per point, then N at 10 ms per
        // point. For example, 20 P points take about one second before N starts. Views change only
        // inside handler.post, which runs on the looper of the thread that constructed the
        // fragment; they read their own context, as the fragment may have left the screen by then.
        Thread(Runnable {
            while (pStatus < P_Points) {
                pStatus += 1
                // Update the progress bar and display the current value in text view
                handler.post {
                    pProg.progress = pStatus
                    pText.text = pText.context.getString(R.string.P_point) + pStatus.toString()
                }
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            while (nStatus < N_Points) {
                nStatus += 1
                // Update the progress bar and display the current value in text view
                handler.post {
                    nProg.progress = nStatus
                    nText.text = nText.context.getString(R.string.N_point) + nStatus

                }
                try {
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }).start() // Start a new thread to increase the horizontal progressbar and text view values

        return v
    }

    companion object{
        fun newInstance(lessonID: Int): StDisciplines_Fragment {

            val fragment = StDisciplines_Fragment()
            val b = Bundle()
            b.putInt("LessonID",lessonID)
            fragment.arguments = b

            return fragment
        }
    }
}
