/*
 * Describes one point where a straight line meets a sphere-polyhedra surface: its parameter t
 * along the line, its coordinates, a cosine and the index of the surface element, with the surface
 * type telling what was hit. A null type means no point. Instances are mutable holders that
 * package code fills, compares and clears repeatedly instead of creating new ones.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import net.tornetro.math.geometry.StraightLine3D;

public final class SpherePolyhedraIntersection {

    /**
     * surelyExists treats the two STRAIGHT_ALMOST_ types as unsure; COMMON_INTERSECTION is set by
     * setCommonXYZ.
     */
    public enum SurfaceType {
        STRAIGHT_FACET,
        STRAIGHT_ALMOST_FACET,
        STRAIGHT_CYLINDER,
        STRAIGHT_SPHERE,
        STRAIGHT_CYLINDER_BASE,
        STRAIGHT_ALMOST_CYLINDER,
        COMMON_INTERSECTION
    }

    private SurfaceType surfaceType = null;
    /**
     * NaN values and index -1 are the starting state; toString reports unknown coordinates while x
     * is NaN and omits the index while it is negative.
     */
    private double t = Double.NaN;
    private double x = Double.NaN;
    private double y = Double.NaN;
    private double z = Double.NaN;
    private double cosine = Double.NaN;
    private int surfaceElementIndex = -1;

    SpherePolyhedraIntersection() {
    }

    /**
     * Asserts existence, unlike the t and coordinate accessors, which return the current values as
     * they are.
     */
    public SurfaceType surfaceType() {
        assert exists();
        return surfaceType;
    }

    public double t() {
        return t;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double cosine() {
        assert exists();
        return cosine;
    }

    public int surfaceElementIndex() {
        return surfaceElementIndex;
    }

    @Override
    public String toString() {
        return exists() ?
                "point at straight "
                        + (Double.isNaN(x) ? "(unknown coordinates) " : "(" + x + ", " + y + ", " + z + ") ")
                        + "of " + surfaceType
                        + (surfaceElementIndex >= 0 ? " #" + surfaceElementIndex : "")
                        + ", t=" + t + ", cosine=" + cosine :
                "no point";
    }

    boolean exists() {
        return surfaceType != null;
    }

    boolean surelyExists() {
        return exists()
                && surfaceType != SurfaceType.STRAIGHT_ALMOST_FACET
                && surfaceType != SurfaceType.STRAIGHT_ALMOST_CYLINDER;
    }

    void setTo(SpherePolyhedraIntersection source) {
        assert source.exists();
        this.surfaceType = source.surfaceType;
        this.t = source.t;
        this.x = source.x;
        this.y = source.y;
        this.z = source.z;
        this.cosine = source.cosine;
        this.surfaceElementIndex = source.surfaceElementIndex;
    }

    /**
     * Takes the source when it exists and its t is not greater, so ties go to the source; after
     * setPositiveInvinify, any existing source with a finite t replaces this one.
     */
    void minIfExists(SpherePolyhedraIntersection source) {
        if (source.exists() && source.t <= this.t) {
            setTo(source);
        }
    }

    /**
     * Mirrors minIfExists; after setNegativeInvinify, the first existing source with a finite t is
     * taken.
     */
    void maxIfExists(SpherePolyhedraIntersection source) {
        if (source.exists() && source.t >= this.t) {
            setTo(source);
        }
    }

    /**
     * Leaves x, y and z unchanged; setXYZ must follow to make the coordinates match the new t.
     */
    void setAll(SurfaceType surfaceType, double t, double cosine, int surfaceElementIndex) {
        assert surfaceType != null;
        this.surfaceType = surfaceType;
        this.t = t;
        this.cosine = cosine;
        this.surfaceElementIndex = surfaceElementIndex;
    }

    /**
     * Changes only the type and t, keeping the previous cosine and element index.
     */
    void setT(SurfaceType surfaceType, double t) {
        this.surfaceType = surfaceType;
        this.t = t;
    }

    void setCosine(double cosine) {
        this.cosine = cosine;
    }

    void setOthers(double cosine, int surfaceElementIndex) {
        // - for existing coordinate t!
        this.cosine = cosine;
        this.surfaceElementIndex = surfaceElementIndex;
    }

    /**
     * Coordinates are computed from the current t, so t must be set first.
     */
    void setXYZ(StraightLine3D straight) {
        assert straight != null;
        x = straight.x(t);
        y = straight.y(t);
        z = straight.z(t);
    }

    void shiftAlongStraight(double shift, StraightLine3D straight) {
        t += shift;
        setXYZ(straight);
    }

    /**
     * Marks the point absent while setting t so that maxIfExists accepts any existing source.
     */
    void setNegativeInvinify() {
        t = Double.NEGATIVE_INFINITY;
        remove();
    }

    void setPositiveInvinify() {
        t = Double.POSITIVE_INFINITY;
        remove();
    }

    /**
     * Sets coordinates without touching t, so t keeps whatever value it had before.
     */
    void setCommonXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        surfaceType = SurfaceType.COMMON_INTERSECTION;
    }

    /**
     * Only the type is cleared; the other fields keep old values, which exists() hides.
     */
    void remove() {
        this.surfaceType = null;
    }
}
