/*
 * Keeps one shared OkHttp client and Retrofit Api for the server currently set in ServerConfig,
 * and rebuilds both when that setting changes. Each request passes a full-body logger first. It
 * then passes an interceptor that adds the logged-in user's token as a GET query parameter or as
 * the first field of a form-encoded POST. Answers arrive on the main thread, with six-second
 * timeouts.
 */
package com.valmetia.gaochi.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valmetia.gaochi.app.core.ServerConfig
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import com.valmetia.gaochi.model.live.UserLiveData
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient {

    companion object {
        /**
         * Last built client, compared with ServerConfig.baseUrl on every read of instance.
         */
        private var current: RetrofitClient? = null

        /**
         * Built again whenever the server setting has changed since the last build.
         */
        val instance: RetrofitClient
            @Synchronized get() = current?.takeIf { it.baseUrl == ServerConfig.baseUrl } ?: RetrofitClient().also { current = it }
    }

    /**
     * Read once at construction, so a changed server setting only takes effect through a new
     * instance.
     */
    val baseUrl = ServerConfig.baseUrl

    val client = run {

        val interceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
            Log.i("RetrofitLog", "retrofitBack = $message")
        })
        interceptor.level = HttpLoggingInterceptor.Level.BODY

        OkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                // logging runs before the token is attached, so the token stays out of the log
                .addInterceptor(interceptor)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                        val request = chain.request()
                        // The host test uses contains, so any host whose name includes the
                        // configured host also gets the token, while other hosts pass unchanged.
                        if (UserLiveData.isLogin() && request.url().host().contains(HttpUrl.get(baseUrl).host())) {
                            val token = UserLiveData.get().value!!.token
                            if (request.method() == "GET") {
                                return chain.proceed(request.newBuilder().url(request.url().newBuilder().addQueryParameter("token", token).build()).build())
                            } else if (request.method() == "POST" && request.body() is FormBody) {
                                val requestBody = request.body() as FormBody
                                // FormBody cannot be edited, so a new form is built with the token
                                // first and the original fields after it in their order.
                                val formBody = FormBody.Builder().add("token", token)
                                if (requestBody.size() > 0) {
                                    for (index in 0 until requestBody.size()) {
                                        formBody.add(requestBody.name(index), requestBody.value(index))
                                    }
                                }
                                return chain.proceed(request.newBuilder().method(request.method(), formBody.build()).build())
                            } else {
                                // Other methods, and POST bodies that are not form-encoded, go out
                                // without a token.
                                return chain.proceed(request)
                            }
                        } else {
                            return chain.proceed(request)
                        }
                    }
                })
                .callTimeout(6, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .connectTimeout(6, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Builds the Api proxy on the same baseUrl and client, with Gson converting bodies.
     */
    val api = run {
        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // answers on the main thread, as Retrofit does by itself only where it detects Android
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
        retrofit.create(Api::class.java)
    }

}
