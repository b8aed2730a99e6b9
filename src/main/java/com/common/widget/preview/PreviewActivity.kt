/*
 * Shows a full-screen, swipeable preview of image paths or URLs passed in by intent, with a
 * download button for remote images. start packs the list and the first index into extras.
 * onCreate reads them, gives the list to the adapter, positions the pager and tracks the visible
 * page in a local variable that the page listener updates. The download click saves the current
 * image into the public Pictures directory from a main-thread coroutine and registers it with the
 * gallery. downloadedImages rejects repeat taps for a URL that is already saved or still being
 * saved.
 */
package com.common.widget.preview

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.common.widget.R
import com.common.widget.add2Gallery
import com.common.widget.hide
import com.common.widget.loader.GlideApp
import com.common.widget.saveImage
import com.common.widget.show

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PreviewActivity : AppCompatActivity() {

    companion object {
        /**
         * The keys are private, so callers go through start to supply the list and the index.
         */
        private const val EXTRA_IMAGES = "EXTRA_IMAGES"
        private const val EXTRA_CURRENT = "EXTRA_CURRENT"

        /**
         * 启动预览
         *
         * @param context
         * @param images  图片地址列表，若为http/https地址，需要保存到相册，则需要授予读写sdcard权限
         */
        fun start(context: Context, images: ArrayList<String>, current: Int = 0) {
            // current is not checked here. The pager clamps it later, so an out-of-range value
            // lands on the nearest valid page.
            val starter = Intent(context, PreviewActivity::class.java)
            starter.putStringArrayListExtra(EXTRA_IMAGES, images)
            starter.putExtra(EXTRA_CURRENT, current)
            context.startActivity(starter)
        }
    }

    /**
     * Created on first access. Each page's image is loaded through Glide tied to this activity, so
     * requests follow its lifecycle.
     */
    private val mAdapter: PreviewAdapter by lazy {
        PreviewAdapter(this, object : PreviewAdapter.ImageLoader {
            override fun onLoadImage(imageView: ImageView, url: String) {
                GlideApp.with(this@PreviewActivity)
                    .load(url)
                    .into(imageView)
            }
        })
    }
    /**
     * The lazy lookups resolve on first use, which must come after setContentView or findViewById
     * returns null.
     */
    private val mViewPager: ViewPager by lazy {
        findViewById<ViewPager>(R.id.view_pager)
    }
    private val btnDownload: TextView by lazy {
        findViewById<TextView>(R.id.btn_download)
    }
    private val btnBack: TextView by lazy {
        findViewById<TextView>(R.id.btn_back)
    }

    /**
     * Holds URLs saved, or being saved, by this activity instance. It is a plain field, so it is
     * empty again after the activity is recreated.
     */
    private val downloadedImages = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the window and views are
        // created.
        setTheme(R.style.Matisse_Dracula)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setContentView(R.layout.activity_preview)

        // The adapter is attached first, so setData's notifyDataSetChanged updates the pager's
        // page count.
        mViewPager.adapter = mAdapter

        // This is null when the extra is missing, and then the adapter stays empty.
        val images = intent.getStringArrayListExtra(EXTRA_IMAGES)
        if (images != null) {
            mAdapter.setData(images)
        }

        val currentPos = intent.getIntExtra(EXTRA_CURRENT, 0)
        mViewPager.setCurrentItem(currentPos, false)
        // The index is read back from the pager rather than taken from currentPos, so it reflects
        // clamping. For example, an extra of 5 with 3 images gives 2.
        var current = mViewPager.currentItem
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // This keeps current in step with the visible page and shows or hides the download
            // button for it.
            override fun onPageSelected(position: Int) {
                current = position
                setDownloadBtnState(images!![position])
            }
        })

        btnDownload.setOnClickListener {
            val image = images!![current].also {
                if (downloadedImages.contains(it)) {
                    Toast.makeText(this, "图片已下载", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            // Main.immediate starts the body without re-posting when already on the main thread,
            // so downloadedImages is only touched on the main thread.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                // The image is recorded before the save is awaited, so a second tap during the
                // save is already rejected. It is removed again if the save fails.
                downloadedImages.add(image)

                val pictures =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
                // The file is named by the current time in milliseconds and always gets a .jpg
                // extension.
                val imageFile = File(
                    pictures,
                    "${System.currentTimeMillis()}.jpg"
                )

                // On a true result the file is registered with the gallery and its path is shown.
                // Otherwise the URL is released so a later tap can retry.
                if (saveImage(
                        this@PreviewActivity,
                        image,
                        imageFile
                    ).await()
                ) {
                    add2Gallery(this@PreviewActivity, imageFile)
                    Toast.makeText(
                        this@PreviewActivity,
                        "图片保存至：${imageFile.absolutePath}",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    downloadedImages.remove(image)
                    Toast.makeText(this@PreviewActivity, "图片下载失败, 请重试!", Toast.LENGTH_SHORT).show()
                }
            }
        }
        btnBack.setOnClickListener {
            finish()
        }

        setDownloadBtnState(images!![current])
    }

    /**
     * The "http" prefix matches both http and https addresses. A local path such as /sdcard/a.jpg
     * hides the button.
     */
    private fun setDownloadBtnState(image: String) {
        if (image.startsWith("http")) {
            btnDownload.show()
        } else {
            btnDownload.hide()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
