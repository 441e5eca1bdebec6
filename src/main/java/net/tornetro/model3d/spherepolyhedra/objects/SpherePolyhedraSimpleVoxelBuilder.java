/*
 * Fills each voxel row with object labels by finding every accepted object's entry and exit points
 * on the row's straight line, sorting them so that each object's entry is followed by its exit,
 * and filling the rounded voxel range between them with that object's voxel value. No distances
 * are built, and no preprocessing is required.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import net.tornetro.arrays.Arrays;
import net.tornetro.math.geometry.StraightLine3D;

public final class SpherePolyhedraSimpleVoxelBuilder extends SpherePolyhedraVoxelBuilder {
    SpherePolyhedraSimpleVoxelBuilder(
            SpherePolyhedra spherePolyhedra,
            Class<?> elementType,
            int dimX, int dimY, int dimZ)
    {
        // Distances mode is fixed to NONE.
        super(spherePolyhedra, elementType, dimX, dimY, dimZ, BuildingDistancesMode.NONE);
    }

    @Override
    void preprocess() {
    }

    @Override
    void processStraight(int straightIndex, int threadIndex) {
        final SpherePolyhedraStraightIntersectionsFinder intersectionsFinder = threadIntersectionsFinders[
                threadIndex];
        final long startPosition = (long) straightIndex * (long) dimX;
        final int voxelZ = straightIndex / dimY;
        final int voxelY = straightIndex % dimY;
        final StraightLine3D straight = getSraightAlongVoxelX(0, voxelY, voxelZ);
        // Objects with a negative voxel value are skipped.
        intersectionsFinder.findAllIntersections(
                straight,
                spherePolyhedronIndex -> spherePolyhedraVoxelValues[spherePolyhedronIndex] >= 0);
        // Groups points by label, then by object index, with entry before exit, so points k and
        // k+1 are one object's pair.
        intersectionsFinder.sortByLabel(i -> spherePolyhedraVoxelValues[i]);
        final int n = intersectionsFinder.numberOfPoints();
        // Each accepted object contributes exactly one entry and one exit point.
        assert n % 2 == 0 : "Number of intersections must be even: " + n;
        for (int k = 0; k < n; k += 2) {
            // Each t is converted to a voxel x and rounded to the nearest voxel index.
            final int voxelX1 = Arrays.round32(intersectionsFinder.t[k] * scaleX);
            final int voxelX2 = Arrays.round32(intersectionsFinder.t[k + 1] * scaleX);
            final int spherePolyhedronIndex = intersectionsFinder.spherePolyhedronIndexes[k];
            assert spherePolyhedronIndex == intersectionsFinder.spherePolyhedronIndexes[k + 1] :
                    "Indexes are not correctly sorted";
            assert voxelX1 <= voxelX2 : "Intersections are not correctly sorted";
            final int filler = spherePolyhedraVoxelValues[spherePolyhedronIndex];
            fill(startPosition, voxelX1, voxelX2, filler);
        }
    }
}
