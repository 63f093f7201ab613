/*
 * Helpers that start a suspending block on the caller's thread instead of dispatching it, then
 * deliver its outcome. startUndispatched reports the result or exception to the completion
 * continuation. runAndResume completes a scope coroutine with the block's result. It then either
 * returns the final value, throws the failure, or reports suspension while children are still
 * running.
 */
package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    // Runs the block on the current thread with the completion's context installed
    val actualCompletion = probeCoroutineCreated(completion)
    // An exception thrown synchronously by the block is delivered as a failure to the completion
    // rather than propagating to the caller.
    val value = try {
        val context = completion.context
        val oldState = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            // Restoring in finally keeps the caller's thread context intact on both normal return
            // and exceptions.
            restoreThreadContext(context, oldState)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so resuming here as well would
    // complete it twice.
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

// Runs the block directly; returns its result, or COROUTINE_SUSPENDED while the scope is still completing
internal fun <T, R> ScopeCoroutine<in T>.runAndResume(receiver: R, block: suspend (R) -> T): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // The exception is wrapped so that makeCompletingOnce records it as the scope's
        // exceptional completion.
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else {
        val expr = makeCompletingOnce(result)
        when {
            // The scope still has running children, so the caller suspends and resumes when they
            // finish.
            expr === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            expr is CompletedExceptionally -> {
                val cause = expr.cause
                val continuation = uCont
                // With stack-trace recovery enabled, the cause is augmented with the frames of the
                // waiting continuation before it is thrown.
                throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) recoverStackTrace(cause, continuation) else cause
            }
            else -> expr.unboxState()
        }
    }
}
