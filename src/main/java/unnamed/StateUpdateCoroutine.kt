/*
 * Suspend extensions on DataSource copy incoming events into state: syncSelection follows the
 * selected active entry until none remain, syncStateHolder records one entry's time, and
 * collectResults keeps reporting whether each event is unsettled.
 */
package unnamed

suspend fun DataSource.syncSelection(selection: SelectionState) {
    fun updateFrom(timedEntry: TimedEntry?) = timedEntry?.let {
        selection.selectedId = SelectedId(it.id)
        selection.selectedTime = SelectedTime(it.time)
    }

    // Keeps the entry that matches the previous id, else takes the first entry; the result is null
    // only for an empty list.
    fun resolve(activeEntries: List<TimedEntry>, selectedId: SelectedId?) = activeEntries.firstOrNull {
        selectedId?.value == it.id
    } ?: activeEntries.firstOrNull()


    GestureWaits.awaitFirstEntry(this)
        .run(::updateFrom)

    while (true) {
        val activeEntries = nextEvent(DispatcherType.Main).entries.filter { it.active }
        val previouslySelectedId = selection.selectedId

        resolve(activeEntries, previouslySelectedId).run(::updateFrom)

        // For an empty list resolve returned null, so updateFrom left the old values and the id
        // has to be cleared here.
        if (activeEntries.isEmpty()) {
            selection.selectedId = null
            return
        }

    }
}

suspend fun DataSource.syncStateHolder(holder: StateHolder) {
    GestureWaits.awaitFirstEntry(this).apply {
        markHandled()
        (holder.slot as TimestampSlot).current.setValue(TimestampValue(time))
    }

    GestureWaits.awaitEnd(this, DispatcherType.Main)?.markHandled()
}

suspend fun DataSource.collectResults(collector: Collector) {
    while (true) {
        collector.accept(!ResultChecks.isSettled(nextEvent(DispatcherType.Initial)))
    }
}
