/*
 * Writes a generated set of objects, with its kind set and a box geometry, into one zip file
 * through io.WriteSpherePolyhedra, reads it back through io.ReadSpherePolyhedra and checks every
 * output against what was written. A second test checks that a missing file leaves the outputs
 * uninitialized when fileExistenceRequired=false and otherwise raises IOError.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.io;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.read;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOError;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.executors.api.Executor;

class FilesTest {
    @Test
    void writtenSetIsReadBackWithTheSameNumbersKindSetAndGeometry(@TempDir Path dir) throws Exception {
        // Two kinds of different classes, the second added to the set holding the first, so
        // cx.json holds both.
        run("kinds.AddSpherePolyhedronKind", "kindClass=SPHERE_CYLINDER", "id=C", "a=2", "da=0.5",
                "--output", "kind_set=" + dir.resolve("c.json"));
        run("kinds.AddSpherePolyhedronKind", "kindClass=SPHERE_CROSS", "id=X", "rb=0.5", "h=0.3",
                "--input", "kind_set=" + dir.resolve("c.json"), "--output", "kind_set=" + dir.resolve("cx.json"));
        // The six random objects' xyzr, generatrix_sets and kinds outputs are kept in files and
        // also on the executor, which serves as the reference below.
        final Executor random = run("objects.CreateRandomSpherePolyhedra", "randSeed=1", "numberOfSpherePolyhedra=6",
                "--input", "kind_set=" + dir.resolve("cx.json"), "--output", "xyzr=" + dir.resolve("xyzr.txt"),
                "--output", "generatrix_sets=" + dir.resolve("g.txt"), "--output", "kinds=" + dir.resolve("k.txt"));
        run("geometries.CreateVerticalRectangularBoxGeometry", "bottomKindId=$D",
                "--output", "packing_geometry=" + dir.resolve("box.json"));
        // All five inputs go into the same zip file.
        run("io.WriteSpherePolyhedra", "file=" + dir.resolve("set.zip"),
                "--input", "xyzr=" + dir.resolve("xyzr.txt"), "--input", "generatrix_sets=" + dir.resolve("g.txt"),
                "--input", "kinds=" + dir.resolve("k.txt"), "--input", "kind_set=" + dir.resolve("cx.json"),
                "--input", "packing_geometry=" + dir.resolve("box.json"));
        final Executor back = run("io.ReadSpherePolyhedra", "file=" + dir.resolve("set.zip"));
        assertArrayEquals(random.getNumbers("xyzr").toDoubleArray(), back.getNumbers("xyzr").toDoubleArray());
        // Each object takes one block of four numbers: x, y, z and r.
        assertEquals(4, back.getNumbers("xyzr").getBlockLength());
        assertArrayEquals(random.getNumbers("generatrix_sets").toIntArray(),
                back.getNumbers("generatrix_sets").toIntArray());
        assertArrayEquals(random.getNumbers("kinds").toLongArray(), back.getNumbers("kinds").toLongArray());
        // The kind set and the geometry must come back as exactly the text in the written files.
        assertEquals(read(dir, "cx.json"), back.getScalar("kind_set").getValue());
        assertEquals(read(dir, "box.json"), back.getScalar("packing_geometry").getValue());
    }

    @Test
    void missingFileSetsNoOutputOnlyWhenItsExistenceIsNotRequired(@TempDir Path dir) throws Exception {
        final String file = "file=" + dir.resolve("missing.zip");
        // With fileExistenceRequired=false the run completes and sets neither numbers nor scalars.
        final Executor nothing = run("io.ReadSpherePolyhedra", file, "fileExistenceRequired=false");
        assertFalse(nothing.getNumbers("xyzr").isInitialized());
        assertFalse(nothing.getScalar("kind_set").isInitialized());
        // Without that option, a missing file raises IOError, an Error rather than an Exception,
        // whose message contains the full path.
        final IOError e = assertThrows(IOError.class, () -> run("io.ReadSpherePolyhedra", file));
        assertTrue(e.getMessage().contains("File not found: " + dir.resolve("missing.zip")), e.getMessage());
    }
}
