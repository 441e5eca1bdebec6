package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import net.tornetro.json.Jsons;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

public final class SphereCrossKind extends KindWithDirectionsAndTwoSizesAndRadius {

    /**
     * Each mode maps a drawn shift h to a distance along I, given A's half-length ha and the
     * sphere radii ra and rb. With h=1.5, ha=2, ra=rb=0.5 and inRange on, RAW gives 1.5, RELATIVE
     * gives 1*2=2 and RELATIVE_LONGER gives 1*3=3.
     */
    public enum ShiftMode {
        RAW {
            @Override
            double position(double h, double ha, double rb, double ra, boolean inRange) {
                return cut(h, ha, inRange);
            }
        },
        RELATIVE {
            @Override
            double position(double h, double ha, double rb, double ra, boolean inRange) {
                return cut(h, 1.0, inRange) * ha;
            }
        },
        RELATIVE_LONGER {
            @Override
            double position(double h, double ha, double rb, double ra, boolean inRange) {
                return cut(h, 1.0, inRange) * (ha + ra + rb);
            }
        },;

        /**
         * Matches names ignoring case, so "relative" finds RELATIVE. Returns null for an unknown
         * name and throws on a null name.
         */
        public static ShiftMode valueOfOrNull(String name) {
            Objects.requireNonNull(name, "Null name");
            for (ShiftMode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            return null;
        }

        abstract double position(double h, double ha, double rb, double ra, boolean inRange);

        /**
         * Clamps g to [-max, max] only when inRange is true. Otherwise g passes through unchanged,
         * so RELATIVE with h=1.5 and ha=2 gives 3 instead of 2.
         */
        static double cut(double g, double max, boolean inRange) {
            return !inRange ? g : g > max ? max : g < -max ? -max : g;
        }
    }

    /**
     * NaN means part B has no radius of its own: its sphere then copies part A's drawn radius, and
     * drb is not used.
     */
    double rb = Double.NaN;
    double drb = 0.0;
    double h = 0.0;
    double dh = 0.0;
    ShiftMode mode = ShiftMode.RELATIVE;
    boolean inRange = true;

    public double getRb() {
        return rb;
    }

    public SphereCrossKind setRb(double rb) {
        this.rb = positive(rb, "rb");
        return this;
    }

    public double getDrb() {
        return drb;
    }

    public SphereCrossKind setDrb(double drb) {
        this.drb = nonNegative(drb, "drb");
        return this;
    }

    public double getH() {
        return h;
    }

    public SphereCrossKind setH(double h) {
        this.h = h;
        return this;
    }

    public double getDh() {
        return dh;
    }

    public SphereCrossKind setDh(double dh) {
        this.dh = nonNegative(dh, "dh");
        return this;
    }

    public ShiftMode getMode() {
        return mode;
    }

    public SphereCrossKind setMode(ShiftMode mode) {
        this.mode = Objects.requireNonNull(mode, "Null mode");
        return this;
    }

    public boolean isInRange() {
        return inRange;
    }

    public SphereCrossKind setInRange(boolean inRange) {
        this.inRange = inRange;
        return this;
    }

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        Objects.requireNonNull(random, "Null random generator");
        final Orthonormal3DBasis basis = directions.newRandomBasisForTwoDirections(random);
        GeneratrixSphere ga = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        GeneratrixSegment sxa = GeneratrixSegment.newSegmentAlongI(basis, nextNonNegative(random, a, da));
        GeneratrixSet genSetA = GeneratrixSet.newInstance(ga, sxa);
        SpherePolyhedron pha = genSetA.toSpherePolyhedron(0.0, 0.0, 0.0, getId());
        // When rb is NaN, gb takes ga's radius exactly, so both arms have the same thickness.
        GeneratrixSphere gb = GeneratrixSphere.newSphere(Double.isNaN(rb) ? ga.r() : nextPositive(random, rb, drb));
        GeneratrixSegment syb = GeneratrixSegment.newSegmentAlongJ(basis, nextNonNegative(random, b, db));
        // The field h is the mean of the shift, drawn through the inherited distribution with
        // spread dh; this local variable shadows it.
        final double h = mode.position(getDistribution().next(random, this.h, dh), sxa.halfLength(), gb.r(), ga.r(), inRange);
        GeneratrixSet genSetB = GeneratrixSet.newInstance(gb, syb);
        // Only part B is offset, and the offset runs along basis I, the axis of part A's segment,
        // so B slides along A.
        SpherePolyhedron phb = genSetB.toSpherePolyhedron(
                h * basis.ix(), h * basis.iy(), h * basis.iz(), getId());
        return SpherePolyhedrion.unionOf(pha, phb);
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder result) {
        super.toJsonImplementation(result);
        // rb and drb are written only when rb is set, so an unset rb stays absent from the JSON.
        if (!Double.isNaN(rb)) {
            result.add("rb", rb);
            result.add("drb", drb);
        }
        result.add("h", h);
        result.add("dh", dh);
        result.add("mode", mode.name());
        result.add("in-range", inRange);
    }

    @Override
    protected void fromJsonImplementation(JsonObject source) {
        super.fromJsonImplementation(source);
        setRb(Jsons.getDouble(source, "rb", Double.NaN));
        setDrb(Jsons.getDouble(source, "drb", 0.0));
        setH(Jsons.getDouble(source, "h", 0.0));
        setDh(Jsons.getDouble(source, "dh", 0.0));
        // A missing mode defaults to RELATIVE. An unknown name yields null, which
        // Jsons.requireNonNull reports together with the list of allowed values.
        String modeName = source.getString("mode", ShiftMode.RELATIVE.name());
        ShiftMode mode = SphereCrossKind.ShiftMode.valueOfOrNull(modeName);
        Jsons.requireNonNull(mode, source, "mode",
                "unknown (\"" + modeName + "\", " + Arrays.toString(SphereCrossKind.ShiftMode.values()) + " allowed)", null);
        setMode(mode);
        setInRange(source.getBoolean("in-range", true));
    }
}
