/*
 * Pointer input: the host hands in a DataSource of events; helpers await a gesture's start or end.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class TimedEntry(val id: Long, val time: Long, val active: Boolean) {
    /**
     * This flag is set only by markHandled and is never cleared.
     */
    var handled = false
        private set

    fun markHandled() {
        handled = true
    }
}

class InputEvent(val entries: List<TimedEntry>)

enum class DispatcherType { Initial, Main }

fun interface DataSource {
    suspend fun nextEvent(type: DispatcherType): InputEvent
}

typealias InputSurface = DataSource

object GestureWaits {
    suspend fun awaitFirstEntry(source: DataSource): TimedEntry {
        while (true) {
            // Always reads the Main pass and skips every event that has no active, unhandled
            // entry.
            source.nextEvent(DispatcherType.Main).entries.firstOrNull { it.active && !it.handled }?.let { return it }
        }
    }

    // Null once another handler took the gesture.
    suspend fun awaitEnd(source: DataSource, type: DispatcherType): TimedEntry? {
        while (true) {
            val entries = source.nextEvent(type).entries
            // This check comes before the end check, so a release entry that is already handled
            // yields null.
            if (entries.any { it.handled }) return null
            // An event with no active entries ends the gesture. If it has no entries at all, the
            // result is null.
            if (entries.none { it.active }) return entries.firstOrNull()
        }
    }
}

object ResultChecks {
    /**
     * all() is true on an empty list, so an event with no entries counts as settled.
     */
    fun isSettled(event: InputEvent) = event.entries.all { it.handled }
}

fun interface Collector {
    fun accept(unsettled: Boolean)
}

data class SelectedId(val value: Long)

data class SelectedTime(val value: Long)

class SelectionState {
    var selectedId: SelectedId? = null
    var selectedTime: SelectedTime? = null
}

class StateHolder(val slot: Any)

data class TimestampValue(val time: Long)

class TimestampSlot {
    val current: MutableState<TimestampValue?> = mutableStateOf(null)
}

fun <T> MutableState<T>.setValue(value: T) { this.value = value }
