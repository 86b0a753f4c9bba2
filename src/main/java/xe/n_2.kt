package xe

import kotlin.jvm.KotlinReflectionNotSupportedError
import kotlin.reflect.KCallable

class n_2(
    override val jClass: Class<*>,
    val moduleName: String
) : d_2 {

  /**
   * Equality and hash use only jClass; moduleName is ignored.
   */
  override fun equals(other: Any?): Boolean {
    return other is n_2 && jClass == other.jClass
  }

  override fun hashCode(): Int = jClass.hashCode()

  override val members: Collection<KCallable<*>>
    get() = throw KotlinReflectionNotSupportedError()

  override fun toString(): String = "$jClass (Kotlin reflection is not available)"
}
