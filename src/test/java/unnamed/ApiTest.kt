/*
 * Runs likeComment and WriteContentTask against ApiStub on a free port. It checks the four screen
 * states after a successful like and after a rejected one, and the result, success, pending and
 * active states after a good write and a bad one.
 */
package unnamed

import ApiStub
import androidx.compose.runtime.mutableStateOf
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ApiTest {
    private val stub = ApiStub(mapOf("p1" to listOf("c1", "c2")))

    @BeforeTest
    fun start() {
        // Each test starts the stub on a new port, and stop() shuts it down afterwards.
        ApiClient.baseUrl = "http://localhost:${stub.start()}"
    }

    @AfterTest
    fun stop() = stub.stop()

    @Test
    fun likeCommentReloadsCommentsAndDropsFailedLike() = runBlocking {
        val states = List(4) { mutableStateOf<Any?>(null) }
        suspend fun like(id: String) = likeComment("p1", CommentRef(id), states[0], states[1], states[2], states[3])
        AuthSession.token = "u1"
        like("c1")
        // After u1 likes c1, the reload reports c1 as liked, c2 as not liked, no error, and
        // completion.
        assertEquals(listOf(listOf("c1"), listOf("c2"), null, true), states.map { it.value })
        // A sentinel value, so that any write to these states shows up in the next assertion.
        states.forEach { it.value = "untouched" }
        // With no token the stub answers 401; the test expects a failed like to leave all four
        // states untouched.
        AuthSession.token = null
        like("c2")
        assertEquals(List(4) { "untouched" }, states.map { it.value })
    }

    @Test
    fun writeContentTaskReportsResultOrFailure() = runBlocking {
        // Offset 0 with length 4 grows the stub buffer to 4. Offset -1 gets the stub's 400 text
        // behind a fixed prefix.
        for ((offset, expected) in listOf(0 to "wrote 4 bytes at 0, size 4", -1 to "写入失败：bad offset -1 or length 4")) {
            val result = mutableStateOf<String?>(null)
            val success = mutableStateOf<Boolean?>(null)
            val pending = mutableStateOf(true)
            val active = mutableStateOf(true)
            WriteContentTask(offset, 4, result, success, pending, active)()
            // success equals offset == 0, and pending and active end false in both cases.
            assertEquals(listOf(expected, offset == 0, false, false), listOf(result.value, success.value, pending.value, active.value))
        }
    }
}
