package xe

import java.io.Serializable

/**
 * Arity is fixed at construction and exposed through FunctionBase.
 */
abstract class Lambda<out R>(override val arity: Int) :
    FunctionBase<R>, Serializable {

    override fun toString() = v_2.renderLambdaToString(this)
}
