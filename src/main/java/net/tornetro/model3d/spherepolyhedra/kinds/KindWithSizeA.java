/*
 * Getter and setter pairs for a and da, each setter returning the kind.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

public interface KindWithSizeA {
    double getA();

    KindWithSizeA setA(double a);

    double getDa();

    KindWithSizeA setDa(double da);
}
