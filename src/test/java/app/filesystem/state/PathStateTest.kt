/*
 * Checks that a `when` over PathState with no else branch maps both the Empty object and a
 * WithPath value, reading the wrapped path string.
 */
package app.filesystem.state

import expo.modules.filesystem.FileSystemPath
import org.junit.Assert.assertEquals
import org.junit.Test

class PathStateTest {
    private fun describe(state: PathState) = when (state) {
        PathState.Empty -> "empty"
        is PathState.WithPath -> "path ${state.path.path}"
    }

    @Test
    fun whenCoversBothStates() {
        assertEquals(listOf("empty", "path /data/files/a.txt"), listOf(PathState.Empty, PathState.WithPath(FileSystemPath("/data/files/a.txt"))).map(::describe))
    }
}
