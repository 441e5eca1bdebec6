/*
 * Getter and setter pairs for r and dr; implementations return themselves.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

public interface KindWithRadius {
    double getR();

    KindWithRadius setR(double r);

    double getDr();

    KindWithRadius setDr(double dr);
}
