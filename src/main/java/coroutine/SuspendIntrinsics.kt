package coroutine

public open class SuspendIntrinsics {
    public companion object {
        @JvmStatic
        public fun getCoroutineSuspended(): Any = CoroutineState.COROUTINE_SUSPENDED
    }
}
