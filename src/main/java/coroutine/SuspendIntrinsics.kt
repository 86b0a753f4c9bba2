package coroutine

public open class SuspendIntrinsics: CoroutineIntrinsics() {
    public companion object {
        @JvmStatic
        public fun getCoroutineSuspended(): Any = CoroutineState.COROUTINE_SUSPENDED
    }
}
