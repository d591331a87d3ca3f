/*
 * Represents either no path or exactly one held file system path.
 */
package app.filesystem.state

import expo.modules.filesystem.FileSystemPath

sealed class PathState {
    object Empty : PathState()
    class WithPath(val path: FileSystemPath) : PathState()
}
