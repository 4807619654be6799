/*
 * The API client (OkHttp, server from the system property api.url) and the calls built on it.
 */
package unnamed

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * reloadComments stores id lists, an error message, null and true in states of this type.
 */
typealias ScreenState = MutableState<Any?>

class CommentRef(val id: String)

/** Stand-in for a sign-in service: the caller sets the token. */
object AuthSession {
    var token: String? = null
}

object ApiConstants {
    const val RW_SERVICE = "rw"
}

object ApiClient {
    /**
     * Because each request reads this, reassigning it sends all later calls to another server.
     */
    var baseUrl: String = System.getProperty("api.url", "http://localhost:8080")
    private val client = OkHttpClient()

    // A non-2xx answer throws IOException with the body as its message.
    suspend fun request(method: String, path: String, body: JSONObject?, token: String?): String =
        withContext(Dispatchers.IO) {
            // The URL is plain concatenation, so every path must begin with "/". OkHttp refuses a
            // body on GET and requires one on POST, so callers pair null with GET.
            val request = Request.Builder().url(baseUrl + path)
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            // execute() blocks, which is why the call runs on Dispatchers.IO; use closes the
            // response on every path.
            client.newCall(request).execute().use { response ->
                val text = response.body.string()
                if (!response.isSuccessful) throw IOException(text)
                text
            }
        }

    /**
     * Posts {"offset","length"} to /api/<service>/write with the current token and returns the
     * response text.
     */
    suspend fun write(service: String, offset: Int, length: Int) =
        request("POST", "/api/$service/write", JSONObject().put("offset", offset).put("length", length), AuthSession.token)
}

object CommentsApi {
    suspend fun reloadComments(
        postId: String, onLike: ScreenState, onUnlike: ScreenState, onError: ScreenState, onComplete: ScreenState
    ) {
        // A non-2xx answer (IOException) and a body that is not a JSON array (JSONException) both
        // end up in onFailure.
        runCatching {
            JSONArray(ApiClient.request("GET", "/api/community/posts/$postId/comments", null, AuthSession.token))
        }.onSuccess { comments ->
            val (liked, unliked) = (0 until comments.length()).map(comments::getJSONObject).partition { it.getBoolean("liked") }
            onLike.value = liked.map { it.getString("id") }
            onUnlike.value = unliked.map { it.getString("id") }
            onError.value = null
        }.onFailure { onError.value = it.message }
        // Completion is signalled after both success and failure.
        onComplete.value = true
    }
}
