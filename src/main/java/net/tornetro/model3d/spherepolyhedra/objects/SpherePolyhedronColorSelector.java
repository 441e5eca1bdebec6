package net.tornetro.model3d.spherepolyhedra.objects;

import java.awt.Color;

@FunctionalInterface
public interface SpherePolyhedronColorSelector {
    /**
     * Alpha 0, so anything drawn with this color leaves no visible mark.
     */
    Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Returns the color for the passed sphere polyhedron.
     *
     * @param element the element to be processed.
     * @return        the color to be used to draw this element.
     */
    Color getColor(SpherePolyhedron element);
}
