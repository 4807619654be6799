/*
 * Unpacks an offset packed by unnamed.Offsets (x's float bits high, y's low) and pans the state.
 */
package androidx.compose.foundation.gestures

import androidx.compose.ui.geometry.Offset

object a {
    suspend fun a(state: TransformableState, packed: Long) {
        state.panBy(Offset(Float.fromBits((packed shr 32).toInt()), Float.fromBits(packed.toInt())))
    }
}
