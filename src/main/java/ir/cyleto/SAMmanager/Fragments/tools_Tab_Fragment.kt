/*
 * Builds a tools menu of six tappable rows. Five rows each open a separate activity through an
 * explicit Intent, using the fragment's context. The logout row asks for confirmation in an
 * AlertDialog with Persian yes and no buttons. On yes, it deletes the saved "muser" and "mpass"
 * entries from the default shared preferences, closes every activity in the host's task, and opens
 * LoginActivity. The host must be Home, because the logout handler casts the context to Home.
 */
package ir.cyleto.SAMmanager.Fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import ir.cyleto.SAMmanager.Create_Workbook_Activity
import ir.cyleto.SAMmanager.Disciplines_Activity
import ir.cyleto.SAMmanager.Exams_Activity
import ir.cyleto.SAMmanager.Home
import ir.cyleto.SAMmanager.Invoices_Activity
import ir.cyleto.SAMmanager.LoginActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.TeachersListActivity

import org.jetbrains.anko.defaultSharedPreferences

class tools_Tab_Fragment : Fragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.tools_tab_layout,container,false)

		val Invoices = view.findViewById<LinearLayout>(R.id.tt_finance)
		val Scorelist = view.findViewById<LinearLayout>(R.id.tt_scorelist)
		val logout = view.findViewById<LinearLayout>(R.id.tt_logout)
		val disciplines = view.findViewById<LinearLayout>(R.id.tt_disciplins)
		val workbook = view.findViewById<LinearLayout>(R.id.tt_Workbook)
		val teachers = view.findViewById<LinearLayout>(R.id.tt_teachers)




		// Each navigation handler uses context!!, so a tap while the fragment is detached throws
		// instead of being ignored.
		Invoices.setOnClickListener {
			this.context!!.startActivity(Intent(this.context, Invoices_Activity::class.java ))
		}
		Scorelist.setOnClickListener {
			this.context!!.startActivity(Intent(this.context, Exams_Activity::class.java ))
		}
		disciplines.setOnClickListener {
			this.context!!.startActivity(Intent(this.context, Disciplines_Activity::class.java ))
		}
		workbook.setOnClickListener {
			this.context!!.startActivity(Intent(this.context, Create_Workbook_Activity::class.java ))
		}
		teachers.setOnClickListener {
			this.context!!.startActivity(Intent(this.context, TeachersListActivity::class.java ))
		}
		logout.setOnClickListener {

			val dialog = AlertDialog.Builder(this.context)
			dialog.setTitle(getString(R.string.logout))
			dialog.setMessage(getString(R.string.logoutConfirm))
			// The yes button runs the logout; apply() writes the preference removal in the
			// background, so the two credential keys are gone before the activity stack is closed.
			dialog.setPositiveButton("بله") { _: DialogInterface, _: Int ->

				this.context!!.defaultSharedPreferences.edit().remove("muser").remove("mpass").apply()
				(this.context as Home).finishAffinity()
				startActivity(Intent(this.context , LoginActivity::class.java))
			}
			// The no button only closes the dialog and keeps the stored credentials.
			dialog.setNegativeButton("خیر") { dialogInterface: DialogInterface, _: Int ->
				dialogInterface.dismiss()
			}
			val ourDialog = dialog.create()
			ourDialog.show()
		}

		return view
	}
}
