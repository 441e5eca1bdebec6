/*
 * Runs the sphere-polyhedra-to-voxels executor through Host.run on a 21x21x21 grid and checks the
 * written matrix, the result types, the distance maps and the argument errors. The helper with
 * puts GRID in front of each argument list and concat appends more options to such a list. kindSet
 * builds a kind set file by chaining runs of the kinds executors. row reads the central x row of
 * one channel of an output port.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.voxels;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.file;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.executors.api.Executor;
import net.tornetro.json.Jsons;

class VoxelsTest {
    /**
     * Executor name passed to run in every test.
     */
    private static final String V = "voxels.ConvertSpherePolyhedraToVoxels";
    // 21x21x21 voxels with the origin at the centre voxel (10, 10, 10)
    private static final String[] GRID = {"dimX=21", "dimY=21", "dimZ=21", "percents=true"};

    @Test
    void sphereOfRadius5FillsItsVolumeInTheWrittenMatrix(@TempDir Path dir) throws Exception {
        // A single sphere of radius 5 centred at the origin, whose voxel is (10, 10, 10); the
        // output port is written to a text file.
        run(V, with("--input", "xyzr=" + file(dir, "xyzr.txt", "0 0 0 5"),
                "--output", "output=" + dir.resolve("voxels.txt")));
        final List<String> lines = Files.readAllLines(dir.resolve("voxels.txt"));
        // The header gives the dimensions, the channel count and the element type.
        assertEquals("21x21x21, 1 channels, boolean", lines.get(0));
        assertEquals("0 0 0 0 0 1 1 1 1 1 1 1 1 1 1 1 0 0 0 0 0", lines.get(1 + 10 * 21 + 10));
        // Counts the "1" tokens in every line after the header, that is the voxels inside the
        // sphere; the expected 4/3*pi*125 is about 523.6 and the tolerance about 78.5.
        final long inside = lines.stream().skip(1).flatMap(line -> Arrays.stream(line.split(" ")))
                .filter("1"::equals).count();
        // a voxel grid may gain or lose about one voxel on each of the ~pi*r^2 rows crossing the sphere
        assertEquals(4.0 / 3.0 * Math.PI * 125, inside, Math.PI * 25);
    }

    @Test
    void resultTypesGiveOnesIndexesLabelsAndColours(@TempDir Path dir) throws Exception {
        // kind A (label 7, red) at voxel x=10, kind B (label 200) at x=16, a kind-0 sphere at x=4
        final String kindSet = kindSet(dir, "label=7 color=#FF0000", "label=200 color=#00FF80");
        // Collects numeric_id of kinds A and B in order, so that kinds.txt gives sphere 0 kind A,
        // sphere 1 kind B and sphere 2 kind 0.
        final List<String> ids = Jsons.reqJsonObjects(Jsons.toJson(Files.readString(Path.of(kindSet))), "kinds")
                .stream().map(kind -> kind.get("numeric_id").toString()).toList();
        // Spheres of radius 2 at x=0, 6 and -6 have centre voxels 10, 16 and 4, and each covers 5
        // voxels of the row.
        final String[] set = with("--input", "xyzr=" + file(dir, "xyzr.txt", "0 0 0 2\n6 0 0 2\n-6 0 0 2"),
                "--input", "kinds=" + file(dir, "kinds.txt", ids.get(0) + "\n" + ids.get(1) + "\n0"),
                "--input", "kind_set=" + kindSet);
        // By default the kind-0 sphere at voxels 2..6 is not drawn, while A covers 8..12 and B
        // covers 14..18.
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0),
                row(run(V, set), "output", 0));
        // Indexes start at 1, so 0 stays free for empty voxels; processUnknownAndSystemKinds=true
        // lets the kind-0 sphere appear, as index 3.
        assertArrayEquals(row(0, 0, 3, 3, 3, 3, 3, 0, 1, 1, 1, 1, 1, 0, 2, 2, 2, 2, 2, 0, 0),
                row(run(V, concat(set, "resultType=OBJECT_INDEX", "processUnknownAndSystemKinds=true")), "output", 0));
        final Executor label = run(V, concat(set, "resultType=LABEL"));
        // Labels 7 and 200 fit into unsigned bytes, so the matrix is byte.
        assertEquals(byte.class, label.getMat().toMultiMatrix().elementType());
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 0, 200, 200, 200, 200, 200, 0, 0),
                row(label, "output", 0));
        // onlyKinds=B drops the A sphere, so only the 200 labels remain.
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 200, 200, 200, 200, 0, 0),
                row(run(V, concat(set, "resultType=LABEL", "onlyKinds=B")), "output", 0));
        final Executor color = run(V, concat(set, "resultType=COLOR"));
        // One channel per colour component; #FF0000 gives A (255, 0, 0) and #00FF80 gives B (0,
        // 255, 128), checked channel by channel.
        assertEquals(3, color.getMat().toMultiMatrix().numberOfChannels());
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 0),
                row(color, "output", 0));
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 255, 255, 255, 0, 0),
                row(color, "output", 1));
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 128, 128, 128, 128, 128, 0, 0),
                row(color, "output", 2));
    }

    @Test
    void distanceMapGrowsWithTheDistanceFromTheSurface(@TempDir Path dir) throws Exception {
        final String sphere = "xyzr=" + file(dir, "xyzr.txt", "0 0 0 5");
        // Signed distance from the surface: -5 at the centre voxel 10, 0 at x=5 and x=15, and +5
        // at both ends of the row.
        assertArrayEquals(row(5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5),
                row(run(V, with("--input", sphere, "distanceMetric=KERNEL_DISTANCE", "distancesMode=ALL_MATRIX")),
                        "distance_map", 0));
        // Same distances, but voxels outside the sphere stay 0.
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, -1, -2, -3, -4, -5, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0),
                row(run(V, with("--input", sphere, "distanceMetric=KERNEL_DISTANCE",
                        "distancesMode=ONLY_INSIDE_OBJECTS")), "distance_map", 0));
        // the power of a point d^2-r^2 up to 20: the sphere is dilated to reach x=4 and x=16, but not x=3
        final Executor power = run(V, with("--input", sphere, "distanceMetric=KERNEL_POWER_OF_POINT",
                "distancesMode=ALL_MATRIX_UNTIL_MAX_DISTANCE", "maxDistanceToObjects=20"));
        // At x=4 the distance to the centre is 6, so 36-25=11 <= 20 is kept; at x=3 it is 49-25=24
        // > 20, so that voxel stays 0.
        assertArrayEquals(row(0, 0, 0, 0, 11, 0, -9, -16, -21, -24, -25, -24, -21, -16, -9, 0, 11, 0, 0, 0, 0),
                row(power, "distance_map", 0));
        // The output is the sphere dilated to every voxel reached within the maximal distance:
        // x=4..16.
        assertArrayEquals(row(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0),
                row(power, "output", 0));
        // every voxel goes to the nearest of two spheres; the equidistant x=13 goes to the greater index
        assertArrayEquals(row(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2),
                row(run(V, with("--input", "xyzr=" + file(dir, "two.txt", "0 0 0 2\n6 0 0 2"),
                        "resultType=OBJECT_INDEX", "distanceMetric=KERNEL_DISTANCE", "distancesMode=ALL_MATRIX")),
                        "output", 0));
    }

    @Test
    void labelsAndColoursNeedAKindSetAndColoursNeedLabelsOf0To255(@TempDir Path dir) throws Exception {
        final String sphere = "xyzr=" + file(dir, "xyzr.txt", "0 0 0 5");
        // LABEL without a kind_set input fails.
        assertMessage("kind_set must be specified", () -> run(V, with("--input", sphere, "resultType=LABEL")));
        final String large = kindSet(dir, "label=256");
        // A label of 256 does not fit a byte, so the label matrix becomes short.
        assertEquals(short.class, run(V, with("--input", sphere, "--input", "kind_set=" + large,
                "resultType=LABEL")).getMat().toMultiMatrix().elementType());
        // COLOR accepts only labels 0..255: 256 above the range and -1 below it are both rejected.
        assertMessage("Too large label 256", () -> run(V, with("--input", sphere, "--input", "kind_set=" + large,
                "resultType=COLOR")));
        final String negative = kindSet(dir, "label=-1");
        assertMessage("Negative label -1", () -> run(V, with("--input", sphere, "--input", "kind_set=" + negative,
                "resultType=COLOR")));
    }

    private static String[] concat(String[] first, String... more) {
        // Copies first with room for more, then appends more after it.
        final String[] result = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, result, first.length, more.length);
        return result;
    }

    private static String[] with(String... args) {
        // GRID comes first, so every run uses the 21^3 grid with percents=true.
        return concat(GRID, args);
    }

    /**
     * A kind set made by the kinds executors: sphere kinds A, B, ... with these extra parameters.
     */
    private static String kindSet(Path parent, String... kinds) throws Exception {
        // A fresh directory for each call, so that two kind sets made in one test do not overwrite
        // each other's kinds.json files.
        final Path dir = Files.createTempDirectory(parent, "kinds");
        Path set = dir.resolve("kinds.json");
        // Starts from an empty set; each loop step reads the previous file and writes
        // kinds<k>.json with a new sphere kind of radius 2, an id of 'A'+k and the extra
        // parameters split on spaces.
        run("kinds.CreateSpherePolyhedronKindSet", "--output", "kind_set=" + set);
        for (int k = 0; k < kinds.length; k++) {
            final Path next = dir.resolve("kinds" + k + ".json");
            run("kinds.AddSpherePolyhedronKind", concat(new String[]{"kindClass=SPHERE", "id=" + (char) ('A' + k),
                    "r=2", "--input", "kind_set=" + set, "--output", "kind_set=" + next}, kinds[k].split(" ")));
            set = next;
        }
        // Path of the last file in the chain, which holds every kind added.
        return set.toString();
    }

    private static double[] row(double... values) {
        // Lets expected rows be written as a plain list of numbers.
        return values;
    }

    /**
     * The central row (y=10, z=10) of a port's channel.
     */
    private static double[] row(Executor executor, String port, int channel) {
        // A copy of the whole channel as a primitive Java array whose element type varies by
        // result type, so it is read through reflection.
        final Object array = executor.getMat(port).toMultiMatrix().channel(channel).array().toJavaArray();
        final double[] result = new double[21];
        for (int x = 0; x < 21; x++) {
            // Flat index (z*21 + y)*21 + x with y = z = 10, so x varies fastest.
            final Object v = java.lang.reflect.Array.get(array, (10 * 21 + 10) * 21 + x);
            // Booleans map to 1 or 0, and bytes are masked so that label 200, stored as the byte
            // -56, reads as 200.
            result[x] = v instanceof Boolean b ? (b ? 1 : 0)
                    : v instanceof Byte b ? b & 0xFF : ((Number) v).doubleValue();
        }
        return result;
    }

    private static void assertMessage(String expected, org.junit.jupiter.api.function.Executable run) {
        // The run must throw IllegalArgumentException, and its message must contain the expected
        // text; otherwise the message is shown in the failure.
        final String message = assertThrows(IllegalArgumentException.class, run).getMessage();
        assertTrue(message.contains(expected), message);
    }
}
