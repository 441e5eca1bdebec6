/*
 * Getter and setter pairs for b and db, each setter returning the kind.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

public interface KindWithSizeB {
    double getB();

    KindWithSizeB setB(double b);

    double getDb();

    KindWithSizeB setDb(double db);
}
