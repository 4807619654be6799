/*
 * Runs one write call through ApiClient with the given offset and length, then publishes the
 * outcome to Compose state: the returned text or an error message, plus a success flag.
 */
package unnamed

import androidx.compose.runtime.MutableState

/**
 * 写入内容
 */
class WriteContentTask(
    private val offset: Int,
    private val length: Int,
    private val resultState: MutableState<String?>,
    private val successState: MutableState<Boolean?>,
    private val pendingState: MutableState<Boolean>,
    private val activeState: MutableState<Boolean>
) {
    suspend operator fun invoke() {

        runCatching {
            ApiClient.write(
                ApiConstants.RW_SERVICE,
                offset, length
            )
        }.onSuccess { result ->
            resultState.value = result
            successState.value = true
        }.onFailure { e ->
            // 如果有失败，就提示错误消息
            resultState.value = "写入失败：${e.message ?: "未知错误"}"
            successState.value = false
        }

        // Both flags are cleared after either outcome, so the caller's pending and active
        // indicators reset once invoke finishes.
        pendingState.value = false
        activeState.value = false
    }
}
