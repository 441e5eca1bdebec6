/*
 * Checks the drawing executors end to end: each test runs them through Host with command-line
 * style arguments, writes a PNG into a JUnit temporary directory and reads single pixels back with
 * rgb. Some tests first build their inputs with other executors (kind sets, a box geometry, a
 * packing), whose output files are then passed to the drawing run with --input, so those runs must
 * happen in the order shown. The helpers concat and colours put argument arrays together and
 * sample fixed pixels. Assertions compare exact 24-bit colours, so a change to colours, centring
 * or scale conventions shows up as a pixel mismatch.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.drawing;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.file;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.read;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.executors.api.Executor;

class DrawingTest {
    /**
     * rgb masks off alpha, so this is the plain 0xRRGGBB value that the tests expect for the
     * background when no backgroundColor is given.
     */
    private static final int WHITE = 0xFFFFFF;

    @Test
    void drawSpherePolyhedraDrawsAPackedSetInItsKindColour(@TempDir Path dir) throws Exception {
        // The kind set and the geometry are written to files first because the packing run reads
        // both through --input.
        run("kinds.AddSpherePolyhedronKind", "id=S", "r=3", "color=#FF0000", "--output", "kind_set=" + dir.resolve("k.json"));
        run("geometries.CreateVerticalRectangularBoxGeometry", "--output", "packing_geometry=" + dir.resolve("g.json"));
        // The three outputs of the packing, xyzr, generatrix_sets and kinds, are the files the
        // drawing run reads next, together with the kind set.
        run("packing.TouchingPackSpherePolyhedra", "randSeed=1", "numberOfObjects=3",
                "--input", "kind_set=" + dir.resolve("k.json"), "--input", "packing_geometry=" + dir.resolve("g.json"),
                "--output", "xyzr=" + dir.resolve("xyzr"), "--output", "generatrix_sets=" + dir.resolve("gs"),
                "--output", "kinds=" + dir.resolve("kinds"));
        // The sampling below maps a point (x, y) to column 100+5x and row 99-5y, which matches
        // dimX=dimY=200 and scale=5.
        final Executor e = run("drawing.DrawSpherePolyhedra", "dimX=200", "dimY=200", "scale=5", "axes=false",
                "--input", "xyzr=" + dir.resolve("xyzr"), "--input", "generatrix_sets=" + dir.resolve("gs"),
                "--input", "kinds=" + dir.resolve("kinds"), "--input", "kind_set=" + dir.resolve("k.json"),
                "--output", "output=" + dir.resolve("set.png"));
        final BufferedImage image = ImageIO.read(dir.resolve("set.png").toFile());
        // Each xyzr line is split on spaces or commas into x, y, z, r, and rows whose radius is
        // not positive are dropped; the next assertion expects exactly the 3 packed spheres to
        // remain.
        final double[][] spheres = Stream.of(read(dir, "xyzr").split("\n"))
                .map(l -> Stream.of(l.trim().split("[ ,]+")).mapToDouble(Double::parseDouble).toArray())
                .filter(xyzr -> xyzr[3] > 0).toArray(double[][]::new);
        assertEquals(3, spheres.length);
        double[] top = spheres[0];
        for (double[] s : spheres) {
            // seen from above, with y upward: every sphere centre shows a shade of its kind colour
            final int rgb = rgb(image, 100 + 5 * s[0], 99 - 5 * s[1]);
            // A shade of pure red has zero green and blue bytes, so rgb & 0xFFFF must be 0 while
            // rgb is not black; the hex string becomes the failure message.
            assertTrue(rgb != 0 && (rgb & 0xFFFF) == 0, Integer.toHexString(rgb));
            // Keeps the sphere with the largest z, the one nearest a viewer above.
            top = s[2] > top[2] ? s : top;
        }
        // Only the topmost centre is expected in the full kind colour, not a darker shade.
        assertEquals(0xFF0000, rgb(image, 100 + 5 * top[0], 99 - 5 * top[1]));
        // the box bottom (kind 0, not in the kind set) has the default colour; outside the box is background
        assertEquals(0x00FFFF, rgb(image, 51, 148));
        // Pixel (5, 5) maps back to x = -19, y = 18.8, beyond the -10 edge.
        assertEquals(WHITE, rgb(image, 5, 5));
        // The count is 8 although only 3 rows have a positive radius, so it includes objects
        // besides the packed spheres.
        assertEquals(8, (int) e.getScalar("number_of_objects").toDouble());
        // Three spheres of radius 3: 3 * 4/3 * pi * 27 = 108 * pi, about 339.29.
        assertEquals(3 * 4 / 3.0 * Math.PI * 27, e.getScalar("summary_volume").toDouble(), 1e-6);
        assertEquals(-10.0, e.getNumbers("parallelepiped").getValue(0, 0));
        assertEquals(20.0, e.getNumbers("parallelepiped").getValue(2, 1));
    }

    @Test
    void drawSpherePolyhedronShadesTheFacesOfACube(@TempDir Path dir) throws Exception {
        // radius=0 draws the three 40-unit segments along x, y and z as bare edges, and the two
        // rotations tilt the result so several faces are seen.
        run("drawing.DrawSpherePolyhedron", "dimX=200", "dimY=200", "radius=0",
                "rotationAroundXInDegree=30", "rotationAroundYInDegree=40",
                "--input", "segments=" + file(dir, "cube", "40 0 0\n0 40 0\n0 0 40\n"),
                "--output", "output=" + dir.resolve("cube.png"));
        final BufferedImage image = ImageIO.read(dir.resolve("cube.png").toFile());
        final Set<Integer> shades = new HashSet<>();
        // Sampling every fourth pixel in both directions gives 50 * 50 = 2500 samples.
        for (int y = 0; y < 200; y += 4) {
            for (int x = 0; x < 200; x += 4) {
                final int rgb = rgb(image, x, y);
                // Keeps only colours with no red and equal green and blue bytes, the shades of
                // cyan, and so drops white and any other colour.
                if (rgb != WHITE && (rgb >> 16) == 0 && (rgb >> 8 & 0xFF) == (rgb & 0xFF)) {
                    shades.add(rgb);
                }
            }
        }
        // Exactly three distinct shades must be found, one per visible face.
        assertEquals(3, shades.size(), shades.toString());
        assertEquals(WHITE, rgb(image, 3, 3));
    }

    @Test
    void axisGradientEndsInTheAxisColour(@TempDir Path dir) throws Exception {
        // the z axis, nearly upright, spans x from 98.4 to 101.6, that is 4 pixels from 98 to 102
        run("drawing.DrawSpherePolyhedron", "dimX=200", "dimY=200", "radius=0", "rotationAroundYInDegree=0.45837",
                "--output", "output=" + dir.resolve("a.png"));
        final BufferedImage image = ImageIO.read(dir.resolve("a.png").toFile());
        // Pixel (102, 99) is the far end of the 4-pixel span, where the gradient must reach the
        // full axis colour.
        assertEquals(0xC0C0FF, rgb(image, 102, 99));
    }

    @Test
    void draw4DSpherePolyhedronProjectsTheRotatedSegment(@TempDir Path dir) throws Exception {
        // rotated by 90 degrees in the t-x plane, the t segment lies along x
        run("drawing.Draw4DSpherePolyhedron", "dimX=200", "dimY=200", "rotationTXInDegree=90", "edgesOnly=false",
                "color=#FF8000", "backgroundColor=#202020",
                "--input", "segments=" + file(dir, "t", "0 0 0 40\n"), "--input", "radius=" + file(dir, "r", "5"),
                "--output", "output=" + dir.resolve("t.png"));
        final BufferedImage image = ImageIO.read(dir.resolve("t.png").toFile());
        // Columns 140 and 60 lie 40 pixels either side of centre column 100 on row 99, so the
        // drawn segment covers both.
        assertEquals(0xFF8000, rgb(image, 140, 99));
        assertEquals(0xFF8000, rgb(image, 60, 99));
        // Pixel (90, 60) is 39 rows above the segment's row, so it must show backgroundColor.
        assertEquals(0x202020, rgb(image, 90, 60));
    }

    @Test
    void kindColoursDefaultColourAndInvisibleKinds(@TempDir Path dir) throws Exception {
        run("kinds.AddSpherePolyhedronKind", "id=S", "color=#FF0000", "--output", "kind_set=" + dir.resolve("k1"));
        // The second run adds C to the set read from k1, so file k holds both S and C.
        run("kinds.AddSpherePolyhedronKind", "id=C", "color=#0000FF",
                "--input", "kind_set=" + dir.resolve("k1"), "--output", "kind_set=" + dir.resolve("k"));
        // kinds S (83), C (67) and X (88), which is not in the kind set
        final String[] objects = {"--input", "xyzr=" + file(dir, "xyzr", "-30 0 0 8\n30 0 0 8\n0 30 0 8\n"),
                "--input", "kinds=" + file(dir, "kinds", "83\n67\n88\n")};
        final String kindSet = "kind_set=" + dir.resolve("k");
        // With C invisible, the second object is not drawn and its pixel stays white.
        assertEquals(WHITE, colours(dir, "invisibleKinds=C", "--input", kindSet, objects)[1]);
        // An empty invisibleKinds value hides no kind, so every object is coloured.
        final int[] coloured = colours(dir, "invisibleKinds=", "--input", kindSet, objects);
        assertEquals(0xFF0000, coloured[0]);
        assertEquals(0x0000FF, coloured[1]);
        // Kind 88 is not in the kind set, so the third object takes the defaultColor that colours
        // passes.
        assertEquals(0x00FF00, coloured[2]);
        // without a kind set, every object has the default colour and no kind is hidden
        assertEquals(0x00FF00, colours(dir, "invisibleKinds=C", objects)[1]);
    }

    @Test
    void sectionZCutsObjectsCrossingItAndMayHideThem(@TempDir Path dir) throws Exception {
        // z ranges -20..20 and -45..-35; sectionZ = 0.5 cuts at z = -12.5, where the cut disk has radius 15.6
        final String[] objects = {"--input", "xyzr=" + file(dir, "xyzr", "0 0 0 20\n30 30 -40 5\n"),
                "--input", "kinds=" + file(dir, "kinds", "83\n83\n")};
        final String png = "output=" + dir.resolve("s.png");
        final String[] args = {"dimX=200", "dimY=200", "scale=2", "axes=false", "defaultColor=#00FF00"};
        // concat splices the objects array into the argument list after the output option.
        run("drawing.DrawSpherePolyhedra", concat(args, "sectionZ=0.5", "--output", png, objects));
        BufferedImage image = ImageIO.read(dir.resolve("s.png").toFile());
        assertEquals(0x00FF00, rgb(image, 100, 99));
        // At scale=2 the cut disk of radius 15.6 spans about 31 pixels, so column 128 (28 pixels
        // out) is inside it and column 134 (34 pixels out) is outside, although the uncut sphere
        // of radius 20 would reach 40 pixels.
        assertEquals(0x00FF00, rgb(image, 128, 99));
        assertEquals(WHITE, rgb(image, 134, 99));
        // The second sphere's centre (30, 30) maps to column 160 and row 39; it does not reach z =
        // -12.5, so the cut leaves it drawn.
        assertNotEquals(WHITE, rgb(image, 160, 39));
        run("drawing.DrawSpherePolyhedra", concat(args, "sectionZ=0.5", "dissectedObjectsVisible=false", "--output", png, objects));
        image = ImageIO.read(dir.resolve("s.png").toFile());
        // With dissectedObjectsVisible=false the sphere crossing the cut disappears, while the
        // sphere below it stays.
        assertEquals(WHITE, rgb(image, 100, 99));
        assertNotEquals(WHITE, rgb(image, 160, 39));
        // DrawSpherePolyhedron takes sectionZ in its own units: the cut at z = 10 has radius 17.3
        run("drawing.DrawSpherePolyhedron", "dimX=200", "dimY=200", "scale=2", "radius=20", "sectionZ=10", "color=#00FF00",
                "--output", png);
        image = ImageIO.read(dir.resolve("s.png").toFile());
        // Pixel (90, 129) is 10 columns and 30 rows from the centre, sqrt(100 + 900) = 31.6 pixels
        // or 15.8 units, inside the 17.3 cut radius.
        assertEquals(0x00FF00, rgb(image, 90, 129));
        // Column 64 is 36 pixels, 18 units, from the centre: outside the cut disk yet inside the
        // sphere of radius 20, so it shows a colour other than the cut colour and other than
        // white.
        assertNotEquals(0x00FF00, rgb(image, 64, 99));
        assertNotEquals(WHITE, rgb(image, 64, 99));
    }

    @Test
    void offsetsScaleRotationsAndUpwardAxisPlaceTheObject(@TempDir Path dir) throws Exception {
        final String[] objects = {"--input", "xyzr=" + file(dir, "xyzr", "10 5 4 3\n"),
                "--input", "kinds=" + file(dir, "kinds", "83\n")};
        // Each case holds its parameters followed by the expected column and row. For (10, 5) at
        // scale 2 in a 100-pixel image: column 50 + 20 = 70 and row 49 - 10 = 39; rotated 90
        // degrees around z the point becomes (-5, 10), giving column 40 and row 29.
        final Object[][] cases = {
                {"rotationAroundZInDegree=0", 70, 39},
                {"rotationAroundZInDegree=90", 40, 29},
                {"rotationAroundXInDegree=90", 70, 57},
                {"rotationAroundYInDegree=90", 58, 39},
                {"x0=-20", "y0=10", "upwardAxisY=false", 50, 70},
        };
        for (Object[] c : cases) {
            // Only the String elements of a case are parameters; the two trailing Integers are the
            // pixel.
            final String[] params = Stream.of(c).filter(o -> o instanceof String).toArray(String[]::new);
            run("drawing.DrawSpherePolyhedra", concat(concat(params, "dimX=100", "dimY=100", "scale=2", "axes=false"),
                    "--output", "output=" + dir.resolve("p.png"), objects));
            final BufferedImage image = ImageIO.read(dir.resolve("p.png").toFile());
            // The failure message names the case's parameters.
            assertEquals(0x00FFFF, rgb(image, (Integer) c[c.length - 2], (Integer) c[c.length - 1]), String.join(" ", params));
        }
    }

    @Test
    void zeroRadiusEdgesAreDrawnAsLines(@TempDir Path dir) throws Exception {
        // a bare segment: 120 pixels long, 40 pixels above the x axis
        run("drawing.DrawSpherePolyhedron", "dimX=200", "dimY=200", "radius=0", "centerY=40",
                "--input", "segments=" + file(dir, "s", "60 0 0\n"), "--output", "output=" + dir.resolve("s.png"));
        final BufferedImage segment = ImageIO.read(dir.resolve("s.png").toFile());
        // Samples columns 41, 58, ... 143 on row 59, which is 40 rows above centre row 99 as
        // centerY=40 asks.
        for (int x = 41; x <= 159; x += 17) {
            assertEquals(0x00FFFF, rgb(segment, x, 59));
        }
        // edges only, with no radius input: the cube's outline, and nothing inside its front face
        run("drawing.Draw4DSpherePolyhedron", "dimX=200", "dimY=200",
                "--input", "segments=" + file(dir, "c", "40 0 0 0\n0 40 0 0\n0 0 40 0\n"),
                "--output", "output=" + dir.resolve("c.png"));
        final BufferedImage cube = ImageIO.read(dir.resolve("c.png").toFile());
        assertEquals(0x00FFFF, rgb(cube, 60, 70));
        assertEquals(0x00FFFF, rgb(cube, 130, 139));
        // Pixel (80, 70) lies inside the front face, which edges-only drawing leaves white.
        assertEquals(WHITE, rgb(cube, 80, 70));
    }

    /**
     * With default scale the three objects of the kind test, at (-30, 0), (30, 0) and (0, 30),
     * land on pixels (20, 49), (80, 49) and (50, 19), which are returned in that order.
     */
    private static int[] colours(Path dir, String param, Object... rest) throws Exception {
        run("drawing.DrawSpherePolyhedra", concat(new String[]{"dimX=100", "dimY=100", "axes=false",
                "defaultColor=#00FF00", param, "--output", "output=" + dir.resolve("c.png")}, rest));
        final BufferedImage image = ImageIO.read(dir.resolve("c.png").toFile());
        return new int[]{rgb(image, 20, 49), rgb(image, 80, 49), rgb(image, 50, 19)};
    }

    /**
     * rest may mix String[] and String: arrays are spliced in order, and any other type fails the
     * cast with ClassCastException.
     */
    private static String[] concat(String[] first, Object... rest) {
        return Stream.concat(Stream.of(first), Stream.of(rest).flatMap(o -> o instanceof String[] a ? Stream.of(a)
                : Stream.of((String) o))).toArray(String[]::new);
    }

    /**
     * Rounds the coordinates to the nearest pixel and masks off alpha, so results compare as
     * 0xRRGGBB.
     */
    private static int rgb(BufferedImage image, double x, double y) {
        return image.getRGB((int) Math.round(x), (int) Math.round(y)) & 0xFFFFFF;
    }
}
