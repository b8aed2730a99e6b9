/*
 * Downloads the image whose URL arrives in the "linker" intent extra and shows it in a zoomable
 * PhotoView. onInitView shows a loading indicator, builds a local path from the URL's md5 and its
 * extension, and calls download. download fetches the URL asynchronously with OkHttp, writes the
 * body to that path and settles a DeferredObject on the main thread. On resolve, Glide loads the
 * saved file; on reject, a toast shows the error text.
 */
package com.valmetia.gaochi.ui.web

import android.text.TextUtils
import android.widget.ImageView
import com.calvoto.kromise.impl.DeferredObject
import com.bumptech.glide.request.target.Target
import com.common.ktx.md5
import com.common.widget.components.inject
import com.common.widget.loader.GlideApp
import com.lxj.xpopup.photoview.PhotoView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.GaoChiApplication
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.xtoast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ProcessImageActivity : BaseActivity() {
    private val pvImage by inject<PhotoView>(R.id.pv_image)

    override fun onInitView() {
        super.onInitView()

        backTitle("流程图")

        // The !! throws if the extra is absent, so the caller must always supply it.
        val linker = intent.getStringExtra("linker")!!

        loading.show("图片加载中...")

        pvImage.setMaximumScale(6f)
        pvImage.setScaleType(ImageView.ScaleType.CENTER_CROP)

        val fileType = getFileType(linker)

        // Naming the file by the URL's md5 maps the same URL to the same file, which
        // FileOutputStream overwrites on each download.
        download(linker, "${DirContext.getDownloadDir()}/${linker.md5()}.${fileType}").then { path ->
            loading.dismiss()

            // SIZE_ORIGINAL keeps full resolution, so zooming up to the 6x maximum scale keeps
            // detail.
            GlideApp.with(this).load(path).encodeQuality(100).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(pvImage)

        }.fail {
            loading.dismiss()

            xtoast(it)
        }
    }

    private fun download(url: String, savePath: String): DeferredObject<String, String> {
        val promise = DeferredObject<String, String>()
        // A new client is built per call, with 80-second limits on the whole call, on reads and on
        // connecting.
        val client = OkHttpClient.Builder()
            .callTimeout(80, TimeUnit.SECONDS)
            .readTimeout(80, TimeUnit.SECONDS)
            .connectTimeout(80, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder().get().url(url).build()
        val call = client.newCall(request)
        // Results are delivered on the main thread through the application handler
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                GaoChiApplication.handle.postDelayed({
                    promise.reject("文件下载失败")
                },0)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        // The value is discarded, but a missing or non-numeric header throws here
                        // and ends in the catch, which rejects the promise.
                        response.header("Content-Length")!!.toInt()
                        // The whole body is held in memory before it is written.
                        val bytes = response.body()!!.bytes()
                        val file = File(savePath)
                        val fos = FileOutputStream(file)
                        fos.write(bytes)
                        fos.flush()
                        fos.close()
                        GaoChiApplication.handle.postDelayed({
                            promise.resolve(file.absolutePath)
                        },0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        GaoChiApplication.handle.postDelayed({
                            promise.reject("文件下载失败")
                        },0)
                    }
                } else {
                    GaoChiApplication.handle.postDelayed({
                        promise.reject("文件下载失败")
                    },0)
                }
            }
        })
        return promise
    }

    private fun getFileType(path: String): String {
        if (TextUtils.isEmpty(path)) {
            return ""
        }
        val pos = path.lastIndexOf('.')
        if (pos <= -1) {
            return ""
        }
        // For "a.b.jpg" the last dot is at index 3, so this returns "jpg".
        return path.substring(pos + 1)
    }

    override fun getLayoutId(): Int = R.layout.activity_process_image
}
