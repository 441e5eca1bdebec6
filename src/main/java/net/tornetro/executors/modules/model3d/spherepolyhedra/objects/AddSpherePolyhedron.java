/*
 * Adds one object to a sphere-polyhedra set and writes the set back out through the filter base.
 * The object's shape is the generatrix set from the optional generatrix_set input; when that input
 * yields none, the shape is a plain sphere of radius r. The shape is placed at x, y, z with a kind
 * ID parsed from kindId.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraFilter;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;

public final class AddSpherePolyhedron extends SpherePolyhedraFilter {

    /**
     * Centre coordinates of the added object. They are read only in process.
     */
    private double x = 0;
    private double y = 0;
    private double z = 0;
    /**
     * Radius of the fallback sphere only; it is ignored when a generatrix set arrives on input.
     */
    private double r = 1.0;
    /**
     * Friendly kind text; an empty value means kind ID 0.
     */
    private String kindId = "";

    public AddSpherePolyhedron() {
        super(false);
        // The generatrix set input may be absent, which process handles through
        // deserializeGeneratrixSetOrNull.
        setDefaultInputNumbers("generatrix_set");
    }

    public double getX() {
        return x;
    }

    public AddSpherePolyhedron setX(final double x) {
        this.x = x;
        return this;
    }

    public double getY() {
        return y;
    }

    public AddSpherePolyhedron setY(final double y) {
        this.y = y;
        return this;
    }

    public double getZ() {
        return z;
    }

    public AddSpherePolyhedron setZ(final double z) {
        this.z = z;
        return this;
    }

    public double getR() {
        return r;
    }

    public AddSpherePolyhedron setR(final double r) {
        this.r = r;
        return this;
    }

    public String getKindId() {
        return kindId;
    }

    public AddSpherePolyhedron setKindId(final String kindId) {
        this.kindId = nonNull(kindId);
        return this;
    }

    @Override
    public void process() {
        final SpherePolyhedra spherePolyhedra = deserializeSpherePolyhedra();
        GeneratrixSet generatrixSet = SpherePolyhedraTools.deserializeGeneratrixSetOrNull(this, "generatrix_set");
        if (generatrixSet == null) {
            // no generatrix set on input: a simple sphere with radius r
            generatrixSet = GeneratrixSet.newSphere(r);
        }
        // Empty text maps to ID 0 without parsing, and FilterSpherePolyhedra treats ID 0 as an
        // unknown or system kind. For example, x=1, y=2, z=3 with an empty kindId adds the shape
        // at (1, 2, 3) with kind 0.
        final long id = kindId.isEmpty() ? 0 : SpherePolyhedronKind.friendlyStringToId(kindId);
        // The shape becomes one sphere polyhedron at x, y, z and is appended to the set.
        spherePolyhedra.add(generatrixSet.toSpherePolyhedron(
                x,
                y,
                z,
                id));
        serializeSpherePolyhedra(spherePolyhedra);
    }
}
