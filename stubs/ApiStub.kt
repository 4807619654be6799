/*
 * Stand-in for the app's community and RW API server, which cannot be had here: an in-memory
 * com.sun.net.httpserver server (one dispatcher thread) with the three routes the library calls.
 */
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ApiStub(private val posts: Map<String, List<String>>) {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val likers = mutableMapOf<String, MutableSet<String>>()
    private var buffer = ByteArray(0)

    fun start(): Int {
        server.createContext("/api/") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = exchange.requestBody.readBytes().decodeToString()
            val (status, text) = route(exchange.requestMethod, exchange.requestURI.path, token, body)
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun route(method: String, path: String, token: String?, body: String): Pair<Int, String> {
        val like = Regex("/api/community/posts/([^/]+)/comments/([^/]+)/like").matchEntire(path)
        val comments = Regex("/api/community/posts/([^/]+)/comments").matchEntire(path)
        return when {
            method == "POST" && like != null -> {
                val (post, comment) = like.destructured
                if (token == null) return 401 to "no token"
                if (posts[post]?.contains(comment) != true) return 404 to "no comment $comment"
                likers.getOrPut("$post/$comment") { mutableSetOf() } += token
                200 to "liked $comment"
            }
            method == "GET" && comments != null -> {
                val post = comments.groupValues[1]
                val ids = posts[post] ?: return 404 to "no post $post"
                200 to JSONArray(ids.map { JSONObject().put("id", it).put("liked", likers["$post/$it"]?.contains(token) == true) }).toString()
            }
            method == "POST" && path == "/api/rw/write" -> {
                val (offset, length) = JSONObject(body).run { getInt("offset") to getInt("length") }
                if (offset < 0 || length < 1) return 400 to "bad offset $offset or length $length"
                if (buffer.size < offset + length) buffer = buffer.copyOf(offset + length)
                buffer.fill(0, offset, offset + length)
                200 to "wrote $length bytes at $offset, size ${buffer.size}"
            }
            else -> 404 to "no route $method $path"
        }
    }
}
