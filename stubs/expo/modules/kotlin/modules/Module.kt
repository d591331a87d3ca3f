// Stand-in for the Expo modules host (expo-modules-core): the module base class, its app context and
// the ModuleDefinition builder, with only what VpnRuntimeModule uses. The host (the example) sets
// appContext.reactContext and calls functions by name with JS-like arguments.
package expo.modules.kotlin.modules

import android.content.Context
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AppContext {
    var reactContext: Context? = null
}

abstract class Module {
    var appContext = AppContext()

    abstract fun definition(): ModuleDefinitionData

    // Functions with arguments. Declared here, apart from the builder's own no-argument form, so that a
    // lambda without parameters resolves to that form.
    @Suppress("UNCHECKED_CAST")
    inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = FunctionData(listOf(typeOf<P0>())) { body(it[0] as P0) }
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
        functions[name] = FunctionData(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
    }

    /** The host's call: the function's result, or the exception it ended with. */
    suspend fun call(name: String, args: List<Any?>): Any? {
        val function = definition().functions[name] ?: throw NoSuchMethodException("$name is not a function of this module")
        if (args.size != function.types.size) {
            throw IllegalArgumentException("$name takes ${function.types.size} arguments, got ${args.size}")
        }
        args.forEachIndexed { index, value -> checkArgument(name, index, value, function.types[index]) }
        return function.body(args)
    }

    private fun checkArgument(name: String, index: Int, value: Any?, type: KType) {
        val expected = (type.classifier as? kotlin.reflect.KClass<*>)?.javaObjectType ?: return
        if (value == null && !type.isMarkedNullable || value != null && !expected.isInstance(value)) {
            throw IllegalArgumentException("Argument $index of $name must be $type, got ${value?.javaClass?.simpleName ?: "null"}")
        }
    }
}

class FunctionData(val types: List<KType>, val body: suspend (List<Any?>) -> Any?)

class ModuleDefinitionData(val name: String, val functions: Map<String, FunctionData>)

class AsyncFunctionBuilder(val name: String, val builder: ModuleDefinitionBuilder)

class ModuleDefinitionBuilder {
    var name = ""
    val functions = linkedMapOf<String, FunctionData>()

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, this)

    inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) {
        functions[name] = FunctionData(emptyList()) { body() }
    }

}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
    val builder = ModuleDefinitionBuilder().apply(block)
    return ModuleDefinitionData(builder.name, builder.functions)
}
