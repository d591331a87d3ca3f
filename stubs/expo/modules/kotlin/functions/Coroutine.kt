// Stand-in for the Expo modules host: `AsyncFunction(name) Coroutine { suspend args -> }`, a function
// whose body runs as a coroutine.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.FunctionData
import kotlin.reflect.typeOf

@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) {
    builder.functions[name] = FunctionData(listOf(typeOf<P0>())) { body(it[0] as P0) }
}

@Suppress("UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0, P1) -> R) {
    builder.functions[name] = FunctionData(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
}
