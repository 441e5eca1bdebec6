// Stand-in for the maker's class FileOperation: an executor that works with the file named by its
// "file" parameter.
package net.tornetro.executors.modules.core.common.io;

import java.nio.file.Path;

import net.tornetro.executors.api.Executor;

public abstract class FileOperation extends Executor {
    public static final String INPUT_FILE = "file";

    private String file = "";

    public FileOperation setFile(String file) {
        this.file = nonNull(file);
        return this;
    }

    /**
     * The "file" input, when given, names the file instead of the parameter.
     */
    public void addFileOperationPorts() {
        addInputScalar(INPUT_FILE);
    }

    /**
     * A relative path is resolved against the current directory.
     */
    public Path completeFilePath() {
        final String name = getInputScalar(INPUT_FILE, true).isInitialized() ?
                getInputScalar(INPUT_FILE, true).getValue() : file;
        return Path.of(name.trim()).toAbsolutePath();
    }
}
