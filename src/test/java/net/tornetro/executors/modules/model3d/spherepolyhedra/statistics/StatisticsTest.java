package net.tornetro.executors.modules.model3d.spherepolyhedra.statistics;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.executors.api.Executor;

class StatisticsTest {
    @Test
    void threeSpheresInARowTwoOfThemTouching(@TempDir Path dir) throws Exception {
        // unit spheres at x = 0 (a system object of kind 0), 2 and 5: only the first two touch
        addSphere(dir, null, "x=0", "kindId=");
        addSphere(dir, "1", "x=2", "kindId=S");
        addSphere(dir, "2", "x=5", "kindId=S");
        final Executor e = run("statistics.SimpleSpherePolyhedraInfo",
                ports("--input", dir, "3").toArray(String[]::new));
        assertEquals("3", e.getScalar("number_of_objects").getValue());
        // one row per neighbour, then the closing row (n-1, n-1)
        assertArrayEquals(new int[]{0, 1, 1, 0, 2, 2}, e.getNumbers("graph").toIntArray());
        assertArrayEquals(new int[]{1, 1, 0}, e.getNumbers("numbers_of_neighbours").toIntArray());
        assertEquals(2.0 / 3.0, Double.parseDouble(e.getScalar("average_number_of_neighbours").getValue()), 1e-12);
        assertArrayEquals(new double[]{-1, 6, -1, 1, -1, 1}, e.getNumbers("parallelepiped").toDoubleArray(), 1e-6);
        assertArrayEquals(new double[]{1, 6, -1, 1, -1, 1},
                e.getNumbers("parallelepiped_without_system").toDoubleArray(), 1e-6);
        assertEquals(3 * 4.0 / 3.0 * Math.PI, Double.parseDouble(e.getScalar("summary_volume").getValue()), 1e-6);
    }

    /**
     * Adds a unit sphere to the set of objects in the files named by input (none for null), writing
     * the set with one more object.
     */
    private static void addSphere(Path dir, String input, String... params) throws Exception {
        final List<String> args = new ArrayList<>(List.of(params));
        if (input != null) {
            args.addAll(ports("--input", dir, input));
        }
        args.addAll(ports("--output", dir, input == null ? "1" : String.valueOf(Integer.parseInt(input) + 1)));
        run("objects.AddSpherePolyhedron", args.toArray(String[]::new));
    }

    private static List<String> ports(String direction, Path dir, String name) {
        final List<String> result = new ArrayList<>();
        for (String port : List.of("xyzr", "generatrix_sets", "kinds")) {
            result.addAll(List.of(direction, port + "=" + dir.resolve(name + "." + port)));
        }
        return result;
    }
}
