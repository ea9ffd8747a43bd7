package app.filesystem.state

import expo.modules.filesystem.FileSystemPath

/**
 * Either no path ([Empty]) or a [FileSystemPath] ([Present]).
 */
sealed class PathState {
  object Empty : PathState()

  /**
   * Not a data class, so equal paths don't make equal states.
   */
  class Present(val path: FileSystemPath) : PathState()
}
