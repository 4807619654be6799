/*
 * Drives the gesture and input helpers with InputEvents queued in an unlimited channel, which a
 * DataSource reads one at a time. The tests check panning, signed like and unlike taps, event
 * forwarding, selection and timestamp tracking, and unsettled-event reports. Code that never
 * returns on its own runs in a launched job. The test yields on runBlocking's single thread until
 * enough results arrive, then cancels the job.
 */
package unnamed

import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.ui.geometry.Offset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

class InputTest {
    private val channel = Channel<InputEvent>(Channel.UNLIMITED)
    /**
     * This source ignores the dispatcher type; each read takes the next queued event or suspends.
     */
    private val source = DataSource { channel.receive() }

    private fun send(vararg entries: TimedEntry) = channel.trySend(InputEvent(entries.toList()))

    /**
     * Builds an entry with time 0 that is already marked handled, as if another handler had taken
     * it.
     */
    private fun handled(id: Long, active: Boolean) = TimedEntry(id, 0, active).apply { markHandled() }

    @Test
    fun scrollByOffsetPansTransformState() = runBlocking {
        var pan = Offset.Zero
        // The scroll coroutine is used as the launch block, and the pans must sum to (3,-4.5).
        launch(block = ScrollByOffsetCoroutine(Scope(TransformableState { _, p, _ -> pan += p }), 3f, -4.5f)).join()
        assertEquals(Offset(3f, -4.5f), pan)
    }

    @Test
    fun syncLikeStateSignsTapsFailsOnTakenReleaseAndReportsCancel() = runBlocking {
        val key = SecretKeySpec("secret".toByteArray(), "HmacSHA256")
        fun hmac(text: String) = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(text.toByteArray()).toList()
        val results = mutableListOf<Any>()
        val scope = Scope(TransformableState { _, _, _ -> })
        var returned = false
        val job = launch {
            syncLikeState(scope, source, Mac.getInstance("HmacSHA256"), key,
                { results += "like" to it.toList() }, { results += "unlike" to it.toList() }, { results += "failure" })
            returned = true
        }
        // Tap 1 (down at 1, up at 5) toggles liked to true and signs "1:true:5".
        send(TimedEntry(1, 1, true)); send(TimedEntry(1, 5, false))
        // Tap 2 toggles back, so it is reported as an unlike signed over "2:false:9".
        send(TimedEntry(2, 7, true)); send(TimedEntry(2, 9, false))
        // The release of tap 3 is already handled, so awaitEnd gives null and only a failure is
        // reported.
        send(TimedEntry(3, 11, true)); send(handled(3, false))
        while (results.size < 3) yield()
        job.cancel()
        job.join()
        assertEquals(listOf<Any>("like" to hmac("1:true:5"), "unlike" to hmac("2:false:9"), "failure"), results)
        // Cancelling is expected to post CancelReason on the scope's events.
        assertEquals(CancelReason, scope.events!!.collect())
        // Cancellation ends syncLikeState by exception, so the line after the call never runs.
        assertFalse(returned)
    }

    @Test
    fun stateCollectTaskForwardsDataAfterRetryThenLoadsOrCancels() = runBlocking {
        var pan = Offset.Zero
        val calls = mutableListOf<Any>()
        val events = EventChannel()
        val processor = InputProcessor(events, Mutator(TransformableState { _, p, _ -> pan += p }), { calls += it }, { calls += it }, { calls += CancelReason })
        // The first data event arrives before any retry and is expected to be dropped: the pan
        // ends at (4,6), from 1+3 and 2+4, not (104,6).
        listOf(DataEvent(Offset(100f, 0f)), RetryEvent, DataEvent(Offset(1f, 2f)), DataEvent(Offset(3f, 4f)),
            LoadingEvent, RetryEvent, CancelReason).forEach { events.offer(it) }
        val job = launch { StateCollectTask(processor).run(this) }
        while (calls.size < 4) yield()
        job.cancel()
        assertEquals(listOf(RetryEvent, LoadingEvent, RetryEvent, CancelReason), calls)
        assertEquals(Offset(4f, 6f), pan)
    }

    @Test
    fun syncSelectionFollowsActiveEntryUntilNoneRemain() = runBlocking {
        val selection = SelectionState()
        val seen = mutableListOf<SelectedId?>()
        send(TimedEntry(1, 1, true))
        send(TimedEntry(2, 2, true), TimedEntry(1, 2, true))
        send(TimedEntry(1, 3, false), TimedEntry(2, 3, true))
        send(TimedEntry(2, 4, false))
        // The selection is recorded before each read, so seen shows the state before each event.
        // Reading stops after the fourth event, which has no active entry.
        DataSource { seen += selection.selectedId; channel.receive() }.syncSelection(selection)
        assertEquals(listOf(null, SelectedId(1), SelectedId(1), SelectedId(2)), seen)
        // The last selection time, 3, stays after the id is cleared.
        assertEquals(SelectedTime(3), selection.selectedTime)
        assertNull(selection.selectedId)
    }

    @Test
    fun syncStateHolderRecordsDownTimeAndHandlesDownAndUp() = runBlocking {
        val entries = listOf(TimedEntry(7, 40, true), TimedEntry(7, 50, false))
        val slot = TimestampSlot()
        entries.forEach { send(it) }
        source.syncStateHolder(StateHolder(slot))
        // The slot keeps the down time 40, not the up time 50.
        assertEquals(TimestampValue(40), slot.current.value)
        assertTrue(entries.all { it.handled })
    }

    @Test
    fun collectResultsReportsUnsettledEvents() = runBlocking {
        val results = mutableListOf<Boolean>()
        // The first event holds an unhandled entry and is reported as true (unsettled). The second
        // holds only handled entries and is reported as false.
        send(handled(1, true), TimedEntry(2, 1, true))
        send(handled(1, true))
        val job = launch { source.collectResults { results += it } }
        while (results.size < 2) yield()
        job.cancel()
        assertEquals(listOf(true, false), results)
    }
}
