// Stand-in for expo-file-system's path type, which PathState holds.
package expo.modules.filesystem

class FileSystemPath(val path: String)
