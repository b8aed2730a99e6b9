/*
 * Keeps the current advert, loaded at construction from the model cached under "ad". requestAd
 * fetches a new advert, caches it, and downloads its advert_source file into the download
 * directory, named by the MD5 of the source string. The download goes first to a temp file of the
 * same name and is renamed into place only on success, so a partly written file never sits at
 * destFile. The LiveData is set only from the cache: requestAd updates the cache and the disk but
 * never posts the new advert.
 */
package com.valmetia.gaochi.model.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.common.ktx.md5
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.app.core.ServerConfig
import com.valmetia.gaochi.model.Ad
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.manager.FileManager
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import java.io.File

class AdvertViewModel : ViewModel() {
    private val advert = MutableLiveData<Ad>()

    val data: MutableLiveData<Ad>
        get() = advert

    fun requestAd() {
        DeferredCallback(ApiManager.api.advert())
            .kromise()
            .then { ad ->
                DataProvider.putModel("ad", ad)

                if (ad?.advert_source != null) {
                    Log.i(TAG, "广告信息对比: $ad   ${advert.value}")
                    // Naming files by the MD5 of advert_source maps the same source to the same
                    // file.
                    val destFile = File(DirContext.getDownloadDir(), ad.advert_source.md5())

                    // skip the download when the same source is already stored on disk
                    if (advert.value == null || advert.value!!.advert_source != ad.advert_source || !destFile.exists()) {
                        // A relative source is prefixed with the server's address.
                        val path: String = if (ad.advert_source.startsWith("http")) {
                            ad.advert_source
                        } else {
                            // For example, "img/a.png" becomes baseUrl followed by "/img/a.png".
                            ServerConfig.baseUrl + "/" + ad.advert_source
                        }
                        Log.i(TAG, "广告开始下载: $path")
                        val tmpFile = File(DirContext.getTmpDir(), ad.advert_source.md5())
                        // Clears any temp file left by an earlier attempt before writing a new
                        // one.
                        if (tmpFile.exists()) tmpFile.delete()
                        FileManager.download(path, tmpFile)
                            .then {
                                Log.i(TAG, "广告下载成功: $it")
                                tmpFile.renameTo(destFile)
                            }
                            .fail {
                                Log.i(TAG, "广告下载失败: $it")
                            }
                    }
                }
            }
            .fail {
            }
    }

    init {
        val cachedAd = DataProvider.getModel("ad", Ad::class.java)

        Log.i(TAG, "当前广告信息： $cachedAd")

        // This is the only place advert is set, so data reflects the cache as it stood at
        // construction.
        advert.postValue(cachedAd)
    }

    companion object {
        private const val TAG = "AdvertViewModel"
    }
}
