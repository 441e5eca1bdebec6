/*
 * Runs the two geometry-building executors, checks the JSON they produce, and checks that editing
 * a geometry given as --input changes only the parameters given a value. The tests also check that
 * a wall id that is not a system id is refused, and that each executor refuses a source geometry
 * of the other type.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.geometries;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.file;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.json.Jsons;

class GeometriesTest {
    /**
     * Keys in the order of the expected list at the first assertion.
     */
    private static final List<String> BOX_NUMBERS = List.of(
            "centerI", "centerJ", "bottomK", "sizeI", "sizeJ", "sizeK", "ix", "iy", "iz", "jx", "jy", "jz", "kz");

    @Test
    void boxIsCreatedAndEditingKeepsTheValuesThatAreNotSet(@TempDir Path dir) throws Exception {
        // The expected values show i as (0, 1, 0), the given (0, 2, 0) at unit length, and j as
        // (-1, 0, 0), which is the given (-1, 1, 0) minus its component along i.
        final String box = run("geometries.CreateVerticalRectangularBoxGeometry",
                "centerI=1", "centerJ=2", "bottomK=-3", "sizeI=5", "sizeJ=6", "sizeK=7", "allowOverflow=false",
                "ix=0", "iy=2", "jx=-1", "jy=1", "leftWallKindId=$L", "rightWallKindId=$R",
                "frontWallKindId=$F", "rearWallKindId=$B", "bottomKindId=$D").getScalar("packing_geometry").getValue();
        final JsonObject json = Jsons.toJson(box);
        assertEquals("vertical-box", json.getString("geometry"));
        assertEquals(List.of(1.0, 2.0, -3.0, 5.0, 6.0, 7.0, 0.0, 1.0, 0.0, -1.0, 0.0, 0.0, 1.0),
                BOX_NUMBERS.stream().map(name -> json.getJsonNumber(name).doubleValue()).toList());
        assertEquals(false, json.getBoolean("allowOverflow"));
        assertEquals(List.of("$L", "$R", "$F", "$B", "$D"), List.of("leftWallKindId", "rightWallKindId",
                "frontWallKindId", "rearWallKindId", "bottomKindId").stream().map(json::getString).toList());
        // Parameters left empty, such as centerI=, keep the source geometry's values; only sizeJ
        // and bottomKindId get new ones.
        final String edited = run("geometries.CreateVerticalRectangularBoxGeometry",
                "centerI=", "centerJ=", "bottomK=", "sizeI=", "sizeJ=9", "sizeK=", "allowOverflow=false",
                "ix=", "iy=", "iz=", "jx=", "jy=", "jz=", "bottomKindId=$E",
                "--input", "packing_geometry=" + file(dir, "box.json", box)).getScalar("packing_geometry").getValue();
        // The comparison is on exact text, so the edited JSON must match the original's formatting
        // and key order as well as its values.
        assertEquals(box.replace("\"sizeJ\": 6.0", "\"sizeJ\": 9.0").replace("$D", "$E"), edited);
    }

    @Test
    void heapIsCreatedAndEditingKeepsTheCoordinatesThatAreNotSet(@TempDir Path dir) throws Exception {
        final String heap = run("geometries.CreateSphericalHeapGeometry", "centerX=1", "centerY=2", "centerZ=3")
                .getScalar("packing_geometry").getValue();
        // Only centerY is given; the expected (1, -5, 3) shows the other coordinates taken from
        // the source heap.
        final String edited = run("geometries.CreateSphericalHeapGeometry", "centerX=", "centerY=-5", "centerZ=",
                "--input", "packing_geometry=" + file(dir, "heap.json", heap)).getScalar("packing_geometry").getValue();
        final JsonObject json = Jsons.toJson(edited);
        assertEquals("spherical-heap", json.getString("geometry"));
        assertEquals(List.of(1.0, -5.0, 3.0), List.of("centerX", "centerY", "centerZ").stream()
                .map(name -> json.getJsonNumber(name).doubleValue()).toList());
    }

    @Test
    void positiveWallKindIdAndGeometryOfAnotherTypeAreRefused(@TempDir Path dir) throws Exception {
        // W is refused, unlike the ids starting with $ used above.
        assertEquals("Invalid id \"W\": it is not a system id and is not allowed here", assertThrows(
                IllegalArgumentException.class,
                () -> run("geometries.CreateVerticalRectangularBoxGeometry", "rearWallKindId=W")).getMessage());
        final String box = file(dir, "box.json", run("geometries.CreateVerticalRectangularBoxGeometry")
                .getScalar("packing_geometry").getValue());
        // Each geometry executor refuses a source geometry of the other type with its own message.
        assertEquals("Source packing geometry is not a spherical heap", assertThrows(IllegalArgumentException.class,
                () -> run("geometries.CreateSphericalHeapGeometry", "--input", "packing_geometry=" + box)).getMessage());
        final String heap = file(dir, "heap.json", run("geometries.CreateSphericalHeapGeometry")
                .getScalar("packing_geometry").getValue());
        assertEquals("Source packing geometry is not a vertical box", assertThrows(IllegalArgumentException.class,
                () -> run("geometries.CreateVerticalRectangularBoxGeometry", "--input", "packing_geometry=" + heap))
                .getMessage());
    }
}
