package com.selrifen.www.selflearning.net

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * A loopback server for tests: answers every POST with the JSON the test set for its path and
 * counts the calls per path. Points HttpService at itself until stopped.
 */
class ReplyServer {
    val replies = ConcurrentHashMap<String, String>()
    val calls = ConcurrentHashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val previousHost = HttpService.BASE_HOST

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.substringAfterLast('/')
            calls[path] = (calls[path] ?: 0) + 1
            val body = (replies[path] ?: "{\"status\":0,\"message\":\"unknown\"}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        HttpService.BASE_HOST = "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() {
        server.stop(0)
        HttpService.BASE_HOST = previousHost
    }
}
