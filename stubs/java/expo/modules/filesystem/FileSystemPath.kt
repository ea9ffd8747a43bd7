// Stand-in for Expo FileSystem's FileSystemPath (host program, see README): a type only.
package expo.modules.filesystem

abstract class FileSystemPath
