/*
 * syncLikeState runs a per-gesture loop on the input surface with a SyncTask built from the like
 * and unlike results. likeComment posts a like for a comment and then reloads that post's
 * comments.
 */
package unnamed

import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.isActive

import org.json.JSONObject

suspend fun CoroutineScope.syncLikeState(
    scope: Scope,
    surface: InputSurface,
    signature: Mac,
    signatureParameters: SecretKeySpec,
    resultLike: ResultLike,
    resultUnlike: ResultLike,
    onFailure: OnFailure
) {
    try {
        GestureLoops.runEachGesture(
            surface,
            SyncTask(
                resultUnlike,
                scope.gestureTracker,
                signature,
                onFailure,
                resultLike,
                signatureParameters
            )
        )
    } catch (cancellationException: CancellationException) {
        // On cancellation a CancelReason is offered to the scope's event channel if there is one.
        // The exception is rethrown only when the scope is no longer active.
        scope.events?.offer(CancelReason)

        if (!this@syncLikeState.isActive)
            throw cancellationException
    }
}


suspend fun likeComment(
    postId: String, commentRef: CommentRef, onLike: ScreenState, onUnlike: ScreenState, onError: ScreenState, onComplete: ScreenState
) {
    // runCatching captures and drops request failures, so the reload runs only after a successful
    // request.
    runCatching {
        ApiClient.request(
            "POST",
            "/api/community/posts/$postId/comments/${commentRef.id}/like",
            JSONObject(),
            AuthSession.token
        )
    }.onSuccess {
        CommentsApi.reloadComments(postId, onLike, onUnlike, onError, onComplete)
    }
}
