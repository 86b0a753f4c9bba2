package xe

import java.io.Serializable
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * Arity is fixed at construction and exposed through FunctionBase.
 */
abstract class Lambda<out R>(override val arity: Int) :
    FunctionBase<R>, Serializable {

    override fun toString() = Reflection.renderLambdaToString(this)
}
