/*
 * Uploads files to the app's API as multipart form parts and downloads a URL to a local file,
 * returning each result as a promise. uploadFile builds the form with the current user's token and
 * passes the API call to DeferredCallback. uploadFileList starts one uploadFile per file and
 * settles one shared deferred from their callbacks. download enqueues an OkHttp call and streams
 * the response body into destFile, resolving with that file or rejecting with the error text.
 * UserLiveData must hold a user before any upload, since its token is read with !!, which throws
 * otherwise.
 */
package com.valmetia.gaochi.model.manager

import com.calvoto.kromise.Kromise
import com.calvoto.kromise.impl.DeferredObject
import com.valmetia.gaochi.model.FileUpload
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object FileManager {

    /**
     * The form sends three fields: do=file, token and the file part. parts() hands the API method
     * the list of parts rather than a built body.
     */
    fun uploadFile(file: File): Kromise<FileUpload, Pair<String, String>> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("do", "file")
                .addFormDataPart("token", UserLiveData.get().value!!.token)
                .addFormDataPart(
                        "file", file.name,
                        RequestBody.create(MediaType.parse("multipart/form-data"), file)
                )
                .build().parts()

        return DeferredCallback(ApiManager.api.uploadFile(body)).kromise()
    }

    /**
     * Uploads start in parallel, so resultList order follows completion order, not fileList order.
     * An empty fileList resolves at once with an empty list.
     */
    fun uploadFileList(fileList: List<File>): DeferredObject<List<FileUpload>, Pair<String, String>> {
        val deferred = DeferredObject<List<FileUpload>, Pair<String, String>>()
        val resultList = ArrayList<FileUpload>()
        // Without this early resolve an empty list would never settle, because the success
        // callback below is the only other place resolve is called.
        if (fileList.isEmpty()) deferred.resolve(resultList)
        for (file in fileList) {
            uploadFile(file)
                    .then { fileUpload ->
                        resultList.add(fileUpload)

                        // Completion is judged by count. With 3 files, the third success resolves
                        // the deferred, while any single failure rejects the whole list even if
                        // the others succeed.
                        if (resultList.size == fileList.size) {
                            deferred.resolve(resultList)
                        }
                    }
                    .fail { tr ->
                        deferred.reject(tr)
                    }
        }
        return deferred
    }

    fun download(url: String, destFile: File): DeferredObject<File, String> {
        val deferred = DeferredObject<File, String>()
        val request = Request.Builder().url(url).build()

        // A new client is built for each download. The enqueued call runs on OkHttp's own threads,
        // so both callbacks fire off the caller's thread.
        val client = OkHttpClient()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connection-level failures reject with the exception's text.
                deferred.reject(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                var inputStream: InputStream? = null
                val tmp = ByteArray(1024)
                var len = 0
                var fos: FileOutputStream? = null

                try {
                    // A null body throws here, and the catch below turns that into a rejection.
                    inputStream = response.body()!!.byteStream()
                    fos = FileOutputStream(destFile)

                    // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                    do {
                        len = inputStream.read(tmp)

                        if (len == -1) {
                            break
                        } else {
                            fos.write(tmp, 0, len)
                        }

                    } while (true)

                    fos.flush()

                    deferred.resolve(destFile)
                } catch (e: Exception) {
                    deferred.reject(e.toString())
                } finally {
                    // Each close has its own try, so a failure closing one stream still lets the
                    // other one close.
                    try {
                        inputStream?.close()
                    } catch (e: IOException) {
                        // ignored
                    }
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                        // ignored
                    }
                }

            }
        })

        return deferred
    }
}
