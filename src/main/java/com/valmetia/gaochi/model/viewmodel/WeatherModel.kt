/*
 * Fetches a city's weather forecast over HTTP and publishes a one-line summary to weatherData. The
 * request is built on a background thread and enqueued on the OkHttp client from RetrofitClient.
 * The response body is read inside the callback, and the JSON parsing is then posted to the
 * application handler. Only the first forecast entry is used. A non-JSON body or any missing data,
 * forecast or entry means nothing is posted.
 */
package com.valmetia.gaochi.model.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.app.GaoChiApplication
import com.valmetia.gaochi.app.base.BackThread
import com.valmetia.gaochi.app.core.ServerConfig
import com.valmetia.gaochi.network.RetrofitClient
import com.valmetia.gaochi.utils.TextUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class WeatherModel : ViewModel() {
    val weatherData: MutableLiveData<String> = MutableLiveData()
    fun requestWeatherData(city: String) {
        BackThread.run {
            RetrofitClient
                .instance
                .client
                .newCall(
                    Request.Builder()
                        .url("${ServerConfig.weatherUrl}?city=$city")
                        .addHeader("Connection", "keep-alive")
                        .get()
                        .build()
                )
                .enqueue(object : Callback {
                    // Network failures are ignored, so weatherData keeps its last value.
                    override fun onFailure(call: Call, e: IOException) {}
                    override fun onResponse(call: Call, response: Response) {
                        val body = response.body()
                        // The body is read into a string here, inside the callback, so the posted
                        // block only works on plain text.
                        val resStr = body?.string()
                        Log.i("", resStr)
                        // A delay of 0 runs the parsing on the handler's thread as soon as that
                        // thread is free.
                        GaoChiApplication.handle.postDelayed({
                            if (TextUtils.isJSON(resStr)) {
                                val jsonObject = JSONObject(resStr)
                                if (jsonObject.has("data")) {
                                    val data = jsonObject.getJSONObject("data")
                                    if (data.has("forecast")) {
                                        val forecast = data.getJSONArray("forecast")
                                        if (forecast.length() > 0) {
                                            val item = forecast.getJSONObject(0)
                                            val weatherType = item.optString("type", "晴")
                                            // Every character other than a digit or minus sign is
                                            // stripped, so 高温 30℃ becomes 30 and 低温 -5℃ becomes
                                            // -5. When a key is missing, the defaults are 30 for
                                            // high and 10 for low.
                                            val temperature =
                                                Regex("[^\\d-]").replace(item.optString("high", "30"), "")
                                            val temperature1 =
                                                Regex("[^\\d-]").replace(item.optString("low", "10"), "")
                                            // With type 晴, low 10 and high 30 this posts 晴 10~30℃.
                                            // postValue is used, so the update can be made from
                                            // any thread.
                                            weatherData.postValue("$weatherType $temperature1~$temperature℃")
                                        }
                                    }
                                }
                            }
                        }, 0)
                    }
                })
        }
    }

}
