/*
 * Lets any ViewGroup inflate a layout with itself as parent, detached unless attachToRoot is true.
 */
package ir.cyleto.SAMmanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
