/*
 * Extension properties that convert between Kotlin KClass and Java Class. javaObjectType gets the
 * underlying Java class, then boxedType swaps primitives for their wrapper classes. kotlinClass
 * goes the other way through Reflection.getOrCreateKotlinClass.
 */
package classmapping

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

/**
 * 返回对应的 Java 类，基本类型换成其包装类
 */
val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() {
        // The cast throws ClassCastException if the receiver does not implement
        // ClassBasedDeclarationContainer.
        val clazz = (this as ClassBasedDeclarationContainer).jClass
        // For example, Int::class wraps the primitive int and comes back as java.lang.Integer,
        // while String::class is returned as it is.
        return if (clazz.isPrimitive) {
            boxedType<T>(clazz)
        } else {
            clazz as Class<T>
        }
    }

/**
 * Kept apart from the KClass receiver, whose `java` property would hide the java package here.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> boxedType(clazz: Class<*>): Class<T> =
    when (clazz.name) {
        "int" -> java.lang.Integer::class.java
        "long" -> java.lang.Long::class.java
        "double" -> java.lang.Double::class.java
        "float" -> java.lang.Float::class.java
        "boolean" -> java.lang.Boolean::class.java
        "char" -> java.lang.Character::class.java
        "byte" -> java.lang.Byte::class.java
        "short" -> java.lang.Short::class.java
        "void" -> java.lang.Void::class.java
        else -> clazz
    } as Class<T>

/**
 * 返回 Java 类对应的 KClass
 */
val <T : Any> Class<T>.kotlinClass: KClass<T>
    get() = Reflection.getOrCreateKotlinClass(this) as KClass<T>
