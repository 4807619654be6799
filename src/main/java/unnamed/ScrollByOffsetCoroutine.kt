/*
 * Holds a scope and x and y offsets as a suspend function object; calling it pans the scope's
 * transform state by that offset.
 */
package unnamed

import androidx.compose.foundation.gestures.panBy
import androidx.compose.ui.geometry.Offset

class ScrollByOffsetCoroutine(
    val scope: Scope,
    val offsetX: Float,
    val offsetY: Float
) : suspend (CoroutineScope) -> Unit {

    // Moves the scope's transform state by the captured offset.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        scope.transformState.panBy(Offset(offsetX, offsetY))
    }
}
