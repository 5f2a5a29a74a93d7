/*
 * Shows a media item named by the intent's "filename" extra. A local file under the messaging
 * folder plays in a VideoView with a MediaController, while a remote name loads an image into
 * mp_isSong from the channel picture URL. Playback pauses in onPause and carries on in onResume,
 * and the end of playback closes the activity.
 */
package ir.cyleto.SAMmanager

import android.os.Bundle
import android.view.View
import android.widget.MediaController

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

import ir.cyleto.SAMmanager.models.BASE_CHANNEL_PIC_URL
import ir.cyleto.SAMmanager.models.MESSAGING_FILES_LOCATION

import java.io.File

import kotlinx.android.synthetic.main.media_player_layout.*

import org.jetbrains.anko.longToast

class MediaPlayerActivity : AppCompatActivity() {

    /**
     * Assigned only in the local branch, so reading it after a remote launch throws
     * UninitializedPropertyAccessException.
     */
    lateinit var file:File


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.media_player_layout)

        // The default of true means a launch without this extra is treated as local.
        val isLocal = intent.getBooleanExtra("isLocal", true)
        val filename = intent.getStringExtra("filename")

        if (isLocal){
            file = File(MESSAGING_FILES_LOCATION + "/" + filename)
            if (file.exists()) {
                val ctrlBar = MediaController(this)
                // Only the exact lowercase extension "3gpp" also reveals mp_isSong, so "3GPP" does
                // not.
                when(file.extension){
                    "3gpp" ->  mp_isSong.visibility = View.VISIBLE
                }
                ctrlBar.setAnchorView(mp_videoView)
                mp_videoView.setMediaController(ctrlBar)
                mp_videoView.setVideoPath(file.path)
                mp_videoView.requestFocus()
                mp_videoView.start()
            } else {
                // A missing file shows its full path, then closes.
                longToast(file.path)
                finish()
            }
        }else{
            mp_isSong.visibility = View.VISIBLE
            Glide.with(this)
                    .load(BASE_CHANNEL_PIC_URL + filename)
                    .fitCenter()
                    .placeholder(R.drawable.image_gray)
                    .into(mp_isSong)

            mp_isSong.setOnClickListener { finish() }
        }

        // Set in both branches, but it fires only when the VideoView finishes playing.
        mp_videoView.setOnCompletionListener { finish() }
    }

    override fun onPause() {
        super.onPause()
        mp_videoView.pause()
    }

    override fun onResume() {
        super.onResume()
        // start() goes on from where onPause stopped; resume() would reopen the file from its start.
        mp_videoView.start()
    }
}
