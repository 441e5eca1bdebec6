package net.tornetro.model3d.spherepolyhedra.packing;

import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

/**
 * <p>An exception that can be thrown by <tt>{@link SpherePolyhedraPacker}</tt> pack methods, if it is impossible
 * to pack the next element.</p>
 *
 */
public final class ImpossibleToPackException extends Exception {
    /**
     * Transient, so it is not serialized. After deserialization spherePolyhedron() returns null.
     */
    private final transient SpherePolyhedrion spherePolyhedrion;

    private static final long serialVersionUID = 6580210562797050066L;

    public ImpossibleToPackException(SpherePolyhedrion spherePolyhedrion) {
        super("Cannot pack " + spherePolyhedrion);
        this.spherePolyhedrion = spherePolyhedrion;
    }

    /**
     * The carried polyhedrion can be either the object to pack or the found position that was
     * rejected.
     */
    public ImpossibleToPackException(String message, SpherePolyhedrion spherePolyhedrion) {
        super(message);
        this.spherePolyhedrion = spherePolyhedrion;
    }

    public SpherePolyhedrion spherePolyhedron() {
        return spherePolyhedrion;
    }

}
