package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Random;

import net.tornetro.math.geometry.StraightLine3D;

/**
 * The line is written into the caller's result object. Only a true return means result holds a
 * chosen line.
 */
public interface SpherePolyhedrionStraightChooser {
    /**
     * Chooses a straight line for packing the passed object and stores it in the passed <tt>result</tt>.
     *
     * @param result         the result of this method.
     * @param objectToPack   object to pack.
     * @param random         source of random numbers.
     * @return <tt>true</tt> if the line has been successfully chosen and stored in <tt>result</tt>;
     * <tt>false</tt> otherwise.
     */
    boolean chooseStraight(StraightLine3D result, SpherePolyhedrion objectToPack, Random random);
}
