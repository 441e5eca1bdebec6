/*
 * Adds the a and da parameters, passed as the average and delta to nextPositive, and builds three
 * generatrix segments whose orientation depends on how many preferred directions are set. JSON
 * writing and reading run after the parent's and add the "a" and "da" keys.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Random;

import net.tornetro.json.Jsons;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;

public abstract class KindWithDirectionsAndSize extends KindWithDirections implements KindWithSizeA {
    /**
     * Passed as the average to nextPositive, which throws unless it is above zero.
     */
    double a = 1.0;
    double da = 0.0;

    public double getA() {
        return a;
    }

    public KindWithDirectionsAndSize setA(double a) {
        this.a = nonNegative(a, "a");
        return this;
    }

    public double getDa() {
        return da;
    }

    public KindWithDirectionsAndSize setDa(double da) {
        this.da = nonNegative(da, "da");
        return this;
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);
        builder.add("a", a);
        builder.add("da", da);
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        setA(Jsons.getDouble(json, "a", 1.0));
        setDa(Jsons.getDouble(json, "da", 0.0));
    }

    GeneratrixSegment[] make3Segments(Random random) {
        final double lengthX = nextPositive(random, a, da);
        final double lengthY = nextPositive(random, a, da);
        final double lengthZ = nextPositive(random, a, da);
        final GeneratrixSegment segX;
        final GeneratrixSegment segY;
        final GeneratrixSegment segZ;
        Orthonormal3DBasis basisY = null;
        final Orthonormal3DBasis basisX = directions.newRandomBasisAlongDirection(0, random);
        segX = GeneratrixSegment.newSegmentAlongI(basisX, lengthX);
        if (directions.numberOfDirections() >= 2) {
            basisY = directions.newRandomBasisAlongDirection(1, random);
            segY = GeneratrixSegment.newSegmentAlongI(basisY, lengthY);
        } else {
            segY = GeneratrixSegment.newSegmentAlongJ(basisX, lengthY);
        }
        if (directions.numberOfDirections() >= 3) {
            final Orthonormal3DBasis basisZ = directions.newRandomBasisAlongDirection(2, random);
            segZ = GeneratrixSegment.newSegmentAlongI(basisZ, lengthZ);
        } else {
            final Orthonormal3DBasis basisZ;
            if (basisY != null) {
                basisZ = Orthonormal3DBasis.newBasis(
                        basisX.ix(), basisX.iy(), basisX.iz(),
                        basisY.ix(), basisY.iy(), basisY.iz(),
                        false);
                segZ = GeneratrixSegment.newSegmentAlongK(basisZ, lengthZ);
            } else {
                segZ = GeneratrixSegment.newSegmentAlongK(basisX, lengthZ);
            }
        }
        return new GeneratrixSegment[] {segX, segY, segZ};
    }
}
