package app.coroutines

import coroutinecore.CompletedExceptionally
import coroutinecore.DebugSettings
import coroutinecore.JobStates
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.e_2
import kotlin.coroutines.jvm.internal.h_2
import kotlinx.coroutines.internal.b0_2
import kotlinx.coroutines.internal.c0_2
import kotlinx.coroutines.internal.h0_2

/**
 * Exceptions thrown while the block starts are delivered to the completion, never to the caller.
 */
fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    // Runs the block on the current thread with the completion's context installed
    val actualCompletion = h_2.a(completion)
    val value = try {
        val context = completion.context
        val oldState = h0_2.c(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            // In a finally block so the previous context state is restored even when the block
            // throws.
            h0_2.a(context, oldState)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so resuming here too would complete
    // it twice.
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

// Runs the block directly; returns its result, or COROUTINE_SUSPENDED while the scope is still completing
internal fun <T, R> b0_2<in T>.runAndResume(receiver: R, block: suspend (R) -> T): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // A thrown exception is wrapped so it takes the same completion path as a returned value.
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else {
        val expr = W(result)
        when {
            expr === JobStates.COMPLETING_WAITING -> COROUTINE_SUSPENDED
            expr is CompletedExceptionally -> {
                val cause = expr.cause
                val continuation = h
                // A failed completion is rethrown to the caller instead of being returned as a
                // value.
                throw if (DebugSettings.isStackTraceRecoveryEnabled() && continuation is e_2) c0_2.a(cause, continuation) else cause
            }
            else -> JobStates.unbox(expr)
        }
    }
}
