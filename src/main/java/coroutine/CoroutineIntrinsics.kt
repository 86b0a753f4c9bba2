@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

public open class CoroutineIntrinsics {
    public companion object {
        @JvmStatic
        public fun <R, T> (suspend R.() -> T).createCoroutine(
            receiver: R,
            completion: Continuation<T>
        ): Continuation<Unit> {
            // Returns the completion to use, which may be a wrapper from the debug probes.
            val completion = probeCoroutineCreated(completion)
            return when {
                // Compiled suspend lambdas create a fresh instance bound to the receiver; others
                // are wrapped by hand below.
                this is BaseContinuationImpl ->  {
                    create(receiver, completion)
                }
                // RestrictedContinuationImpl is only for an empty context; any other context needs
                // ContinuationImpl so it can be intercepted.
                completion.context === EmptyCoroutineContext ->
                    CreateCoroutine(completion, this, receiver)
                else ->
                    ContextCoroutine(completion, completion.context, this, receiver)
            }
        }

        @JvmStatic
        public fun <T> Continuation<T>.intercepted(): Continuation<T> =
            (this as? ContinuationImpl)?.intercepted() ?: this

        /**
         * Two-step state machine: the first resume runs the block, and a later resume after
         * suspension delivers its result.
         */
        private class CreateCoroutine<R, T>(completion: Continuation<T>, private val p: suspend R.() -> T, private val receiver: R) : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? {
                return when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow() // First resumption just starts coroutine
                        (p as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
                    }
                    // Reached only if the block suspended; a third resume throws.
                    1 -> {
                        label = 2
                        result.getOrThrow() // return result
                    }
                    else -> throw IllegalStateException("This coroutine had already completed")
                }
            }
        }

        /**
         * Same state machine as CreateCoroutine, but keeps the given context for interception.
         */
        private class ContextCoroutine<R, T>(completion: Continuation<T>, context: CoroutineContext, private val p: suspend R.() -> T, private val receiver: R) : ContinuationImpl(completion as Continuation<Any?>, context) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? {
                return when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow() // First resumption just starts coroutine
                        (p as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow() // return result
                    }
                    else -> throw IllegalStateException("This coroutine had already completed")
                }
            }
        }
    }
}
