/*
 * Shows a list of already decoded Bitmaps, one per row, in a RecyclerView. Binding only puts the
 * bitmap into the row's ImageView, and taps on a row just log.
 */
package ir.cyleto.SAMmanager.Adapter

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.inflate

/**
 * Rows are read from images at bind time, so changes to the list show up only after the matching
 * notify call.
 */
class News_Images_Adapter (private val images: ArrayList<Bitmap>) :
    RecyclerView.Adapter<News_Images_Adapter.News_ImagesHolder>() {
    class News_ImagesHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener{
        private var view : View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }
        companion object {
            private const val News = "News"

        }

        fun bindItems(bitmap: Bitmap) {

            // The bitmap is set directly, so no decoding or network work happens during binding.
            view.findViewById<ImageView>(R.id.nii_image).setImageBitmap(bitmap)
        }
    }

    override fun onBindViewHolder(holder: News_ImagesHolder, position: Int) {
        holder.bindItems(images[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): News_ImagesHolder {
        val inflatedView = parent.inflate(R.layout.news_image_item_layout, false)
        return News_ImagesHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return images.size
    }
}
