/*
 * Checks that SpherePolyhedra gives correct per-element values (minX, volume, bounding
 * parallelepiped) to an element added after clear or removeObjects has freed its slot.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpherePolyhedraCacheTest {
    private static SpherePolyhedron sphere(double x, double r) {
        return SpherePolyhedron.newInstance(x, 0, 0, GeneratrixSet.newSphere(r), 83);
    }

    @Test
    void slotFreedByClearOrRemovalIsRecomputedForTheNextAddedElement() {
        final SpherePolyhedra cleared = SpherePolyhedra.newEmpty();
        cleared.add(sphere(0, 5));
        // The volume of the radius-5 sphere is requested before clear, so a leftover value would
        // give 500*pi/3 instead of 4*pi/3.
        cleared.volume(0);
        cleared.clear();
        cleared.add(sphere(0, 1));
        assertEquals(-1.0, cleared.minX(0));
        assertEquals(4.0 / 3.0 * Math.PI, cleared.volume(0), 1e-9);

        final SpherePolyhedra removed = SpherePolyhedra.newEmpty();
        removed.add(sphere(0, 5));
        removed.add(sphere(20, 1));
        removed.removeObjects(objectIndex -> objectIndex == 0);
        // After object 0 is removed, the sphere at x=40 gets index 1; the parallelepiped spans
        // 20-1=19 to 40+2=42.
        removed.add(sphere(40, 2));
        assertEquals(38.0, removed.minX(1));
        assertEquals(19.0, removed.containingAllParallelepiped().min(0));
        assertEquals(42.0, removed.containingAllParallelepiped().max(0));
    }
}
