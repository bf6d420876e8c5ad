package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.jvm.java as jvmClass
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
val <T : Any> KClass<T>.java: Class<T>
	get() {
		// The cast assumes the receiver is a ClassBasedDeclarationContainer; any other KClass throws ClassCastException.
		val jClass = (this as ClassBasedDeclarationContainer).jClass as Class<T>
		// For example, Int::class gives java.lang.Integer rather than int.
		if (!jClass.isPrimitive) return jClass
		// primitive classes are replaced by their boxed wrapper classes
		return when (jClass.name) {
			"double" -> Double::class.javaObjectType
			"int" -> Int::class.javaObjectType
			"byte" -> Byte::class.javaObjectType
			"char" -> Char::class.javaObjectType
			"long" -> Long::class.javaObjectType
			"void" -> Void::class.jvmClass
			"boolean" -> Boolean::class.javaObjectType
			"float" -> Float::class.javaObjectType
			"short" -> Short::class.javaObjectType
			else -> jClass
		} as Class<T>
	}

@Suppress("UNCHECKED_CAST")
val <T : Any> Class<T>.kotlin: KClass<T> inline get() = Reflection.getOrCreateKotlinClass(this) as KClass<T>
