/*
 * Holds a scope and x and y offsets as a suspend function object; calling it packs the offsets and
 * applies them to the scope's transform state.
 */
package unnamed

class ScrollByOffsetCoroutine(
    val scope: Scope,
    val offsetX: Float,
    val offsetY: Float
) : suspend (CoroutineScope) -> Unit {

    // Moves the scope's transform state by the captured offset.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        androidx.compose.foundation.gestures.a.a(scope.transformState, Offsets.pack(offsetX, offsetY))
    }
}
