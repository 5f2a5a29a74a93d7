@file:JvmName("ExamResults_Dialoge_FragmentKt")

package ir.cyleto.SAMmanager.Dialogs

import ir.cyleto.SAMmanager.models.exResults

/**
 * Shared by every instance of the dialog; each exam view clears and refills it.
 */
var exResultList = ArrayList<exResults>()
