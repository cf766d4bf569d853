package com.eldatix.app.data

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one HTTP stack of the app: [okHttp] also carries the live socket, [api] is Retrofit with
 * Gson (snake_case property names are the JSON keys) on [EldatixConfig.BASE_HTTP]. Callers pass
 * the Authorization header themselves.
 */
object NetworkModule {
    val okHttp: OkHttpClient = OkHttpClient()

    val api: EldatixApi = Retrofit.Builder()
        .baseUrl(EldatixConfig.BASE_HTTP + "/")
        .client(okHttp)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(EldatixApi::class.java)
}
