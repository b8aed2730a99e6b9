/*
 * A PagerAdapter that inflates one zoomable ImageViewTouch per page and hands each path to the
 * ImageLoader callback to load. ViewHolder objects act as page keys: instantiateItem adds the view
 * and returns its holder, isViewFromObject matches by identity, and destroyItem removes the
 * holder's view. setData replaces the list. Because getItemPosition returns POSITION_NONE, every
 * notifyDataSetChanged makes the pager drop and rebuild all of its pages.
 */
package com.common.widget.preview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter

import com.common.widget.R

import it.sephiroth.android.library.imagezoom.ImageViewTouch
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase

internal class PreviewAdapter(
    private val activity: FragmentActivity,
    private val loader: ImageLoader
) : PagerAdapter() {

    interface ImageLoader {
        fun onLoadImage(imageView: ImageView, url: String)
    }

    private val mInflater = LayoutInflater.from(activity)

    private val mData by lazy { arrayListOf<String>() }
    /**
     * Starts at -1 and is written only when the pager reports a primary item.
     */
    private var mCurrentPosition = -1


    /**
     * This records the page the pager currently treats as primary.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (obj is ViewHolder) {
            mCurrentPosition = position
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj is ViewHolder && view === obj.itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView((obj as ViewHolder).itemView)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The layout root must be an ImageViewTouch or the cast throws. ViewHolder then finds
        // R.id.image starting from that root, and findViewById also matches the root itself.
        val imageLayout = mInflater.inflate(
            R.layout.page_item_preview,
            container, false
        ) as ImageViewTouch
        // FIT_TO_SCREEN scales the image to fit the page at its base zoom.
        imageLayout.displayType = ImageViewTouchBase.DisplayType.FIT_TO_SCREEN
        val vh = ViewHolder(
            imageLayout
        )

        loader.onLoadImage(vh.imageView, mData[position])
        container.addView(vh.itemView)
        return vh
    }

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    fun setData(data: List<String>) {
        mData.clear()
        mData.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(val itemView: View) {
        val imageView: ImageView = itemView.findViewById(R.id.image)
    }

}
