// Stand-in for the Anko library's (anko-commons) Context helpers, written for this project: only the
// members the app calls.
@file:Suppress("DEPRECATION") // android.preference.PreferenceManager is deprecated

package org.jetbrains.anko

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.widget.Toast

val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

fun Context.longToast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }

fun Context.longToast(message: Int): Toast =
    Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
