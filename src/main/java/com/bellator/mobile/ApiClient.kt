package com.bellator.mobile

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** An answer outside 2xx from the backend. */
class ApiFailure(val status: Int) : IOException("HTTP $status")

/** JSON over HTTPS to the BELLATOR backend, with the stored access token. */
class ApiClient(private val secure: SecureStore) {
    // The system property points the client at another backend, such as a local stand-in.
    private val base = System.getProperty("bellator.base_url") ?: BuildConfig.BELLATOR_BASE_URL
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** GETs [path], or POSTs [body] as JSON when one is given. */
    fun request(path: String, body: JSONObject? = null): JSONObject {
        val builder = Request.Builder().url(base + path)
        secure.get("access")?.let { builder.header("Authorization", "Bearer $it") }
        if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code)
            return JSONObject(response.body!!.string())
        }
    }

    fun nodes(): JSONArray = request("/nodes").getJSONArray("nodes")

    /** Trades the sign-in portal's assertion for the account's tokens. */
    fun exchange(assertion: String): JSONObject =
        request("/auth/exchange", JSONObject().put("assertion", assertion))

    fun save(tokens: JSONObject) {
        secure.put("access", tokens.getString("access_token"))
        secure.put("refresh", tokens.getString("refresh_token"))
    }
}
