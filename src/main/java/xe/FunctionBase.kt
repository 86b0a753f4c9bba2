package xe

interface FunctionBase<out R> : Function<R> {
    /**
     * Number of parameters the function takes.
     */
    val arity: Int
}
