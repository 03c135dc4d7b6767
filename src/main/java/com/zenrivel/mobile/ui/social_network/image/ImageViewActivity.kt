/*
 * Displays a swipeable full-screen gallery of the image URLs carried in the launching intent.
 * onCreate builds a ViewPager backed by ImagePagerAdapter, jumps to the requested position and
 * keeps a "current/total" indicator in step with page changes. Each page loads its URL with Glide
 * into a zoomable PhotoView. Tapping a page toggles the toolbar, whose navigation button closes
 * the activity.
 */
package com.zenrivel.mobile.ui.social_network.image

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.util.imageUrls
import com.zenrivel.mobile.util.position

class ImageViewActivity : AppCompatActivity() {
    private val pager by lazy { findViewById<ViewPager>(R.id.images) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val indicator by lazy { findViewById<AppCompatTextView>(R.id.indicator) }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        // The flag lets the window paint the status and navigation bar backgrounds, which the next
        // two lines set to black.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.black)
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.black)

        toolbar?.setNavigationOnClickListener {
            finish()
        }
        // Launching without image URLs ends here with a RuntimeException, since the adapter needs
        // a list.
        pager.adapter = ImagePagerAdapter((intent?.imageUrls ?: throw RuntimeException()))
        pager.currentItem = intent?.position ?: 0

        val count = intent.imageUrls?.size ?: 0
        // The indicator is 1-based, so opening at position 2 of 5 URLs shows 3/5. It is set here
        // once because the listener below is added only after currentItem has been set.
        indicator?.text = "${(intent?.position ?: 0) + 1}/$count"
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                indicator?.text = "${position + 1}/$count"
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    private inner class ImagePagerAdapter(private val images: ArrayList<String>) :
        PagerAdapter() {
        private val inflater = LayoutInflater.from(this@ImageViewActivity)

        /**
         * Each page is its own key object, so destroying one just removes that view from the
         * pager.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return images.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.page_item_image, container, false) as PhotoView
            val url = images[position]
            Glide.with(this@ImageViewActivity).load(url).into(view)
            container.addView(view)
            // Tapping any page switches the toolbar between visible and gone.
            view.setOnClickListener {
                toolbar?.apply {
                    if (visibility == View.VISIBLE) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                    }
                }
            }
            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // This holds because instantiateItem returns the page view itself as the key.
            return view == obj
        }
    }
}
