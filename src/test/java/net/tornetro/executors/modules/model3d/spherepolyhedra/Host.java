package net.tornetro.executors.modules.model3d.spherepolyhedra;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.tornetro.executors.api.Executor;
import net.tornetro.executors.api.ExecutorRunner;

/**
 * Runs executors the way a user does, through the host stand-in's command line.
 */
public final class Host {
    private Host() {
    }

    /**
     * The executor's class is given relative to this package, e.g. "kinds.AddSpherePolyhedronKind".
     */
    public static Executor run(String executor, String... args) throws Exception {
        final String[] all = new String[args.length + 1];
        all[0] = Host.class.getPackageName() + "." + executor;
        System.arraycopy(args, 0, all, 1, args.length);
        return ExecutorRunner.run(all);
    }

    public static String file(Path dir, String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    public static String read(Path dir, String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }
}
