// Stand-in for the BELLATOR backend (https://backend.example/bellator): a small HTTP server on
// loopback that the start and the tests launch. Accounts and nodes come from backend.json beside it;
// the sign-in portal is not rebuilt, so an assertion is base64url JSON that names the account's email.
package com.bellator.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class BackendStub(dataFile: File = File("stubs/backend/backend.json")) : AutoCloseable {
    private class Failure(val status: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    private val nodes = data.getJSONArray("nodes")
    private val tokens = mutableMapOf<String, String>()
    private val devices = mutableListOf<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL that the app's `bellator.base_url` setting takes. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/bellator"

    init {
        server.createContext("/bellator/") { exchange -> answer(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    private fun route(method: String, path: String, bearer: String?, body: String): JSONObject {
        if (method == "POST" && path == "/auth/exchange") return exchange(body)
        val email = tokens[bearer] ?: throw Failure(401, "Not signed in")
        val account = account(email)
        return when {
            method == "GET" && path == "/me" -> JSONObject().put("email", email)
            method == "GET" && path == "/usage" -> JSONObject().put("month_bytes", account.optLong("month_bytes"))
            method == "GET" && path == "/nodes" -> requirePlan(account).let { JSONObject().put("nodes", nodes) }
            method == "POST" && path == "/devices/provision" -> requirePlan(account).let { provision(email, JSONObject(body)) }
            else -> throw Failure(404, "No such path")
        }
    }

    private fun exchange(body: String): JSONObject {
        val email = runCatching {
            val assertion = JSONObject(body).getString("assertion")
            JSONObject(String(Base64.getUrlDecoder().decode(assertion))).getString("email")
        }.getOrNull()?.takeIf { it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) }
            ?: throw Failure(400, "Malformed assertion")
        val access = UUID.randomUUID().toString()
        tokens[access] = email.lowercase()
        return JSONObject().put("access_token", access).put("refresh_token", UUID.randomUUID().toString())
    }

    /** An account that the data file does not list exists, without a plan. */
    private fun account(email: String): JSONObject {
        val accounts = data.getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("email") == email } ?: JSONObject().put("email", email)
    }

    private fun requirePlan(account: JSONObject) {
        if (!account.optBoolean("plan")) throw Failure(403, "No VPN plan")
    }

    private fun provision(email: String, request: JSONObject): JSONObject {
        val key = runCatching { Base64.getDecoder().decode(request.getString("public_key")) }.getOrNull()
        if (key?.size != 32) throw Failure(400, "public_key must be a 32-byte base64 key")
        val node = (0 until nodes.length()).map { nodes.getJSONObject(it) }
            .firstOrNull { it.getInt("id") == request.optInt("node_id", -1) } ?: throw Failure(404, "No such node")
        if (node.optBoolean("locked", true) || node.optString("status") != "AVAILABLE") throw Failure(409, "Node unavailable")
        val device = JSONObject()
            .put("id", "dev-${devices.size + 1}")
            .put("account", email)
            .put("name", request.optString("name"))
            .put("node_id", node.getInt("id"))
            .put("public_key", request.getString("public_key"))
            .put("address", "10.66.0.${devices.size + 2}/32")
        devices += device
        return device
    }

    private fun answer(exchange: HttpExchange) {
        val (status, reply) = try {
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            200 to route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/bellator"), bearer, body)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.message)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
