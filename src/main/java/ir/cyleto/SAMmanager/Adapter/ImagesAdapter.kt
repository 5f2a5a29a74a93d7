/*
 * Shows a grid or list of remote images from a list of file names, one images_item_layout row
 * each. onBindViewHolder passes each name to ImagesHolder.bindImage. That method loads the picture
 * with Glide from the channel picture base URL and sets a tap on the row's ii_lay layout. The tap
 * opens MediaPlayerActivity for that file.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.MediaPlayerActivity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_CHANNEL_PIC_URL

class ImagesAdapter(private val images: List<String>) :RecyclerView.Adapter<ImagesAdapter.ImagesHolder>() {

    override fun onBindViewHolder(holder: ImagesHolder, position: Int) {
        holder.bindImage(images[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImagesHolder {
        val view = parent.inflate(R.layout.images_item_layout,false)
        return ImagesHolder(view)
    }

    override fun getItemCount(): Int=images.size

    class ImagesHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view:View =v
        override fun onClick(v: View?) {
            Log.d("RecycleView","CLICK")
        }

        init {
            // Taps on the root only log. Taps on ii_lay, set in bindImage, open the player.
            v.setOnClickListener(this)
        }

        companion object {

            private val Grad = "GRAD"
        }

        fun bindImage(imageName: String) {
            // The name is added straight onto BASE_CHANNEL_PIC_URL with no separator, so it must
            // already be a path relative to that base. centerCrop fills the ImageView and crops
            // whatever overflows.
            Glide.with(view)
                    .load(BASE_CHANNEL_PIC_URL+imageName)
                    .centerCrop()
                    .into(view.findViewById(R.id.ii_image) as ImageView)

            (view.findViewById(R.id.ii_lay) as RelativeLayout).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // The activity gets the bare file name, not the full URL. isLocal set to false
                    // marks the file as remote.
                    val intent = Intent(view.context,MediaPlayerActivity::class.java)
                    intent.putExtra("isLocal",false)
                    intent.putExtra("filename",imageName)
                    view.context.startActivity(intent)
                }

            })

        }

    }
}
