// Stand-in for the ad backend server: the waterfall config (GET), the tracker endpoint (POST of
// gzip JSON events), the OpenRTB bidding server (POST) and the win/loss/billing notices (GET).
// It listens on 127.0.0.1 only; tests and the example start it in-process on a free port.
package io.renreria.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class AdServer private constructor(private val server: HttpServer) {

    /** Base URL, e.g. http://127.0.0.1:PORT (put in the config for [BASE_PLACEHOLDER]). */
    val url = "http://127.0.0.1:${server.address.port}"

    /** The URL to POST OpenRTB bid requests to (for the bid.prebid stand-in's system property). */
    val bidUrl = "$url/bid"

    /** Path and query of every config GET, in order. */
    val configRequests: MutableList<String> = CopyOnWriteArrayList()

    /** Events of the accepted tracker POSTs ({"event": name, "properties": {...}}). */
    val events: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** Status the config endpoint answers; anything but 200 comes with no body. */
    @Volatile
    var configStatus = 200

    /** Status the tracker endpoint answers; anything but 200 rejects the events it gets. */
    @Volatile
    var trackStatus = 200

    /** Runs on each tracker POST after it is read and before it is answered. */
    @Volatile
    var beforeTrackAnswer: (() -> Unit)? = null

    /** Count of the tracker POSTs answered with an error status. */
    @Volatile
    var rejectedTrackPosts = 0

    /** Every OpenRTB bid request received. */
    val bidRequests: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** Path and query of every win / loss / billing notice, e.g. /notice/win?...&price=3.0. */
    val notices: MutableList<String> = CopyOnWriteArrayList()

    private val config = AdServer::class.java.getResource(CONFIG_RESOURCE)!!.readText().replace(BASE_PLACEHOLDER, url)

    init {
        server.createContext("/waterfall/") { exchange ->
            configRequests.add(exchange.requestURI.toString())
            val status = configStatus
            exchange.answer(status, if (status == 200) config else null)
        }
        server.createContext("/track") { exchange ->
            val raw = exchange.requestBody.readBytes()
            val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
            val body = (if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw).decodeToString()
            val received = JSONArray(body)
            val status = trackStatus
            for (i in 0 until received.length()) {
                println("[AdServer] event (answer $status): ${received.optJSONObject(i)}")
                if (status == 200) events.add(received.getJSONObject(i))
            }
            if (status != 200) rejectedTrackPosts++
            beforeTrackAnswer?.invoke()
            exchange.answer(status, "")
        }
        server.createContext("/bid") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            bidRequests.add(request)
            val response = bid(request)
            exchange.answer(if (response == null) 204 else 200, response?.toString())
        }
        server.createContext("/notice/") { exchange ->
            notices.add(exchange.requestURI.toString())
            exchange.answer(200, "")
        }
    }

    /**
     * The bid the request's token asks for: the token is "key=value&…" text in imp[0].ext.bidtoken,
     * and its "price" is the bid price. No token or no positive price gives no bid.
     */
    private fun bid(request: JSONObject): JSONObject? {
        val imp = request.optJSONArray("imp")?.optJSONObject(0) ?: return null
        val token = imp.optJSONObject("ext")?.optString("bidtoken").orEmpty()
        val params = token.split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val price = params["price"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
        val id = "${request.optString("id")}-${imp.optString("id")}"
        val notice = "$url/notice/%s?bid=$id&tag=${params["tag"]}"
        val bid = JSONObject()
            .put("id", id)
            .put("impid", imp.optString("id"))
            .put("price", price)
            .put("adm", token)
            .put("nurl", notice.format("win") + "&price=\${AUCTION_PRICE}")
            .put("lurl", notice.format("loss") + "&reason=\${AUCTION_LOSS}&mbr=\${AUCTION_MBR}")
            .put("burl", notice.format("bill") + "&price=\${AUCTION_PRICE}")
        return JSONObject()
            .put("id", request.optString("id", UUID.randomUUID().toString()))
            .put("seatbid", JSONArray().put(JSONObject().put("seat", params["net"]).put("bid", JSONArray().put(bid))))
            .put("cur", "USD")
    }

    private fun HttpExchange.answer(status: Int, body: String?) {
        val bytes = body.orEmpty().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
        close()
    }

    fun stop() = server.stop(0)

    companion object {
        /** The config file, loaded from the class path (stubs/server/waterfall.json). */
        const val CONFIG_RESOURCE = "/waterfall.json"

        /** Replaced in the config by the server's base URL. */
        const val BASE_PLACEHOLDER = "{{base}}"

        /** Java system property with the port for [main] when no argument is given. */
        const val PORT_PROPERTY = "renreria.server.port"

        /** Starts a server on 127.0.0.1; port 0 picks a free port. */
        fun start(port: Int = 0): AdServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            return AdServer(server).also { server.start() }
        }
    }
}

/** Starts the server on its own: port from the first argument, else [AdServer.PORT_PROPERTY], else 8080. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty(AdServer.PORT_PROPERTY)?.toInt() ?: 8080
    val server = AdServer.start(port)
    println(server.url)
    println("config: ${server.url}/waterfall/v2/<pubid>/<package>-android, bids: ${server.bidUrl}")
}
