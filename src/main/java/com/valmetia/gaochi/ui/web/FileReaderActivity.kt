/*
 * Shows a remote file named by the launching intent's preview_url and h5_title extras: archives
 * are refused with a toast, images are downloaded and shown in ivImage, and other files are
 * downloaded and rendered in a TbsReaderView placed in flReaderContainer. download fetches the URL
 * with OkHttp off the main call path, writes the bytes under DirContext.getDownloadDir() and
 * settles a DeferredObject by posting to GaoChiApplication.handle, so the then and fail blocks in
 * onInitView run on that handler's thread. After a successful download, the title bar's right menu
 * shares the saved local path.
 */
package com.valmetia.gaochi.ui.web

import android.net.Uri
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.os.bundleOf
import com.calvoto.kromise.impl.DeferredObject
import com.common.ktx.md5
import com.common.widget.components.inject
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsReaderView
import com.tencent.smtt.sdk.ValueCallback
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.GaoChiApplication
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.load
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.utils.ShareUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit

class FileReaderActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_file_reader
    val ivImage: ImageView by inject(R.id.iv_image)

    private val flReaderContainer: FrameLayout by inject(R.id.fl_reader_container)

    /**
     * X5内核 WebView 文件预览
     */
    private val tbsReaderView: TbsReaderView by lazy {
        // The reader callback ignores every action the view reports.
        TbsReaderView(this,  object : TbsReaderView.ReaderCallback {
            override fun onCallBackAction(integer: Int?, o: Any?, o1: Any?) {
            }
        })
    }

    override fun onInitView() {
        super.onInitView()
        flReaderContainer.addView(tbsReaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Both extras are required; if either is absent, the !! throws and the activity fails
        // during initialisation.
        val filePath = intent.getStringExtra("preview_url")!!
        val title = intent.getStringExtra("h5_title")!!
        backTitle(title)

        // The type comes from the raw URL, and the match is case-sensitive, so "a.png?x=1" or
        // "a.JPG" matches neither list and takes the generic file branch.
        val type = getFileType(filePath)
        if(type == "rar" || type == "zip" || type == "7z"){
            xtoast("不支持压缩文件,请在电脑中打开")
            return
        }
        if(type == "png" || type == "jpeg" || type == "jpg"){
            loading.show("图片加载中...")
            // Naming the image by the URL's md5 maps one URL to one path, so a repeated preview
            // overwrites the same file.
            download(filePath, "${DirContext.getDownloadDir()}/${filePath.md5()}.${type}").then {
                loading.dismiss()
                ivImage.load(it, 0, 0)
                mTitle?.setRightText("分享")
                mTitle?.setOnMenuClickListener {
                    ShareUtils.shareImageToWeChat(this, it) // 地址
                }
            }.fail {
                loading.dismiss()
                xtoast(it.toString())
            }
        }else{
            loading.show("文件下载中...")
            // Other files are saved under the page title plus the source extension, and download
            // rejects titles that would leave the download directory.
            val ext = getFileType(Uri.parse(filePath).lastPathSegment ?: "")
            // For title "Report" and URL ".../a.pdf?x=1", lastPathSegment drops the query, ext is
            // "pdf" and the name becomes "Report.pdf"; a title "Report.PDF" is kept as is because
            // the suffix check ignores case.
            val saveName = if (ext.isEmpty() || title.endsWith(".$ext", true)) title else "$title.$ext"
            download(filePath, "${DirContext.getDownloadDir()}/${saveName}").then {
                loading.dismiss()
                openFile(it)
                mTitle?.setRightText("分享")
                mTitle?.setOnMenuClickListener {
                    ShareUtils.shareFile(this, it) // 路径
                }
            }.fail {
                loading.dismiss()
                xtoast(it.toString())
            }
        }
    }

    fun openFile(filePath: String) {
        // The temp file keeps the source extension, so "a/b.pdf" gives ".pdf"; a file name with no
        // dot gets ".doc".
        val type = getFileType(filePath)
        val index =  if(type.isNotEmpty()) ".$type" else ".doc"
        val params = bundleOf("filePath" to filePath, "tempPath" to "${DirContext.getCacheDir()}/tmp${index}")
        // preOpen receives the extension before openFile gets the bundle with the source and temp
        // paths.
        tbsReaderView.preOpen(type, false)
        tbsReaderView.openFile(params)
    }

    /**
     * 浏览器预览
     */
    private fun openFileReader(filePath: String) {
        val localParams = HashMap<String, String>()
        localParams.put("local", "false")
        localParams.put("style", "1")
        val obj = JSONObject()
        obj.put("pkgName", applicationContext.getPackageName())
        localParams.put("menuData", obj.toString())
        QbSdk.getMiniQBVersion(this)
        QbSdk.openFileReader(this, filePath, localParams, ValueCallback<String> { })
    }

    private fun getFileType(filePath: String): String {
        if (TextUtils.isEmpty(filePath)) return ""
        val i = filePath.lastIndexOf('.')
        // "report.pdf" gives "pdf", and a path whose last segment has no dot gives an empty type.
        if (i <= -1 || i < filePath.lastIndexOf('/')) return ""
        return filePath.substring(i + 1)
    }


    /**
     * The deferred is returned at once and is resolved or rejected later, once per request, from
     * whichever callback OkHttp invokes.
     */
    private fun download(url: String, savePath: String): DeferredObject<String, String> {
        val deferred = DeferredObject<String, String>()
        val request: Request = Request.Builder().get().url(url).build()
        val client: OkHttpClient = OkHttpClient.Builder()
            .callTimeout(80, TimeUnit.SECONDS)
            .readTimeout(80, TimeUnit.SECONDS)
            .connectTimeout(80, TimeUnit.SECONDS)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        response.header("Content-Length")!!.toInt()
                        val inputStream = response.body()!!
                        // The whole body is read into memory before anything is written to disk.
                        val buffer = inputStream.bytes()
                        // 写入保存路径
                        val file = File(savePath)
                        // The check runs before the FileOutputStream is opened, so a rejected path
                        // is never created.
                        if (!isInsideDir(file, DirContext.getDownloadDir())) {
                            throw IOException("save path outside download dir: $savePath")
                        }
                        val fileStream = FileOutputStream(file)
                        fileStream.write(buffer)
                        fileStream.flush()
                        fileStream.close()
                        // Posting to the handler moves the then and fail blocks off OkHttp's
                        // callback thread.
                        GaoChiApplication.handle.postDelayed({
                            deferred.resolve(file.absolutePath)
                        }, 0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        GaoChiApplication.handle.postDelayed({
                            deferred.reject("文件下载失败")
                        }, 0)
                    }
                } else {
                    // A non-2xx status is rejected without reading the body.
                    GaoChiApplication.handle.postDelayed({
                        deferred.reject("文件下载失败")
                    }, 0)
                }
            }

            // Connection errors and the 80-second call, read or connect timeouts all end here.
            override fun onFailure(call: Call, e: IOException) {
                GaoChiApplication.handle.postDelayed({
                    deferred.reject("文件下载失败")
                }, 0)
            }
        })
        return deferred
    }

    private fun isInsideDir(file: File, dir: File): Boolean {
        val dirPath = dir.canonicalPath
        val filePath = file.canonicalPath
        // Comparing against "/data/dl/" rather than "/data/dl" keeps a sibling such as
        // "/data/dl2/x" from passing; canonicalPath has already resolved "..", so "/data/dl/../x"
        // becomes "/data/x" and fails.
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return filePath.startsWith(prefix)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reader view is stopped after the base class's own teardown.
        tbsReaderView.onStop()
    }
}
