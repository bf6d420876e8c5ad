package app.reflect

import h8.d_2
import h8.v_2
import kotlin.jvm.java as jvmClass
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
val <T : Any> KClass<T>.java: Class<T>
	get() {
		// The cast assumes the receiver is a d_2; any other KClass throws ClassCastException.
		val jClass = (this as d_2).a() as Class<T>
		// For example, Int::class gives java.lang.Integer rather than int.
		if (!jClass.isPrimitive) return jClass
		// primitive classes are replaced by their boxed wrapper classes
		return when (jClass.name) {
			"double" -> java.lang.Double::class.jvmClass
			"int" -> java.lang.Integer::class.jvmClass
			"byte" -> java.lang.Byte::class.jvmClass
			"char" -> java.lang.Character::class.jvmClass
			"long" -> java.lang.Long::class.jvmClass
			"void" -> java.lang.Void::class.jvmClass
			"boolean" -> java.lang.Boolean::class.jvmClass
			"float" -> java.lang.Float::class.jvmClass
			"short" -> java.lang.Short::class.jvmClass
			else -> jClass
		} as Class<T>
	}

@Suppress("UNCHECKED_CAST")
val <T : Any> Class<T>.kotlin: KClass<T> inline get() = v_2.b(this) as KClass<T>
