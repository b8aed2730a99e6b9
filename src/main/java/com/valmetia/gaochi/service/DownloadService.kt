/*
 * Downloads a file from the URL in an ACTION_UPDATE intent into the directory passed as the name
 * extra, and reports the result as an in-app broadcast. onHandleIntent only enqueues an OkHttp
 * call, so the worker returns at once and the transfer runs on OkHttp's dispatcher thread. On
 * success the file is handed to AppUtils.install when its path contains ".apk", and the broadcast
 * carries EXTRA_PATH; on any failure the broadcast has no path.
 */
package com.valmetia.gaochi.service

import android.app.IntentService
import android.content.Intent
import android.text.TextUtils

import com.common.ktx.isNotNull
import com.common.ktx.md5
import com.valmetia.gaochi.utils.AppUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 软件更新 Apk下载服务
 */
class DownloadService : IntentService("Download") {
    /**
     * Built on the first download and shared by every call made by this service instance.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        when (intent!!.action) {
            ACTION_UPDATE -> {
                val url = intent.getStringExtra(EXTRA_URL)
                val name = intent.getStringExtra(EXTRA_NAME)
                // Both extras are required; if either is missing or empty, nothing is downloaded
                // and no broadcast is sent.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(name)) {
                    download(url, name)
                }
            }
        }
    }

    private fun download(url: String,fileNamepath:String) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                broadcastDownloadState(null)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Declared nullable outside the try so that finally can close whichever stream was
                // actually opened.
                var input: InputStream? = null
                var output: FileOutputStream? = null
                try {
                    input = response.body()!!.byteStream()
                    // The name comes from the URL alone, so downloading the same URL again
                    // overwrites the same file.
                    val file = File(fileNamepath, genFileName(url))
                    output = FileOutputStream(file)
                    val buffer = ByteArray(1024)
                    var pos = 0
                    // read returns -1 at end of stream; pos starts at 0 only so that the loop is
                    // entered.
                    while (pos != -1) {
                        pos = input.read(buffer)
                        if (pos > 0) {
                            output.write(buffer, 0, pos)
                        }
                    }
                    output.flush()
                    // The check looks at the whole absolute path, not only the file's extension.
                    if(file.absolutePath.contains(".apk")) { //如果是apk则安装应用
                        AppUtils.install(this@DownloadService,file, packageName + ".fileprovider")
                    }
                    broadcastDownloadState(file)
                } catch (e: Exception) {
                    broadcastDownloadState(null)
                } finally {
                    input?.close()
                    output?.close()
                }
            }
        })
    }

    private fun broadcastDownloadState(file: File?) {
        val intent = Intent()
        intent.action = ACTION
        // Limits delivery to receivers in this app; if EXTRA_PATH is absent, the download failed.
        intent.setPackage(packageName)
        if (file.isNotNull()) {
            intent.putExtra(EXTRA_PATH, file?.absolutePath)
        }
        sendBroadcast(intent)
    }

    private fun genFileName(url: String): String {
        val index = url.lastIndexOf(".")
        if (index == -1 || index < url.lastIndexOf("/")) {
            return url.md5()
        }
        val mine = url.substring(index)
        return url.md5() + mine
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        const val KEY_DOWNLOAD = "update_url"
        const val KEY_SAVED_PATH = "save_path"

        /**
         * Extra keys: the URL and the target directory come in, and the saved file's absolute path
         * goes out.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_NAME = "name"
        const val EXTRA_PATH = "path"

        /**
         * ACTION labels the result broadcast, while ACTION_UPDATE is the only request action this
         * service handles.
         */
        const val ACTION = "DownloadFile"
        const val ACTION_UPDATE = "update"
    }
}
