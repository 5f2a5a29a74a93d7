@file:JvmName("RollCall_Dialoge_FragmentKt")

package ir.cyleto.SAMmanager.Dialogs

import ir.cyleto.SAMmanager.models.Absent

import java.util.ArrayList

/**
 * Top-level state; from Java these appear through RollCall_Dialoge_FragmentKt.
 */
var absentsUN: ArrayList<Absent> = ArrayList()

var rollcallDialogresult: Boolean = false
