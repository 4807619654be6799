/*
 * The one short example: starts the stub API server, likes comments and runs two writes.
 */
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import unnamed.ApiClient
import unnamed.AuthSession
import unnamed.CommentRef
import unnamed.WriteContentTask
import unnamed.likeComment

fun main() = runBlocking {
    // The stub knows one post, p1, with comments c1, c2 and c3; start() returns the port the stub
    // is bound to. ApiClient.baseUrl is read on each request, so it must be set before the first
    // call.
    val stub = ApiStub(mapOf("p1" to listOf("c1", "c2", "c3")))
    ApiClient.baseUrl = "http://localhost:${stub.start()}"
    // The token is sent as a Bearer header, and the stub records each like under this token.
    AuthSession.token = "example-user"
    // The four states are passed to likeComment in this order: liked, unliked, error, complete.
    val (liked, unliked, error, complete) = List(4) { mutableStateOf<Any?>(null) }
    // The second round likes c9, which the stub does not list for p1, so that like request gets a
    // 404.
    for (ids in listOf(listOf("c1", "c3"), listOf("c9"))) {
        for (id in ids) likeComment("p1", CommentRef(id), liked, unliked, error, complete)
        println("liked=${liked.value} unliked=${unliked.value} error=${error.value} complete=${complete.value}")
    }
    // The stub rejects a negative offset with a 400, so only the first write succeeds.
    for ((offset, length) in listOf(0 to 16, -1 to 4)) {
        val result = mutableStateOf<String?>(null)
        val success = mutableStateOf<Boolean?>(null)
        val pending = mutableStateOf(true)
        val active = mutableStateOf(true)
        WriteContentTask(offset, length, result, success, pending, active)()
        println("write($offset, $length): ${result.value} success=${success.value} pending=${pending.value} active=${active.value}")
    }
    stub.stop()
}
