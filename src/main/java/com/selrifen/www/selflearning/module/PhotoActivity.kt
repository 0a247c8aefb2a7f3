/*
 * Reads the image URL list and starting index from the Intent, then feeds a ViewPager through an
 * inline PagerAdapter that builds one black-backed ImageView per page on demand and removes it
 * when the pager drops that page. A page-change listener keeps the "n/total" counter in step with
 * swipes. The counter is also set once by hand for the first page, because moving to page 0, where
 * the pager already starts, reports no page change.
 */
package com.selrifen.www.selflearning.module

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import kotlinx.android.synthetic.main.activity_photo.*

/**
 * Full-screen viewer for the images of a web page (openImg): extra "photoList" holds the image
 * URLs, "current" the index shown first. Swipe to page, tap to close.
 */
class PhotoActivity : TransparentStatusBarActivity() {

    override fun setContentResId() = R.layout.activity_photo

    override fun init() {
        hideTitleBar()
        hideStatusBar()
        // A missing extra becomes an empty list, so the pager has no pages and the counter is
        // blank.
        val photoList = intent.getStringArrayListExtra("photoList") ?: arrayListOf<String>()
        val current = intent.getIntExtra("current", 0)
        vp_photo.adapter = object : PagerAdapter() {
            override fun getCount(): Int = photoList.size

            // instantiateItem returns the ImageView itself, so an identity check is enough to
            // match a page to its view.
            override fun isViewFromObject(view: View, any: Any): Boolean = view == any

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(container.context)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.setBackgroundColor(Color.BLACK)
                imageView.setOnClickListener { finish() }
                // Each entry goes through DensityUtils.getImageUrl before it is loaded into the
                // page.
                ImageLoader.load(this@PhotoActivity, DensityUtils.getImageUrl(photoList[position]), imageView, 0)
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
                // Removes the same view instantiateItem added, so pages left behind do not pile up
                // in the container.
                container.removeView(any as View)
            }
        }
        vp_photo.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Positions are 0-based, so page 2 of 5 shows "3/5".
                tv_photo_index.text = "${position + 1}/${photoList.size}"
            }
        })
        // An empty list shows nothing rather than "1/0".
        tv_photo_index.text = if (photoList.isEmpty()) "" else "${current + 1}/${photoList.size}"
        // Set after the adapter is attached, so the pager has pages to move to.
        vp_photo.currentItem = current
    }
}
