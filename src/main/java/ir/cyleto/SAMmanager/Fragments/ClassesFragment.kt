/*
 * Lists all classes from the shared classesList and adds a floating button menu whose one action
 * opens the new-class dialog. The main button toggles the fabs container between VISIBLE and GONE.
 * Choosing the new-class action shows the dialog and hides the container again.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import ir.cyleto.SAMmanager.Adapter.Classes_Adapter
import ir.cyleto.SAMmanager.Dialogs.New_Class_Dialog_Fragment
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.classesList

class ClassesFragment : Fragment() {
  private lateinit var ct_recycler: RecyclerView

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.classes_fragment_layout, container, false)
    ct_recycler = view.findViewById(R.id.cfl_Recycler)
    val fabs = view.findViewById<RelativeLayout>(R.id.cfl_fabs)
    val floatingActionButton = view.findViewById<FloatingActionButton>(R.id.cfl_floatingbutton)
    val fab_newClass = view.findViewById<FloatingActionButton>(R.id.cfl_fab_newClass)
    // The view masks the flags, so VISIBLE (0) minus GONE ends up hidden
    fabs.setOnClickListener { fabs.visibility -= RelativeLayout.GONE }
    floatingActionButton.setOnClickListener {
      // Any state other than GONE, including INVISIBLE, counts as open and is closed by this
      // click.
      if (fabs.visibility == RelativeLayout.GONE) {
        fabs.visibility = RelativeLayout.VISIBLE
      } else {
        fabs.visibility = RelativeLayout.GONE
      }
    }
    fab_newClass.setOnClickListener {
      val dialogFragment: New_Class_Dialog_Fragment = New_Class_Dialog_Fragment.newInstance(0)
      // fragmentManager!! throws if the fragment is no longer attached when the button is clicked.
      dialogFragment.show(fragmentManager!!, "dialog")
      fabs.visibility = RelativeLayout.GONE
    }
    return view
  }

  override fun onResume() {
    super.onResume()
    // Rebuilds the adapter from classesList on every resume, so classes added while the fragment
    // was paused appear when it returns.
    ct_recycler.layoutManager = LinearLayoutManager(context)
    ct_recycler.adapter =
      Classes_Adapter(classesList)
  }
}
