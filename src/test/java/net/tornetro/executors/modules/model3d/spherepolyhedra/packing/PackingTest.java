/*
 * Tests for TouchingPackSpherePolyhedra, which packs objects of a kind set into a packing
 * geometry, optionally starting from initial objects. The helpers build the kind set and the walls
 * or a single sphere through other executors. `pack` then runs the packing with these inputs and
 * writes the result to the three "packed" files. The results are checked through the count scalars
 * and by deserializing the output ports into SpherePolyhedra. IntersectingNeighboursFinder then
 * checks that objects touch and do not overlap. The tests also cover reproducibility with a seed,
 * required and prohibited neighbour kinds, failure counting, and turning limits given as numbers
 * or formulas.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.packing;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.file;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.executors.api.Executor;
import net.tornetro.model3d.spherepolyhedra.objects.IntersectingNeighboursFinder;
import net.tornetro.model3d.spherepolyhedra.objects.SerializedSpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;

class PackingTest {
    /**
     * Spheres S (r=1), cubes C (a=1) that need a neighbour S, cubes D that may have no neighbour S and
     * cubes E that may have no neighbour S or C; the prohibitions take the default number 0.
     */
    static final String RESTRICTED_KIND_SET = "{\"app\":\"sphere-polyhedra-kinds\",\"kinds\":["
            + "{\"kind\":\"sphere\",\"id\":\"S\",\"r\":1.0},"
            + "{\"kind\":\"cube\",\"id\":\"C\",\"a\":1.0,"
            + "\"restrictions\":[{\"restriction\":\"require-kinds\",\"kinds\":[\"S\"],\"number\":1}]},"
            + "{\"kind\":\"cube\",\"id\":\"D\",\"a\":1.0,"
            + "\"restrictions\":[{\"restriction\":\"prohibit-kinds\",\"kinds\":[\"S\"]}]},"
            + "{\"kind\":\"cube\",\"id\":\"E\",\"a\":1.0,"
            + "\"restrictions\":[{\"restriction\":\"prohibit-kinds\",\"kinds\":[\"S\",\"C\"]}]}]}";

    @Test
    void packsSpheresCubesAndCrossesIntoABoxBuiltByTheChain(@TempDir Path dir) throws Exception {
        final String kindSet = kindSet(dir);
        run("geometries.CreateVerticalRectangularBoxGeometry", "sizeI=5", "sizeJ=5", "sizeK=6",
                "allowOverflow=false", "--output", "packing_geometry=" + dir.resolve("box.json"));
        // Writes the 5 walls of the box to walls.xyzr, walls.generatrix_sets and walls.kinds, and
        // `pack` reads these as its initial objects.
        run("objects.CreateInitialSpherePolyhedra", with(ports("--output", dir, "walls"),
                "--input", "packing_geometry=" + dir.resolve("box.json")));
        // The same array is used for a second pack at the end of the test, so both runs share the
        // seed.
        final String[] params = {"numberOfObjects=30", "randSeed=1", "randomRotation=true",
                "numberOfCheckedPositions=2", "numberOfCreationsBeforeFailure=3"};
        final Executor e = pack(dir, kindSet, dir.resolve("box.json"), "walls", params);
        final int successes = Integer.parseInt(e.getScalar("number_of_successes").getValue());
        // the box is filled up to its top before 30 objects are packed
        assertTrue(successes > 5 && successes < 30, "successes " + successes);
        // number_of_objects counts the 5 walls plus each success, and every attempt is either a
        // success or a failure.
        assertEquals(5 + successes, Integer.parseInt(e.getScalar("number_of_objects").getValue()));
        assertEquals(Integer.parseInt(e.getScalar("number_of_attempts").getValue()),
                successes + Integer.parseInt(e.getScalar("number_of_failures").getValue()));
        // first=5 skips the walls, since they are not packed and need not touch anything.
        assertTouchingWithoutOverlap(objects(e), 5);
        // one line per sphere-polyhedron: the 5 walls are system objects, then the packed kinds
        final String[] friendly = e.getScalar("friendly_kinds_list").getValue().split("\n");
        assertEquals(e.getNumbers("kinds").n(), friendly.length);
        for (int k = 0; k < friendly.length; k++) {
            // The walls are listed as "0x0" and the packed objects by their kind ids.
            assertTrue(k < 5 ? friendly[k].equals("0x0") : List.of("S", "C", "X").contains(friendly[k]),
                    friendly[k]);
        }
        // allowOverflow is false: every packed object stays within the walls and below the top
        final double[] p = e.getNumbers("parallelepiped_without_system").toDoubleArray();
        final double tolerance = 1e-5;
        // The 5 by 5 by 6 box spans ±2.5 in x and y and 0 to 6 in z.
        assertTrue(p[0] >= -2.5 - tolerance && p[1] <= 2.5 + tolerance
                && p[2] >= -2.5 - tolerance && p[3] <= 2.5 + tolerance
                && p[4] >= -tolerance && p[5] <= 6.0 + tolerance, Arrays.toString(p));
        // the same seed repeats the packing, also with several checked positions in parallel
        assertArrayEquals(e.getNumbers("xyzr").toDoubleArray(),
                pack(dir, kindSet, dir.resolve("box.json"), "walls", params).getNumbers("xyzr").toDoubleArray());
    }

    @Test
    void heapGrowsAroundItsCentre(@TempDir Path dir) throws Exception {
        run("geometries.CreateSphericalHeapGeometry", "centerX=100", "centerZ=-50",
                "--output", "packing_geometry=" + dir.resolve("heap.json"));
        // With no initial objects, the first object is placed exactly at the heap centre (100, 0,
        // -50), as the next assertion checks.
        final Executor e = pack(dir, kindSet(dir), dir.resolve("heap.json"), null,
                "numberOfObjects=25", "randSeed=3", "onlyKinds=S", "numberOfCheckedPositions=8");
        final SpherePolyhedra objects = objects(e);
        assertEquals(25, objects.numberOfObjects());
        final double[] xyzr = e.getNumbers("xyzr").toDoubleArray();
        assertArrayEquals(new double[]{100, 0, -50}, Arrays.copyOf(xyzr, 3));
        // the best of the checked positions is the nearest to the centre, so the heap stays around it
        double sx = 0, sy = 0, sz = 0;
        for (int k = 0; k < xyzr.length; k += 4) {
            sx += xyzr[k] - 100;
            sy += xyzr[k + 1];
            sz += xyzr[k + 2] + 50;
        }
        final double n = xyzr.length / 4.0;
        // The mean offset of the 25 centres from the heap centre must be shorter than 1, which is
        // the radius of S.
        assertTrue(Math.sqrt(sx * sx + sy * sy + sz * sz) / n < 1.0,
                "mean shift " + sx / n + ", " + sy / n + ", " + sz / n);
        // first=1, because the object at the centre has no earlier object to touch.
        assertTouchingWithoutOverlap(objects, 1);
    }

    @Test
    void requiredAndProhibitedNeighbourKinds(@TempDir Path dir) throws Exception {
        final String kindSet = file(dir, "restricted.json", RESTRICTED_KIND_SET);
        final Path heap = heapWithOneSphere(dir);
        // Each C cube needs an S neighbour, and the only S is the initial sphere at index 0, so
        // all 6 cubes must touch it.
        final Executor required = pack(dir, kindSet, heap, "sphere",
                "numberOfObjects=6", "randSeed=2", "onlyKinds=C");
        assertEquals("6", required.getScalar("number_of_successes").getValue());
        final IntersectingNeighboursFinder finder = new IntersectingNeighboursFinder(objects(required), false);
        for (int k = 1; k <= 6; k++) {
            finder.findNeighboursOfObject(k);
            // The first neighbour reported for each cube must be the sphere at index 0.
            assertEquals(0, finder.neighbour(0), "cube " + k + " does not touch the sphere");
        }
        // the only possible neighbour is the sphere S: prohibited for D and for E
        for (String kind : List.of("D", "E")) {
            final String only = "onlyKinds=" + kind;
            // With the restrictions, no D or E cube can be placed. Without them, the run with no
            // numberOfObjects packs 10 objects.
            assertEquals("0", pack(dir, kindSet, heap, "sphere", "randSeed=2", only)
                    .getScalar("number_of_successes").getValue(), kind);
            assertEquals("10", pack(dir, kindSet, heap, "sphere", "randSeed=2", only,
                    "usePackingRestrictions=false").getScalar("number_of_successes").getValue(), kind);
        }
    }

    @Test
    void failureCountsWhenAnObjectCannotBePlaced(@TempDir Path dir) throws Exception {
        final String kindSet = file(dir, "restricted.json", RESTRICTED_KIND_SET);
        final Path heap = heapWithOneSphere(dir);
        // cubes D cannot be placed: the packing stops after 3 failed attempts for the first of them
        Executor e = pack(dir, kindSet, heap, "sphere", "numberOfObjects=4", "onlyKinds=D",
                "numberOfCreationsBeforeFailure=3");
        assertEquals(List.of("3", "0", "3"), counts(e));
        assertEquals("1", e.getScalar("number_of_objects").getValue());
        // with 0, each object gets one attempt and the packing goes on
        e = pack(dir, kindSet, heap, "sphere", "numberOfObjects=4", "onlyKinds=D",
                "numberOfCreationsBeforeFailure=0");
        assertEquals(List.of("4", "0", "4"), counts(e));
        // the walls that the packing builds itself into an empty box are not packed objects
        run("geometries.CreateVerticalRectangularBoxGeometry", "--output", "packing_geometry=" + dir.resolve("box.json"));
        e = pack(dir, kindSet, dir.resolve("box.json"), null, "numberOfObjects=2", "onlyKinds=S");
        assertEquals(List.of("2", "2", "0"), counts(e));
        assertEquals("7", e.getScalar("number_of_objects").getValue());
    }

    @Test
    void turningLimitsAsNumbersAndFormulas(@TempDir Path dir) throws Exception {
        final String kindSet = kindSet(dir);
        run("geometries.CreateVerticalRectangularBoxGeometry", "sizeI=6", "sizeJ=6", "sizeK=20",
                "--output", "packing_geometry=" + dir.resolve("box.json"));
        run("objects.CreateInitialSpherePolyhedra", with(ports("--output", dir, "walls"),
                "--input", "packing_geometry=" + dir.resolve("box.json")));
        final Path box = dir.resolve("box.json");
        final List<String> common = List.of("numberOfObjects=8", "randSeed=5", "onlyKinds=S",
                "turnAngleDeviationInDegrees=60");
        // r is the sphere's radius 1, and o the object with 1 element
        final double[] formulas = packXyzr(dir, kindSet, box, common,
                "maxSummaryPath=3*r", "maxNumberOfTurns=4*o.numberOfElements()", "maxNumberOfAttemptsToTurn=2*r");
        assertArrayEquals(formulas, packXyzr(dir, kindSet, box, common,
                "maxSummaryPath=3", "maxNumberOfTurns=4", "maxNumberOfAttemptsToTurn=2"));
        // maxSummaryPath=0 must change the placement, which shows the limits take effect.
        assertFalse(Arrays.equals(formulas, packXyzr(dir, kindSet, box, common,
                "maxSummaryPath=0", "maxNumberOfTurns=4", "maxNumberOfAttemptsToTurn=2")), "no turning");
        // unset limits keep the position finder's own defaults: 1 turn of up to 4 attempts
        assertArrayEquals(packXyzr(dir, kindSet, box, common, "maxSummaryPath=3"), packXyzr(dir, kindSet, box, common,
                "maxSummaryPath=3", "maxNumberOfTurns=1", "maxNumberOfAttemptsToTurn=4"));
    }

    /**
     * A heap around the origin, and the objects "sphere": one unit sphere S at the origin.
     */
    private static Path heapWithOneSphere(Path dir) throws Exception {
        // Default heap around the origin. The sphere is written to the files sphere.xyzr,
        // sphere.generatrix_sets and sphere.kinds, which `pack` reads with initial "sphere".
        run("geometries.CreateSphericalHeapGeometry", "--output", "packing_geometry=" + dir.resolve("heap.json"));
        run("objects.AddSpherePolyhedron", with(ports("--output", dir, "sphere"), "kindId=S"));
        return dir.resolve("heap.json");
    }

    /**
     * Spheres S (r=1), cubes C (a=1.5) and sphere-crosses X made by the kinds executors.
     */
    private static String kindSet(Path dir) throws Exception {
        // Each add reads kinds k and writes kinds k+1, so the returned kinds3.json holds S, C and
        // X in that order.
        run("kinds.CreateSpherePolyhedronKindSet", "--output", "kind_set=" + dir.resolve("kinds0.json"));
        final String[][] kinds = {{"kindClass=SPHERE", "id=S", "r=1"},
                {"kindClass=CUBE", "id=C", "a=1.5", "fraction=0.3"},
                {"kindClass=SPHERE_CROSS", "id=X", "r=0.5", "a=1", "b=1"}};
        for (int k = 0; k < kinds.length; k++) {
            final List<String> args = new ArrayList<>(List.of(kinds[k]));
            args.addAll(List.of("--input", "kind_set=" + dir.resolve("kinds" + k + ".json"),
                    "--output", "kind_set=" + dir.resolve("kinds" + (k + 1) + ".json")));
            run("kinds.AddSpherePolyhedronKind", args.toArray(String[]::new));
        }
        return dir.resolve("kinds" + kinds.length + ".json").toString();
    }

    /**
     * Arguments that read or write (direction "--input" or "--output") a set of objects as 3 files.
     */
    private static String[] ports(String direction, Path dir, String name) {
        final List<String> result = new ArrayList<>();
        for (String port : List.of("xyzr", "generatrix_sets", "kinds")) {
            result.addAll(List.of(direction, port + "=" + dir.resolve(name + "." + port)));
        }
        return result.toArray(String[]::new);
    }

    /**
     * Puts the parameters first and the port arguments after them.
     */
    private static String[] with(String[] ports, String... args) {
        final List<String> result = new ArrayList<>(List.of(args));
        result.addAll(List.of(ports));
        return result.toArray(String[]::new);
    }

    /**
     * Always writes to packed.xyzr, packed.generatrix_sets and packed.kinds, so each call
     * overwrites the previous output. A null `initial` means no initial objects.
     */
    private static Executor pack(Path dir, String kindSet, Path geometry, String initial, String... params)
            throws Exception {
        final List<String> args = new ArrayList<>(List.of(params));
        args.addAll(List.of("--input", "kind_set=" + kindSet, "--input", "packing_geometry=" + geometry));
        if (initial != null) {
            args.addAll(List.of(ports("--input", dir, initial)));
        }
        args.addAll(List.of(ports("--output", dir, "packed")));
        return run("packing.TouchingPackSpherePolyhedra", args.toArray(String[]::new));
    }

    /**
     * Joins common and params and packs on top of the walls. The calls must share the box and
     * walls, because their xyzr arrays are compared.
     */
    private static double[] packXyzr(Path dir, String kindSet, Path box, List<String> common, String... params)
            throws Exception {
        final List<String> args = new ArrayList<>(common);
        args.addAll(List.of(params));
        return pack(dir, kindSet, box, "walls", args.toArray(String[]::new)).getNumbers("xyzr").toDoubleArray();
    }

    /**
     * Returns attempts, successes and failures, in that order.
     */
    private static List<String> counts(Executor e) {
        return List.of(e.getScalar("number_of_attempts").getValue(), e.getScalar("number_of_successes").getValue(),
                e.getScalar("number_of_failures").getValue());
    }

    /**
     * Rebuilds the packed objects from the three output ports: xyzr as doubles, generatrix sets as
     * ints and kind ids as longs.
     */
    private static SpherePolyhedra objects(Executor e) {
        return SpherePolyhedra.deserialize(new SerializedSpherePolyhedra()
                .setXyzr(e.getNumbers("xyzr").toDoubleArray())
                .setSerializedGeneratrixSets(e.getNumbers("generatrix_sets").toIntArray())
                .setKindIds(e.getNumbers("kinds").toLongArray()));
    }

    /**
     * No object overlaps another beyond the tolerance of the neighbours finder, and each object from
     * the index first on touches an object packed before it.
     */
    private static void assertTouchingWithoutOverlap(SpherePolyhedra objects, int first) {
        // As used here, the second argument selects the finder: false finds touching neighbours
        // and true finds overlapping ones.
        final IntersectingNeighboursFinder touching = new IntersectingNeighboursFinder(objects, false);
        final IntersectingNeighboursFinder overlapping = new IntersectingNeighboursFinder(objects, true);
        for (int k = first; k < objects.numberOfObjects(); k++) {
            overlapping.findNeighboursOfObject(k);
            assertEquals(0, overlapping.numberOfNeighbours(), "object " + k + " overlaps another");
            touching.findNeighboursOfObject(k);
            assertTrue(touching.numberOfNeighbours() > 0 && touching.neighbour(0) < k,
                    "object " + k + " touches no object packed before it");
        }
    }
}
