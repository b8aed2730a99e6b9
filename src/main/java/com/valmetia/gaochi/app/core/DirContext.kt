/*
 * Builds the app's folder layout on external storage, where each getter resolves a fixed name
 * under the gaochi root and creates it when needed. Every subdirectory call goes through getDir,
 * which calls getRootDir first, so the root always exists before the child is made.
 */
package com.valmetia.gaochi.app.core

import android.os.Environment
import androidx.annotation.StringDef
import java.io.File

object DirContext {
    const val ROOT_DIR = "gaochi"

    const val CACHE_DIR = "cache"
    const val DOWNLOAD_DIR = "download"
    const val VOICE_DIR = "voice"
    const val TMP_DIR = "tmp"
    const val IMAGE_DIR = "images"

    /**
     * 获取应用程序目录
     */
    fun getRootDir(): File {
        val file = File(Environment.getExternalStorageDirectory(), ROOT_DIR)
        // The root is created only when nothing exists at the path, and the mkdirs result is not
        // checked.
        if (!file.exists() && !file.isDirectory) file.mkdirs()
        return file
    }

    /**
     * 获取图片目录
     */
    fun getImageDir(): File {
        return getDir(IMAGE_DIR)
    }

    /**
     * 缓存目录
     */
    fun getCacheDir(): File {
        return getDir(CACHE_DIR)
    }

    /**
     * 下载目录
     */
    fun getDownloadDir(): File {
        return getDir(DOWNLOAD_DIR)
    }

    /**
     * 获取存放音频的目录
     */
    fun getVoiceDir(): File {
        return getDir(VOICE_DIR)
    }

    /**
     * 获取临时目录
     */
    fun getTmpDir(): File {
        return getDir(TMP_DIR)
    }

    private fun getDir(@DirEnum dirName: String): File {
        val file = File(getRootDir(), dirName)
        // A child path that is missing, or present but not a directory, triggers mkdirs, including
        // any missing parents.
        if (!file.exists() || !file.isDirectory) file.mkdirs()
        return file
    }

    /**
     * Lint limits getDir's argument to these five name constants; other strings get a warning.
     */
    @StringDef(CACHE_DIR, DOWNLOAD_DIR, VOICE_DIR, TMP_DIR, IMAGE_DIR)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class DirEnum
}
