// Stand-in for the JS bridge's promise, which a JS caller hands in and the engine settles once.
package bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
