/*
 * Builds a generatrix set and serializes it to the generatrix_set output. It always starts with a
 * sphere generatrix, followed by one segment generatrix for each block of three numbers in the
 * optional segments input. The sphere radius comes from the radius input scalar when that scalar
 * is initialized, and otherwise from the radius property.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import java.util.ArrayList;
import java.util.List;

import net.tornetro.executors.api.ReadOnlyExecutionInput;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.executors.api.data.SScalar;
import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraExecutor;
import net.tornetro.model3d.spherepolyhedra.objects.Generatrix;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;

public final class CreateGeneratrixSet extends SpherePolyhedraExecutor implements ReadOnlyExecutionInput {

    public static final String INPUT_SEGMENTS = "segments";
    public static final String INPUT_RADIUS = "radius";

    /**
     * Fallback sphere radius, used only when the radius input scalar is not initialized.
     */
    private double radius = 1.0;

    public CreateGeneratrixSet() {
        addInputNumbers(INPUT_SEGMENTS);
        setDefaultOutputNumbers("generatrix_set");
    }

    public double getRadius() {
        return radius;
    }

    public CreateGeneratrixSet setRadius(double radius) {
        this.radius = radius;
        return this;
    }

    @Override
    public void process() {
        // Segments may arrive null or uninitialized; both cases are checked before use.
        final SNumbers segments = getInputNumbers(INPUT_SEGMENTS, true);
        final SScalar inputRadiusScalar = getInputScalar(INPUT_RADIUS, true);
        // For example, an uninitialized radius input with the property set to 2.5 yields a sphere
        // generatrix of radius 2.5.
        final double generatrixSphereRadius = inputRadiusScalar.isInitialized() ? inputRadiusScalar.toDouble() : this.radius;
        final List<Generatrix> generatrices = new ArrayList<>();
        // generatrix #0 is always the sphere
        generatrices.add(GeneratrixSphere.newSphere(generatrixSphereRadius));
        if (segments != null && segments.isInitialized()) {
            // Each segment is one block of x, y, z, and requireBlockLength enforces that layout
            // before any value is read.
            segments.requireBlockLength(3, "segments");
            // n() counts blocks. With 6 numbers in blocks of 3, the loop adds 2 segments, which
            // land at list positions 1 and 2 after the sphere.
            final int n = segments.n();
            for (int k = 0; k < n; k++) {
                final double x = segments.getValue(k, 0);
                final double y = segments.getValue(k, 1);
                final double z = segments.getValue(k, 2);
                generatrices.add(GeneratrixSegment.newSegment(x, y, z));
            }
        }
        final GeneratrixSet generatrixSet = GeneratrixSet.newInstance(generatrices);
        SpherePolyhedraTools.serializeGeneratrixSet(this, generatrixSet, "generatrix_set");
    }
}
