/*
 * Keeps pulling states from the processor's source until a RetryEvent arrives. It then forwards
 * the following DataEvents to a collector inside a user-input-priority mutate call. Finally it
 * runs loading or cancel handling, depending on the last state seen.
 */
package unnamed

import androidx.compose.foundation.MutatePriority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector as Collector
import kotlinx.coroutines.isActive

/**
 * 状态收集任务
 */
class StateCollectTask(
    private val source: MutableJob?,
    private val repository: InputProcessor
) {
    constructor(repository: InputProcessor) : this(null, repository)

    suspend operator fun invoke(collector: Collector<DataEvent>) {
        // Needs an instance built with a source, which run always supplies; the one-argument
        // constructor leaves it null.
        val task = source!!
        // 转发数据事件，直到收到结束或取消事件
        while (true) {
            val state = task.state
            if (state is LoadingEvent || state is CancelReason) break
            if (state is DataEvent) collector.emit(state)
            task.state = repository.state?.collect()
        }
    }

    suspend fun run(server: CoroutineScope) {
        while (server.isActive) {
            val task = MutableJob()
            task.state = repository.state?.collect()
            val state = task.state
            // 只有收到重试事件才开始处理
            if (state !is RetryEvent) continue
            repository.handleRetry(state)
            try {
                val forEachEvent = StateCollectTask(task, repository)
                // The block's receiver acts as the collector, and the shared task object keeps the
                // final state readable once mutate returns.
                repository.mutator.mutate(MutatePriority.UserInput) {
                    forEachEvent(this)
                }
                // 转发结束后，按最后收到的事件收尾
                val current = task.state
                if (current is LoadingEvent) {
                    repository.handleLoading(current)
                } else if (current is CancelReason) {
                    repository.handleCancel()
                }
            } catch (_: CancellationException) {
                repository.handleCancel()
            }
        }
    }
}
