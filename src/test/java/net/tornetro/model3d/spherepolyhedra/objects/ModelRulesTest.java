package net.tornetro.model3d.spherepolyhedra.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;

class ModelRulesTest {
    static final String KIND_SET = "{\"app\":\"sphere-polyhedra-kinds\",\"kinds\":["
            + "{\"kind\":\"sphere\",\"id\":\"S\",\"color\":\"#FF0000\",\"fraction\":0.5,\"r\":2.0,\"dr\":0.5},"
            + "{\"kind\":\"cube\",\"id\":\"C\",\"label\":2,\"color\":\"#00FF00\",\"fraction\":0.5,"
            + "\"distribution\":\"UNIFORM\",\"a\":3.0,\"da\":0.0}]}";

    @Test
    void kindSetJsonIsReadAndWrittenBackEqual() {
        final SpherePolyhedronKindSet kindSet = SpherePolyhedronKindSet.valueOf(Jsons.toJson(KIND_SET), false);
        final String json = kindSet.toJsonString();
        assertEquals(json, SpherePolyhedronKindSet.valueOf(Jsons.toJson(json), false).toJsonString());
        assertEquals(2, Jsons.reqJsonObjects(Jsons.toJson(json), "kinds").size());
        assertEquals("#00FF00", Jsons.reqJsonObjects(Jsons.toJson(json), "kinds").get(1).getString("color"));
    }

    @Test
    void serializedSpherePolyhedraAreWrittenAndReadBackEqual(@TempDir Path dir) throws Exception {
        final SpherePolyhedra spherePolyhedra = SpherePolyhedra.newEmpty();
        spherePolyhedra.add(SpherePolyhedron.newInstance(1, 2, 3, GeneratrixSet.newSphere(1.5), 83));
        spherePolyhedra.add(SpherePolyhedron.newInstance(-4, 0, 7, GeneratrixSet.newInstance(
                GeneratrixSphere.newSphere(0.5), GeneratrixSegment.newSegment(2, 0, 0)), 67));
        final SerializedSpherePolyhedra serialized = spherePolyhedra.serialize();
        final Path file = dir.resolve("set.zip");
        serialized.write(file, KIND_SET, "{}");
        final AtomicReference<String> kindSet = new AtomicReference<>();
        final AtomicReference<String> geometry = new AtomicReference<>();
        final SerializedSpherePolyhedra read = SerializedSpherePolyhedra.read(file, kindSet, geometry);
        assertArrayEquals(serialized.getXyzr(), read.getXyzr());
        assertArrayEquals(serialized.getSerializedGeneratrixSets(), read.getSerializedGeneratrixSets());
        assertArrayEquals(new long[]{83, 67}, read.getKindIds());
        assertEquals(KIND_SET, kindSet.get());
        assertEquals("{}", geometry.get());
        assertEquals(spherePolyhedra.summaryVolume(), SpherePolyhedra.deserialize(read).summaryVolume(), 1e-9);
    }

    @Test
    void volumeOfSphereAndCapsule() {
        final double r = 1.5;
        assertEquals(4.0 / 3.0 * Math.PI * r * r * r,
                SpherePolyhedron.newInstance(GeneratrixSet.newSphere(r)).volume(), 1e-9);
        // the segment runs from -(0, 3, 4) to (0, 3, 4): length 10
        final SpherePolyhedron capsule = SpherePolyhedron.newInstance(GeneratrixSet.newInstance(
                GeneratrixSphere.newSphere(r), GeneratrixSegment.newSegment(0, 3, 4)));
        assertEquals(4.0 / 3.0 * Math.PI * r * r * r + Math.PI * r * r * 10.0, capsule.volume(), 1e-6);
    }

    @Test
    void polynomFindsDistinctRealRoots() {
        // (t - 1)^2 (t + 3) (t - 2.5) (t^2 + 1): roots -3, 1 (double), 2.5
        final Polynom p = product(new double[]{-1, 1}, new double[]{-1, 1}, new double[]{3, 1},
                new double[]{-2.5, 1}, new double[]{1, 0, 1});
        final double[] roots = new double[12];
        final int n = p.findRoots(work(), roots);
        final double[] found = Arrays.copyOf(roots, n);
        Arrays.sort(found);
        assertArrayEquals(new double[]{-3, 1, 2.5}, found, 1e-6);
        assertEquals(0.0, p.value(2.5), 1e-9);
        final Polynom noRoots = product(new double[]{1, 0, 1}, new double[]{4, 0, 1});
        assertEquals(0, noRoots.findRoots(work(), roots));
    }

    private static Polynom product(double[]... factors) {
        Polynom result = new Polynom();
        result.poly1(1, 0);
        result.N = 0;
        for (double[] factor : factors) {
            final Polynom f = new Polynom();
            if (factor.length == 2) {
                f.poly1(factor[0], factor[1]);
            } else {
                f.poly2(factor[0], factor[1], factor[2]);
            }
            final Polynom next = new Polynom();
            next.prod(result, f);
            result = next;
        }
        result.polynomInit();
        return result;
    }

    private static Polynom[] work() {
        final Polynom[] work = new Polynom[12];
        for (int k = 0; k < work.length; k++) {
            work[k] = new Polynom();
        }
        return work;
    }
}
