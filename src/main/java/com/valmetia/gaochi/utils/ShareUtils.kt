/*
 * Starts Android share intents for images and files, and prepares a file message object for the
 * chat SDK. Image shares go through shareImage, which can target a given package and activity,
 * turn paths into URIs with the getUri extension and wrap the intent in a chooser. The share
 * intents carry FLAG_ACTIVITY_NEW_TASK, so callers may pass a non-activity Context.
 * shareFileToWeChat reads the whole file into memory through inputStreamToByte.
 */
package com.valmetia.gaochi.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StrictMode

import com.common.ktx.getUri
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

object ShareUtils {

    /**
     * 分享图片到微信好友
     */
    fun shareImageToWeChat(context: Context?, path: String?) {
        // The !! operators throw NullPointerException if either argument is null. The intent
        // targets one named activity of that package.
        shareImage(context!!, path!!, null, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
    }

    /**
     * 关闭StrictMode中的FileUriExposedException
     */
    private fun checkFileUriExposure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder().apply {
                StrictMode.setVmPolicy(build())
                detectFileUriExposure()
            }
        }
    }

    /**
     * 分享图片
     */
    private fun shareImage(context: Context, filePath: String?, pathList: List<String?>?, pkg: String?, cls: String?) {
        checkFileUriExposure()
        try {
            val share = Intent()
            // A non-null filePath takes priority, and pathList is used only when filePath is null.
            // If both are null, nothing is started.
            if (filePath != null) {
                if (pkg != null && cls != null) {
                    // For "com.sina.weibo" only the package is set, so the system picks the
                    // receiving activity. Any other package gets an explicit component.
                    if ("com.sina.weibo" == pkg) {
                        share.setPackage(pkg)
                    } else {
                        share.setComponent(ComponentName(pkg, cls))
                    }
                }
                share.action = Intent.ACTION_SEND
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val uri = File(filePath).getUri(context)
                share.putExtra(Intent.EXTRA_STREAM, uri) // 添加图片
                share.type = "image/*"
                context.startActivity(Intent.createChooser(share, "分享"))
            } else if (pathList != null) {
                val imageUris = arrayListOf<Uri?>()
                // Every entry must be non-null. A null path throws at !!, the catch below absorbs
                // it, and no intent is started.
                for (file in pathList) { // 多张图片
                    val uri = File(file!!).getUri(context)
                    imageUris.add(uri)
                }
                if (pkg != null && cls != null) {
                    if ("com.sina.weibo" == pkg) {
                        share.setPackage(pkg)
                    } else {
                        share.setComponent(ComponentName(pkg, cls))
                    }
                }
                share.action = Intent.ACTION_SEND_MULTIPLE
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                share.type = "image/*"
                context.startActivity(Intent.createChooser(share, "分享"))
            }
        } catch (exception: Exception) {

        }
    }

    /**
     * 分享文件
     */
    fun shareFile(context: Context, path: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_STREAM, File(path).getUri(context))
            type = "*/*"
        }
        context.startActivity(Intent.createChooser(shareIntent, "分享"))
    }

    fun shareFileToWeChat(path: String) {
        //初始化一个WXFileObject对象
        val fileObj = WXFileObject()
        fileObj.fileData = inputStreamToByte(path)
        fileObj.filePath = path
        val msg = WXMediaMessage(fileObj)
        msg.title = "分享"
        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as the transaction id that tells requests apart.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        //选择分享对象
        req.scene = SendMessageToWX.Req.WXSceneSession
    }

    /**
     * Input转换成byte[]
     */
    fun inputStreamToByte(path: String): ByteArray? {
        try {
            val input = FileInputStream(path)
            val outputstream = ByteArrayOutputStream()
            var temp: Int
            // Each read() call returns one byte until it returns -1 at end of stream, and the
            // buffer grows to hold the whole file. Any exception prints its stack trace and the
            // method returns null.
            while (input.read().also { temp = it } != -1) {
                outputstream.write(temp)
            }
            val `in`: ByteArray = outputstream.toByteArray()
            outputstream.close()
            return `in`
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return null
    }

}
