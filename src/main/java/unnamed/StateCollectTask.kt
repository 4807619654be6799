/*
 * Keeps pulling states from the processor's source until a RetryEvent arrives. It then forwards
 * the following DataEvents to a collector inside a user-input-priority mutate call. Finally it
 * runs loading or cancel handling, depending on the last state seen.
 */
package unnamed

import androidx.compose.foundation.MutatePriority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

/**
 * 状态收集任务
 */
class StateCollectTask(
    private val source: MutableJob?,
    private val processor: InputProcessor
) {
    constructor(processor: InputProcessor) : this(null, processor)

    suspend operator fun invoke(collector: FlowCollector<DataEvent>) {
        // Needs an instance built with a source, which run always supplies; the one-argument
        // constructor leaves it null.
        val task = source!!
        // 转发数据事件，直到收到结束或取消事件
        while (true) {
            val state = task.state
            if (state is LoadingEvent || state is CancelReason) break
            if (state is DataEvent) collector.emit(state)
            task.state = processor.events?.collect()
        }
    }

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val task = MutableJob()
            task.state = processor.events?.collect()
            val state = task.state
            // 只有收到重试事件才开始处理
            if (state !is RetryEvent) continue
            processor.handleRetry(state)
            try {
                val forEachEvent = StateCollectTask(task, processor)
                // The block's receiver acts as the collector, and the shared task object keeps the
                // final state readable once mutate returns.
                processor.mutator.mutate(MutatePriority.UserInput) {
                    forEachEvent(this)
                }
                // 转发结束后，按最后收到的事件收尾
                val current = task.state
                if (current is LoadingEvent) {
                    processor.handleLoading(current)
                } else if (current is CancelReason) {
                    processor.handleCancel()
                }
            } catch (_: CancellationException) {
                processor.handleCancel()
            }
        }
    }
}
