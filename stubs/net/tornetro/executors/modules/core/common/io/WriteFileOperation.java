// Stand-in for the maker's class WriteFileOperation: a FileOperation that writes its file.
package net.tornetro.executors.modules.core.common.io;

public abstract class WriteFileOperation extends FileOperation {
}
