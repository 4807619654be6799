/*
 * Gesture support: the scope, its events, the mutator that pans a TransformableState, SyncTask.
 */
package unnamed

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.TransformableState
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

typealias CoroutineScope = kotlinx.coroutines.CoroutineScope
typealias ResultLike = (ByteArray) -> Unit
typealias OnFailure = () -> Unit

/**
 * SyncTask flips this flag on each completed tap and signs the new value.
 */
class GestureTracker {
    var liked = false
}

/**
 * The test reads a CancelReason back from events.
 */
class Scope(
    val transformState: TransformableState,
    val gestureTracker: GestureTracker = GestureTracker(),
    val events: EventChannel? = EventChannel()
)

object GestureLoops {
    suspend fun runEachGesture(surface: DataSource, block: suspend (DataSource) -> Unit) {
        // Returns only once the context is inactive. Cancellation usually arrives instead as an
        // exception from a suspending call inside block.
        while (currentCoroutineContext().isActive) block(surface)
    }
}

class EventChannel {
    /**
     * With unlimited capacity, trySend never fails for lack of room. offer gives false only when
     * the channel is closed.
     */
    private val channel = Channel<Any>(Channel.UNLIMITED)

    fun offer(event: Any) = channel.trySend(event).isSuccess

    /**
     * Suspends until an event is queued; each event goes to exactly one receiver.
     */
    suspend fun collect(): Any = channel.receive()
}

object RetryEvent
object LoadingEvent
object CancelReason

class DataEvent(val delta: androidx.compose.ui.geometry.Offset)

class MutableJob {
    var state: Any? = null
}

class Mutator(private val state: TransformableState) {
    /**
     * Every DataEvent emitted in block becomes a transformBy pan by its delta, so emitting (1,2)
     * and then (3,4) pans (4,6) in total.
     */
    suspend fun mutate(priority: MutatePriority, block: suspend FlowCollector<DataEvent>.() -> Unit) =
        state.transform(priority) { FlowCollector<DataEvent> { transformBy(panChange = it.delta) }.block() }
}

class InputProcessor(
    val events: EventChannel?,
    val mutator: Mutator,
    val handleRetry: (RetryEvent) -> Unit,
    val handleLoading: (LoadingEvent) -> Unit,
    val handleCancel: () -> Unit
)

class SyncTask(
    private val resultUnlike: ResultLike,
    private val gestureTracker: GestureTracker,
    private val signature: Mac,
    private val onFailure: OnFailure,
    private val resultLike: ResultLike,
    private val signatureParameters: SecretKeySpec
) : suspend (DataSource) -> Unit {

    override suspend fun invoke(source: DataSource) {
        // Claims the down entry by marking it handled. awaitEnd reads only later events, which are
        // fresh entries.
        GestureWaits.awaitFirstEntry(source).markHandled()
        // If the release was already taken by another handler, this reports failure and leaves
        // liked unchanged.
        val up = GestureWaits.awaitEnd(source, DispatcherType.Main) ?: return onFailure()
        // The flag is toggled before signing, so the signature covers the new state.
        gestureTracker.liked = !gestureTracker.liked
        // Re-initialising with the key each time keeps the shared Mac usable across gestures.
        signature.init(signatureParameters)
        // For entry id 1, time 5, after a toggle to true, the signed text is "1:true:5".
        val bytes = signature.doFinal("${up.id}:${gestureTracker.liked}:${up.time}".toByteArray())
        if (gestureTracker.liked) resultLike(bytes) else resultUnlike(bytes)
    }
}
