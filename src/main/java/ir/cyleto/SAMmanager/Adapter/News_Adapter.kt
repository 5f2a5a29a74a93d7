/*
 * Shows news items in a RecyclerView, with a remote picture, date, title and summary in each row,
 * and passes the tapped item on through the shared selectedNews. The read-more control opens
 * News_View_Activity, and the edit icon opens Send_News_Activity for a result. Both set
 * selectedNews to the row's item before starting the new activity.
 */
package ir.cyleto.SAMmanager.Adapter

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.cyleto.SAMmanager.News_View_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.Send_News_Activity
import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.models.BASE_NEWS_PIC_URL
import ir.cyleto.SAMmanager.models.News
import ir.cyleto.SAMmanager.models.selectedNews
import ir.cyleto.SAMmanager.models.selectedProfile

class News_Adapter (private val news: ArrayList<News>) :
        RecyclerView.Adapter<News_Adapter.NewsHolder>() {


            override fun onBindViewHolder(holder: NewsHolder, position: Int) {
                holder.bindItems(news[position])
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsHolder {
                val inflatedView = parent.inflate(R.layout.news_items, false)
                return NewsHolder(inflatedView)
            }

            override fun getItemCount(): Int {
                return news.size
            }

            class NewsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
                private var view: View = v
                init {
                    v.setOnClickListener(this)
                }
                override fun onClick(v: View?) {
                    Log.d("RecycleView", "CLICK")
                }

                companion object {
                    private const val News = "News"
                }

                fun bindItems(news: News) {
                    // The URL is BASE_NEWS_PIC_URL, the school ID of selectedProfile, a slash, the
                    // news ID and "(1).jpg". For school 7 and news 42 it ends in "7/42(1).jpg".
                    // Glide loads the image asynchronously into the row's ImageView.
                    Glide.with(view.context).load(BASE_NEWS_PIC_URL + selectedProfile.school.ID + "/${news.ID}" + "(1).jpg")
                            .into(view.findViewById<ImageView>(R.id.ni_Image))

                    // The date reads as day, month name and year, separated by spaces.
                    view.findViewById<TextView>(R.id.ni_Date).text="${news.date.shDay} "+"${news.date.monthName()} ${news.date.shYear}"
                    view.findViewById<TextView>(R.id.ni_Title).text=news.title
                    view.findViewById<TextView>(R.id.ni_Summary).text=news.summary
                    view.findViewById<TextView>(R.id.ni_complete).setOnClickListener {
                        selectedNews=news
                        view.context.startActivity(Intent(view.context, News_View_Activity::class.java))
                    }
                    view.findViewById<ImageView>(R.id.ni_edit).setOnClickListener {
                        // Request code 100 comes back to the hosting activity's onActivityResult.
                        // The cast needs the context to be an Activity.
                        selectedNews=news
                        (view.context as Activity).startActivityForResult(Intent(view.context, Send_News_Activity::class.java),100)
                    }

                }
            }
        }
