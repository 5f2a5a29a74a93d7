/*
 * Shows one news picture, loaded by Glide into the layout's image view. The picture index comes
 * from the arguments set in newInstance. The school and news come from the shared selectedProfile
 * and selectedNews, and selectedNews must be non-null when the view is built.
 */
package ir.cyleto.SAMmanager.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.BASE_NEWS_PIC_URL
import ir.cyleto.SAMmanager.models.selectedNews
import ir.cyleto.SAMmanager.models.selectedProfile

class Image_Fragment : Fragment() {
    private lateinit var linearLayoutManager: LinearLayoutManager
    companion object{
        fun newInstance(position:Int):Image_Fragment{
            val frag = Image_Fragment()
            val args=Bundle()
            args.putInt("pos",position)
            frag.arguments = args
            return frag
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.images_item_layout,container,false)

        val imageView = view.findViewById<ImageView>(R.id.ii_image)
        val pos = arguments!!.getInt("pos")

        // The URL is the base, the school ID, a slash, the news ID, then the position in
        // parentheses and .jpg, so position 2 ends in "(2).jpg".
        Glide.with(view).load(BASE_NEWS_PIC_URL+selectedProfile.school.ID+"/"+selectedNews!!.ID+"($pos).jpg").into(imageView)

        return view
    }
}
