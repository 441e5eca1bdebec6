/*
 * Tests for the objects executors, which work on a set of objects held in parallel ports: "xyzr"
 * holds 4 numbers per object (centre and radius), "kinds" holds one kind id per object with 0 for
 * system objects, and "generatrix_sets" holds the segments. The helpers write input files through
 * Host.file, build a kind set through a chain of kinds runs, append arguments, and read numeric
 * output ports. The tests check initial walls, reproducible random creation, adding, copying,
 * filtering and transforming objects. They also check that malformed sets and invalid radii are
 * refused.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.file;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.read;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.executors.api.Executor;
import net.tornetro.math.geometry.CollinearityException;

class ObjectsTest {
    // spheres only (no generatrix sets): a system object, then kinds S (83) and C (67)
    private static final String XYZR = "0 0 0 1\n1 0 0 1.5\n2 0 0 2\n3 0 0 2.5\n4 0 0 3\n";
    /**
     * One id per line, aligned with the lines of XYZR, so object 0 is the system object and
     * objects 1 to 4 alternate between S and C.
     */
    private static final String KINDS = "0\n83\n67\n83\n67\n";

    /**
     * Builds kinds0.json empty, then runs one add for each parameter string, reading kinds k and
     * writing kinds k+1. It returns the path of the last file, which is kinds0.json when no kinds
     * are given and kinds1.json for one kind.
     */
    private static String kindSet(Path dir, String... kinds) throws Exception {
        String file = dir.resolve("kinds0.json").toString();
        run("kinds.CreateSpherePolyhedronKindSet", "--output", "kind_set=" + file);
        for (int k = 0; k < kinds.length; k++) {
            final String next = dir.resolve("kinds" + (k + 1) + ".json").toString();
            // The whole argument line is split on single spaces, so a parameter string must
            // separate its parameters with one space and no value may contain a space.
            final String[] args = (kinds[k] + " --input kind_set=" + file + " --output kind_set=" + next).split(" ");
            run("kinds.AddSpherePolyhedronKind", args);
            file = next;
        }
        return file;
    }

    /**
     * Returns the two --input arguments for the xyzr and kinds ports, both written under dir with
     * `name` as their prefix.
     */
    private static String[] set(Path dir, String name, String xyzr, String kinds) throws Exception {
        return new String[]{"--input", "xyzr=" + file(dir, name + "_xyzr", xyzr),
                "--input", "kinds=" + file(dir, name + "_kinds", kinds)};
    }

    private static String[] concat(String[] a, String... b) {
        final String[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static double[] numbers(Executor executor, String port) {
        return executor.getNumbers(port).toDoubleArray();
    }

    /**
     * Takes every fourth value from index 3 on. For XYZR this gives 1, 1.5, 2, 2.5 and 3.
     */
    private static double[] radii(Executor executor) {
        final double[] xyzr = numbers(executor, "xyzr");
        final double[] result = new double[xyzr.length / 4];
        for (int k = 0; k < result.length; k++) {
            result[k] = xyzr[4 * k + 3];
        }
        return result;
    }

    @Test
    void initialObjectsAreTheBoxWallsAndBottomAndNoneForAHeap(@TempDir Path dir) throws Exception {
        // A 10 by 8 by 6 box gives 5 wall objects with kind 0. Its parallelepiped is centred in x
        // and y and spans 0 to sizeK in z.
        run("geometries.CreateVerticalRectangularBoxGeometry", "sizeI=10", "sizeJ=8", "sizeK=6",
                "--output", "packing_geometry=" + dir.resolve("box.json"));
        final Executor box = run("objects.CreateInitialSpherePolyhedra",
                "--input", "packing_geometry=" + dir.resolve("box.json"),
                "--output", "parallelepiped=" + dir.resolve("p"));
        assertEquals("5", box.getScalar("number_of_objects").getValue());
        assertArrayEquals(new double[5], numbers(box, "kinds"));
        assertArrayEquals(new double[]{-5, 5, -4, 4, 0, 6}, numbers(box, "parallelepiped"));
        run("geometries.CreateSphericalHeapGeometry", "--output", "packing_geometry=" + dir.resolve("heap.json"));
        // A heap geometry has no walls, so no initial objects are created.
        assertEquals("0", run("objects.CreateInitialSpherePolyhedra",
                "--input", "packing_geometry=" + dir.resolve("heap.json")).getScalar("number_of_objects").getValue());
    }

    @Test
    void randomObjectsOfBothKindsAreReproducible(@TempDir Path dir) throws Exception {
        // S is a sphere of radius 2 and C is a cube with a=3.
        final String kindSet = kindSet(dir, "kindClass=SPHERE id=S r=2", "kindClass=CUBE id=C a=3");
        final String[] args = {"numberOfSpherePolyhedra=20", "randSeed=7", "--input", "kind_set=" + kindSet,
                "--output", "numbers_of_generatrix_segments=" + dir.resolve("n")};
        final Executor first = run("objects.CreateRandomSpherePolyhedra", args);
        final double[] kinds = numbers(first, "kinds");
        final double[] segments = numbers(first, "numbers_of_generatrix_segments");
        final double[] radii = radii(first);
        assertTrue(Arrays.stream(kinds).anyMatch(id -> id == 83) && Arrays.stream(kinds).anyMatch(id -> id == 67));
        // A sphere has its radius and no segments. A cube has radius 0 and 3 generatrix segments.
        for (int k = 0; k < 20; k++) {
            assertEquals(kinds[k] == 83 ? 2.0 : 0.0, radii[k]);
            assertEquals(kinds[k] == 83 ? 0.0 : 3.0, segments[k]);
        }
        // The same arguments, including randSeed=7, must give the same positions and generatrix
        // sets.
        final Executor second = run("objects.CreateRandomSpherePolyhedra", args);
        assertArrayEquals(numbers(first, "xyzr"), numbers(second, "xyzr"));
        assertArrayEquals(numbers(first, "generatrix_sets"), numbers(second, "generatrix_sets"));
        // onlyKinds=C limits creation to cubes, so each of the 3 objects gets id 67.
        assertArrayEquals(new double[]{67, 67, 67}, numbers(run("objects.CreateRandomSpherePolyhedra",
                "numberOfSpherePolyhedra=3", "onlyKinds=C", "--input", "kind_set=" + kindSet), "kinds"));
    }

    @Test
    void oneRandomCubeGivesThreeSegmentsAndItsColor(@TempDir Path dir) throws Exception {
        final Executor cube = run("objects.CreateRandomSpherePolyhedron", "randSeed=1",
                "--input", "kind_set=" + kindSet(dir, "kindClass=CUBE id=C a=3 color=#00FF00"));
        final double[] segments = numbers(cube, "segments");
        assertEquals(9, segments.length);
        // Each of the 3 segments must have length 1.5, which is half of a=3.
        for (int k = 0; k < 9; k += 3) {
            assertEquals(1.5, Math.sqrt(segments[k] * segments[k] + segments[k + 1] * segments[k + 1]
                    + segments[k + 2] * segments[k + 2]), 1e-6);
        }
        assertEquals(0.0, cube.getScalar("radius").toDouble());
        assertEquals("#00FF00", cube.getScalar("color").getValue());
    }

    @Test
    void generatrixSetTakesTheRadiusInputAndIsAddedAsAnObject(@TempDir Path dir) throws Exception {
        // The radius file gives 0.5 while the parameter gives 3. The xyzr checked below has radius
        // 0.5, so the input port wins.
        run("objects.CreateGeneratrixSet", "radius=3",
                "--input", "segments=" + file(dir, "segments", "1 0 0\n0 2 0\n"),
                "--input", "radius=" + file(dir, "radius", "0.5"),
                "--output", "generatrix_set=" + dir.resolve("set"));
        final Executor added = run("objects.AddSpherePolyhedron", "x=1", "y=2", "z=3", "kindId=C",
                "--input", "generatrix_set=" + dir.resolve("set"),
                "--output", "parallelepiped=" + dir.resolve("p"));
        assertArrayEquals(new double[]{1, 2, 3, 0.5}, numbers(added, "xyzr"));
        // Centre (1,2,3) widened by the segments and the radius 0.5: x is 1-1-0.5=-0.5 to 2.5, y
        // is 2-2-0.5=-0.5 to 4.5, z is 3±0.5.
        assertArrayEquals(new double[]{-0.5, 2.5, -0.5, 4.5, 2.5, 3.5}, numbers(added, "parallelepiped"));
    }

    @Test
    void sphereIsAddedToAnExistingSetWhoseBoxStaysWhole(@TempDir Path dir) throws Exception {
        // The five objects of XYZR come first, so the added sphere is object 5 and fills xyzr
        // values 20 to 23.
        final Executor added = run("objects.AddSpherePolyhedron", concat(set(dir, "in", XYZR, KINDS),
                "x=10", "r=0.5", "kindId=S", "--output", "parallelepiped=" + dir.resolve("p")));
        assertArrayEquals(new double[]{10, 0, 0, 0.5}, Arrays.copyOfRange(numbers(added, "xyzr"), 20, 24));
        assertEquals(83.0, numbers(added, "kinds")[5]);
        // The box covers every object, including the system object 0. Its x starts at 0-1=-1 and
        // ends at 10+0.5=10.5, and y and z reach ±3 from the sphere at x=4 with r=3.
        assertArrayEquals(new double[]{-1, 10.5, -3, 3, -3, 3}, numbers(added, "parallelepiped"));
    }

    @Test
    void rangeOfAddedObjectsIsAppendedWithIndexesAndKindSet(@TempDir Path dir) throws Exception {
        final String kindSet = kindSet(dir, "kindClass=SPHERE id=S r=2");
        // fromIndex=1 and toIndex=3 take added objects 1 and 2, with the end excluded, and append
        // them after the single existing sphere.
        final Executor added = run("objects.AddSpherePolyhedra", "fromIndex=1", "toIndex=3",
                "--input", "xyzr=" + file(dir, "xyzr", "-5 0 0 1\n"),
                "--input", "added_xyzr=" + file(dir, "added_xyzr", XYZR),
                "--input", "added_kinds=" + file(dir, "added_kinds", KINDS),
                "--input", "kind_set=" + kindSet, "--output", "kind_set=" + dir.resolve("out.json"),
                "--output", "parallelepiped=" + dir.resolve("p"));
        assertArrayEquals(new double[]{-5, 0, 0, 1, 1, 0, 0, 1.5, 2, 0, 0, 2}, numbers(added, "xyzr"));
        // The existing sphere had no kinds input and gets kind 0.
        assertArrayEquals(new double[]{0, 83, 67}, numbers(added, "kinds"));
        assertEquals("3", added.getScalar("number_of_objects").getValue());
        assertArrayEquals(new double[]{0, 1, 2}, numbers(added, "containing_object_indexes"));
        assertArrayEquals(new double[]{0, 1, 2}, numbers(added, "first_sphere_polyhedron_indexes"));
        // x runs from -5-1=-6 to 2+2=4, and y and z run ±2 from the largest radius, 2.
        assertArrayEquals(new double[]{-6, 4, -2, 2, -2, 2}, numbers(added, "parallelepiped"));
        // The kind set is passed through unchanged: kinds1.json is the input written by kindSet.
        assertEquals(read(dir, "kinds1.json"), read(dir, "out.json"));
    }

    @Test
    void copyPassesTheSetThrough(@TempDir Path dir) throws Exception {
        final Executor copy = run("objects.CopySpherePolyhedra", concat(set(dir, "in", XYZR, KINDS),
                "--output", "xyzr=" + dir.resolve("xyzr")));
        // The written xyzr file has the same text as the input.
        assertEquals(XYZR, read(dir, "xyzr"));
        assertArrayEquals(new double[]{0, 83, 67, 83, 67}, numbers(copy, "kinds"));
    }

    @Test
    void filterKeepsObjectsByIndexKindAndStatistic(@TempDir Path dir) throws Exception {
        final String[] in = set(dir, "in", XYZR, KINDS);
        // the index range excludes its end
        assertArrayEquals(new double[]{1, 2, 2.5}, radii(run("objects.FilterSpherePolyhedra",
                concat(in, "retainedFromIndex=2", "retainedToIndex=4"))));
        assertArrayEquals(new double[]{1, 1.5, 2.5}, radii(run("objects.FilterSpherePolyhedra",
                concat(in, "onlyKinds=S"))));
        assertArrayEquals(new double[]{1.5, 2.5}, radii(run("objects.FilterSpherePolyhedra",
                concat(in, "onlyKinds=S", "removeUnknownAndSystemKinds=true"))));
        // bounds are exclusive
        assertArrayEquals(new double[]{1, 2, 2.5}, radii(run("objects.FilterSpherePolyhedra",
                concat(in, "retainedMin=1.5", "retainedMax=3"))));
        // volumes 14.1, 33.5, 65.4, 113.1
        assertArrayEquals(new double[]{1, 2, 2.5}, radii(run("objects.FilterSpherePolyhedra",
                concat(in, "statistics=SUMMARY_VOLUME", "retainedMin=20", "retainedMax=100"))));
    }

    @Test
    void transformShiftsAndChangesRadiiOfChosenKinds(@TempDir Path dir) throws Exception {
        // Only the C objects 2 and 4 move by 1 in y and grow by 0.5 in radius. The S objects and
        // the system object keep their values.
        final Executor transformed = run("objects.TransformSpherePolyhedra",
                concat(set(dir, "in", XYZR, KINDS), "shiftY=1", "dr=0.5", "onlyKinds=C"));
        assertArrayEquals(new double[]{0, 0, 0, 1, 1, 0, 0, 1.5, 2, 1, 0, 2.5, 3, 0, 0, 2.5, 4, 1, 0, 3.5},
                numbers(transformed, "xyzr"));
        assertEquals("5", transformed.getScalar("number_of_objects").getValue());
    }

    @Test
    void transformFormulaSeesShiftedCentreOriginalRadiusAndKind(@TempDir Path dir) throws Exception {
        final String[] in = set(dir, "in", XYZR, KINDS);
        // For S the increase equals r, so 1.5 gives 3 and 2.5 gives 5. For C, x is read after the
        // shift, so x=12 adds 1.2 to reach 3.2 and x=14 adds 1.4 to reach 4.4. The system object
        // stays 1.
        assertArrayEquals(new double[]{1, 3, 3.2, 5, 4.4}, radii(run("objects.TransformSpherePolyhedra",
                concat(in, "shiftX=10", "dr=kind == 'S' ? r : x / 10"))), 1e-12);
        // The system object gets dr=1 and reaches 2. Every other object gets dr=-r-1, ending at
        // -1, and is raised to minRadius 0.25.
        assertArrayEquals(new double[]{2, 0.25, 0.25, 0.25, 0.25}, radii(run("objects.TransformSpherePolyhedra",
                concat(in, "dr=kindId == 0 ? 1 : -r - 1", "minRadius=0.25", "processUnknownAndSystemKinds=true"))));
    }

    @Test
    void badSetsAndRadiiAreRefused(@TempDir Path dir) {
        // The count of xyzr numbers must be a multiple of 4 (3 and 5 are refused), a radius must
        // not be negative, and a formula giving the square root of -1 for r=1 is refused.
        assertThrows(IllegalArgumentException.class, () -> run("objects.TransformSpherePolyhedra",
                "--input", "xyzr=" + file(dir, "xyz", "0 0 0\n")));
        assertThrows(IllegalArgumentException.class, () -> run("objects.FilterSpherePolyhedra",
                "--input", "xyzr=" + file(dir, "xyzrw", "0 0 0 1 1\n")));
        assertThrows(IllegalArgumentException.class, () -> run("objects.FilterSpherePolyhedra",
                "--input", "xyzr=" + file(dir, "negative", "0 0 0 -1\n")));
        assertThrows(IllegalArgumentException.class, () -> run("objects.TransformSpherePolyhedra", "dr=Math.sqrt(-r)",
                "--input", "xyzr=" + file(dir, "xyzr", "0 0 0 1\n")));
        // segments (1, 0, 0) and (2, 0, 0) of a serialized set are collinear
        assertThrows(CollinearityException.class, () -> run("objects.AddSpherePolyhedron",
                "--input", "generatrix_set=" + file(dir, "set", "2 -23 0\n8388608 0 0\n16777216 0 0\n")));
    }
}
