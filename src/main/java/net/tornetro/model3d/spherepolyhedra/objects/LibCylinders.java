/*
 * Computes the points where three surfaces meet. The surfaces come from three finite cylinders,
 * two spheres and one plane, all held in the package-level fields. A caller fills those fields,
 * calls one intersection_ method, then reads iCount points as x, y, z triples from iXYZ, with the
 * largest signed surface distance of each point in debugMaxDist. Each intersection method puts the
 * first surface's axis or normal into a local frame via xyz2ijk, writes the other two surface
 * equations as quadratics in one local coordinate whose coefficients are polynomials in a
 * parameter, eliminates that coordinate into one polynomial p and solves it. addPoint then drops
 * points beyond any finite cylinder's length and maps the rest back to global coordinates, while
 * the containing_parallelepiped_ methods separately fill the xmin..zmax box fields.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

class LibCylinders {
    /**
     * cylinder #1: base point, generatrix vector, radius
     */
    double c1x;
    double c1y;
    double c1z;
    double c1gx;
    double c1gy;
    double c1gz;
    double c1r;
    /**
     * cylinder #2: base point, generatrix vector, radius
     */
    double c2x;
    double c2y;
    double c2z;
    double c2gx;
    double c2gy;
    double c2gz;
    double c2r;
    /**
     * cylinder #3: base point, generatrix vector, radius
     */
    double c3x;
    double c3y;
    double c3z;
    double c3gx;
    double c3gy;
    double c3gz;
    double c3r;
    /**
     * sphere #1: center, radius
     */
    double s1x;
    double s1y;
    double s1z;
    double s1r;
    /**
     * sphere #2: center, radius
     */
    double s2x;
    double s2y;
    double s2z;
    double s2r;
    /**
     * plane #1: normal, point
     */
    double p1nx;
    double p1ny;
    double p1nz;
    double p1x;
    double p1y;
    double p1z;
    /**
     * Some real precision-related and constraints-related constants.
     */
    public double polyFactorTol = 1e5;
    public double polyValueTol = 1e2;
    public double polyRootTol = 1e2;
    /**
     * Intersection points list buffer. Ends with <code>iCount</code>.
     */
    public double[] iXYZ = new double[3 * 16];
    /**
     * Max distances from points in <code>iXYZ</code> to the three surfaces.
     */
    public double[] debugMaxDist = new double[16];
    /**
     * Buffered intersection points count.
     */
    public int iCount = 0;

    /**
     * Allocates nine scratch polynomials in d, which the elimination steps and findRoots use as
     * temporaries, and room for twelve roots, the highest degree p reaches in the three-cylinder
     * case.
     */
    public LibCylinders() {
        d = new Polynom[9];
        for (int i = 0; i < 9; i++) d[i] = new Polynom();
        roots = new double[12];
        // a is (1 + t^2)^2 = 1 + 2t^2 + t^4 in ascending powers, the factor that clearing the
        // denominators of the rational circle parameterization puts on the x^2 term.
        a.poly4(1, 0, 2, 0, 1);
        libCylindersInit();
    }

    /**
     * Copies the tolerance multipliers into p, b2 and c2, the polynomials whose findRoots and
     * checkDegeneracy results the intersection methods rely on, then derives the absolute
     * thresholds; the other working polynomials get no tolerances here.
     */
    public void libCylindersInit() {
        p.rootTol = polyRootTol;
        p.factorTol = polyFactorTol;
        p.valueTol = polyValueTol;
        p.polynomInit();
        b2.rootTol = polyRootTol;
        b2.factorTol = polyFactorTol;
        b2.valueTol = polyValueTol;
        b2.polynomInit();
        c2.rootTol = polyRootTol;
        c2.factorTol = polyFactorTol;
        c2.valueTol = polyValueTol;
        c2.polynomInit();
        polyRootDist = polyRootTol * Polynom.machEpsSqrt;
        polyFactorEps = polyFactorTol * Polynom.machEps;
        polyValueEps = polyValueTol * Polynom.machEpsSqrt;
    }

    /**
     * Signed distance to the infinite cylinder: |g x (p - c)| / |g| is the distance to the axis
     * line, minus the radius, so inside points are negative and the axial range is ignored.
     * Example: g = (0,0,2), c at the origin, p = (3,4,5), R = 1 gives the cross product (-8,6,0),
     * 100 / 4 = 25, sqrt 5, result 4. g must be nonzero.
     */
    public double dist2cylinder
            (double px, double py, double pz, double cgx, double cgy, double cgz, double cpx, double cpy, double cpz, double cR) {
        double len2, dpx, dpy, dpz, vpx, vpy, vpz;
        dpx = px - cpx;
        dpy = py - cpy;
        dpz = pz - cpz;
        len2 = cgx * cgx + cgy * cgy + cgz * cgz;
        vpx = cgy * dpz - cgz * dpy;
        vpy = cgz * dpx - cgx * dpz;
        vpz = cgx * dpy - cgy * dpx;
        return Math.sqrt((vpx * vpx + vpy * vpy + vpz * vpz) / len2) - cR;
    }

    /**
     * Center distance minus radius, negative inside the sphere.
     */
    public double dist2sphere
            (double px, double py, double pz, double spx, double spy, double spz, double sR) {
        double dpx, dpy, dpz;
        dpx = px - spx;
        dpy = py - spy;
        dpz = pz - spz;
        return Math.sqrt(dpx * dpx + dpy * dpy + dpz * dpz) - sR;
    }

    /**
     * Normal dotted with p minus the plane point; this is a true signed distance only for a unit
     * normal, which is why the intersection methods pass the normalized _v1 instead of p1n.
     */
    public double dist2plane
            (double px, double py, double pz, double pnx, double pny, double pnz, double ppx, double ppy, double ppz) {
        double dpx, dpy, dpz;
        dpx = px - ppx;
        dpy = py - ppy;
        dpz = pz - ppz;
        return pnx * dpx + pny * dpy + pnz * dpz;
    }

    /**
     * Intersects cylinders 1, 2 and 3. In the local frame cylinder 1's axis is i through its base,
     * so its surface is (x, r1*2t/(1+t^2), r1*(1-t^2)/(1+t^2)). Substituting that into cylinders 2
     * and 3 and multiplying by (1+t^2)^2 gives A1*a(t)*x^2 + b1(t)*x + c1(t) = 0 and the same form
     * with A2, b2, c2. The method returns false for a zero generatrix, when both other axes are
     * nearly parallel to i, or when no point survives.
     */
    public boolean intersection_3_cylinders() {
        double coeffA1, coeffA2, coeffB, coeffC, coeffD, coeffE, coeffF, coeffG, coeffH, coeffI, coeffJ;

        // Reset first so that every early return leaves an empty result.
        iCount = 0;

        //   sets 3 cylinders with global coordinates as side surfaces

        _v1x = c1gx;
        _v1y = c1gy;
        _v1z = c1gz;
        _p1x = c1x;
        _p1y = c1y;
        _p1z = c1z;
        _r1 = c1r;
        // All three slots are finite cylinders, so addPoint checks each point against all three
        // lengths.
        chkC1 = true;
        _v2x = c2gx;
        _v2y = c2gy;
        _v2z = c2gz;
        _p2x = c2x;
        _p2y = c2y;
        _p2z = c2z;
        _r2 = c2r;
        chkC2 = true;
        _v3x = c3gx;
        _v3y = c3gy;
        _v3z = c3gz;
        _p3x = c3x;
        _p3y = c3y;
        _p3z = c3z;
        _r3 = c3r;
        chkC3 = true;

        double scale;
        // The original lengths stay in _len1.._len3 for addPoint's range test, while the
        // generatrices themselves are scaled to unit length.
        if ((_len1 = Math.sqrt(_v1x * _v1x + _v1y * _v1y + _v1z * _v1z)) == 0) return false;
        scale = 1 / _len1;
        _v1x *= scale;
        _v1y *= scale;
        _v1z *= scale;
        if ((_len2 = Math.sqrt(_v2x * _v2x + _v2y * _v2y + _v2z * _v2z)) == 0) return false;
        scale = 1 / _len2;
        _v2x *= scale;
        _v2y *= scale;
        _v2z *= scale;
        if ((_len3 = Math.sqrt(_v3x * _v3x + _v3y * _v3y + _v3z * _v3z)) == 0) return false;
        scale = 1 / _len3;
        _v3x *= scale;
        _v3y *= scale;
        _v3z *= scale;

        // After this, cylinder 1's base is the origin and its axis is local i, and the base points
        // and axes of cylinders 2 and 3 are in local coordinates.
        xyz2ijk();

        // Intersection of cylinder #1 and #2, p0 = (i,j*t,k*t)

        scale = _v2x * _p2x + _v2y * _p2y + _v2z * _p2z;
        coeffA1 = (1 - _v2x) * (1 + _v2x);
        coeffB = (1 - _v2y) * (1 + _v2y) * _r1 * _r1;
        coeffC = (1 - _v2z) * (1 + _v2z) * _r1 * _r1;
        coeffD = -_v2x * _v2y * _r1;
        coeffE = -_v2x * _v2z * _r1;
        coeffF = -_v2y * _v2z * _r1 * _r1;
        coeffG = scale * _v2x - _p2x;
        coeffH = (scale * _v2y - _p2y) * _r1;
        coeffI = (scale * _v2z - _p2z) * _r1;
        coeffJ = _p2x * _p2x + _p2y * _p2y + _p2z * _p2z - scale * scale - _r2 * _r2;
        // poly4 takes coefficients in ascending powers of t: the x term 2G(1+t^2)^2 + 4D t(1+t^2)
        // + 2E(1-t^2)(1+t^2) gives 2G+2E, 4D, 4G, 4D, 2G-2E.
        b1.poly4(2 * coeffG + 2 * coeffE, 4 * coeffD, 4 * coeffG, 4 * coeffD, 2 * coeffG - 2 * coeffE);
        c1.poly4(coeffJ + 2 * coeffI + coeffC, (4 * coeffH + 4 * coeffF),
                (2 * coeffJ - 2 * coeffC + 4 * coeffB), (4 * coeffH - 4 * coeffF), (coeffJ - 2 * coeffI + coeffC));

        // Intersection of cylinder #1 and #3, p0=(i,j*t,k*t)

        scale = _v3x * _p3x + _v3y * _p3y + _v3z * _p3z;
        coeffA2 = (1 - _v3x) * (1 + _v3x);
        coeffB = (1 - _v3y) * (1 + _v3y) * _r1 * _r1;
        coeffC = (1 - _v3z) * (1 + _v3z) * _r1 * _r1;
        coeffD = -_v3x * _v3y * _r1;
        coeffE = -_v3x * _v3z * _r1;
        coeffF = -_v3y * _v3z * _r1 * _r1;
        coeffG = scale * _v3x - _p3x;
        coeffH = (scale * _v3y - _p3y) * _r1;
        coeffI = (scale * _v3z - _p3z) * _r1;
        coeffJ = _p3x * _p3x + _p3y * _p3y + _p3z * _p3z - scale * scale - _r3 * _r3;
        b2.poly4(2 * coeffG + 2 * coeffE, 4 * coeffD, 4 * coeffG, 4 * coeffD, 2 * coeffG - 2 * coeffE);
        c2.poly4(coeffJ + 2 * coeffI + coeffC, (4 * coeffH + 4 * coeffF),
                (2 * coeffJ - 2 * coeffC + 4 * coeffB), (4 * coeffH - 4 * coeffF), (coeffJ - 2 * coeffI + coeffC));

        //   swap b1 and b2, if ( b2->a > b1->a )

        if (coeffA2 > coeffA1) {
            coeffJ = coeffA1;
            coeffA1 = coeffA2;
            coeffA2 = coeffJ;
            b1.copyTo(d[0]);
            b2.copyTo(b1);
            d[0].copyTo(b2);
            c1.copyTo(d[0]);
            c2.copyTo(c1);
            d[0].copyTo(c2);
        }
        // Both coefficients have the form 1 - v^2 and so are not negative; if even the larger one
        // is within polyFactorEps, both axes are nearly parallel to cylinder 1 and x cannot be
        // eliminated this way.
        if (Math.abs(coeffA1) <= polyFactorEps) return false;

        // bc = b1*c2-b2*c1

        d[0].prod(b1, c2);
        d[1].prod(b2, c1);
        bc.diff(d[0], d[1]);

        // b2 = b1_new = b1*b1.a/a1-b2    db = b1_new*c2 - b2_new*c1

        d[0].prod(b1, coeffA2);
        d[1].prod(b2, coeffA1);
        b2.diff(d[0], d[1]);

        // c2 = c1_new = c1*b1.a/a1-c2    dc = b1_new*c2_new - b2_new*c1_new

        d[0].prod(c1, coeffA2);
        d[1].prod(c2, coeffA1);
        c2.diff(d[0], d[1]);

        // p = a*c2^2 + bc*b2

        if (b2.checkDegeneracy()) {
            if (c2.checkDegeneracy()) return false;
            c2.copyTo(p);
        } else {
            d[0].prod(c2, c2);
            d[1].prod(a, d[0]);
            d[2].prod(bc, b2);
            p.sum(d[1], d[2]);
        }
        {
            // A nonzero count from reduction leads to t = 0 being added as a root after findRoots,
            // and a p whose N is zero after reduction yields no points.
            int nilp = p.reduction();
            if (p.N == 0) return false;
            p.normalize();
            int nroots = p.findRoots(d, roots);
            if (nilp != 0) {
                roots[nroots] = 0;
                nroots++;
            }
            // XYZofs is the write position in iXYZ; addPoint advances it by three for each
            // accepted point.
            XYZofs = 0;
            for (int i = 0; i < nroots; i++) {
                coeffJ = roots[i];
                // Maps t back onto the circle: t = 0 gives (j, k) = (0, r1) and t = 1 gives (r1,
                // 0).
                scale = _r1 / (1 + coeffJ * coeffJ);
                coeffH = 2 * coeffJ * scale;
                coeffI = (1 - coeffJ) * (1 + coeffJ) * scale;
                // Where the eliminated linear equation has a usable slope, x = -c2(t)/b2(t)
                // follows directly. Otherwise x comes from the first quadratic itself, divided by
                // a(t)*A1 to make it monic.
                if (Math.abs(coeffB = b2.value(coeffJ)) > polyValueEps) {
                    coeffG = -c2.value(coeffJ) / coeffB;
                    addPoint(coeffG, coeffH, coeffI);
                } else {
                    coeffD = a.value(coeffJ) * coeffA1;
                    // rootsP2 writes its roots into iXYZ at XYZofs, the same slot addPoint fills
                    // next, so the second root is saved in coeffG before the first addPoint
                    // overwrites it; any count other than 1 or 2 adds nothing.
                    switch (p.rootsP2(b1.value(coeffJ) / coeffD, c1.value(coeffJ) / coeffD, iXYZ, XYZofs)) {
                        case 1: {
                            addPoint(iXYZ[XYZofs], coeffH, coeffI);
                            break;
                        }
                        case 2: {
                            coeffG = iXYZ[XYZofs + 1];
                            addPoint(iXYZ[XYZofs], coeffH, coeffI);
                            addPoint(coeffG, coeffH, coeffI);
                            break;
                        }
                    }
                }
            }
            // For each stored point, records the largest of the three signed surface distances,
            // recomputed from the input fields.
            for (int i = 0; i < iCount; ++i) {
                double x = iXYZ[3 * i];
                double y = iXYZ[3 * i + 1];
                double z = iXYZ[3 * i + 2];
                debugMaxDist[i] = Math.max(dist2cylinder(x, y, z, c1gx, c1gy, c1gz, c1x, c1y, c1z, c1r),
                        Math.max(dist2cylinder(x, y, z, c2gx, c2gy, c2gz, c2x, c2y, c2z, c2r),
                                dist2cylinder(x, y, z, c3gx, c3gy, c3gz, c3x, c3y, c3z, c3r)));
            }
            return iCount > 0;
        }
    }

    /**
     * Intersects cylinders 1 and 2 with sphere 1. Cylinder 1 again supplies the parameterized
     * circle, and the sphere gives b1 and c1 with an x^2 coefficient of exactly a(t), so A1 is 1
     * and no swap or A1 check is needed.
     */
    public boolean intersection_cylinder_cylinder_sphere() {
        iCount = 0;

        double scale;
        double coeffA2, coeffB, coeffC, coeffD, coeffE, coeffF, coeffG, coeffH, coeffI, coeffJ;

        // sets 2 cylinders, and 1 sphere with global coordinates

        _v1x = c1gx;
        _v1y = c1gy;
        _v1z = c1gz;
        _p1x = c1x;
        _p1y = c1y;
        _p1z = c1z;
        _r1 = c1r;
        chkC1 = true;
        _v2x = c2gx;
        _v2y = c2gy;
        _v2z = c2gz;
        _p2x = c2x;
        _p2y = c2y;
        _p2z = c2z;
        _r2 = c2r;
        chkC2 = true;
        _p3x = s1x;
        _p3y = s1y;
        _p3z = s1z;
        _r3 = s1r;
        // The sphere has no axial range, so addPoint does not check slot 3.
        chkC3 = false;

        if ((_len1 = Math.sqrt(_v1x * _v1x + _v1y * _v1y + _v1z * _v1z)) == 0) return false;
        scale = 1 / _len1;
        _v1x *= scale;
        _v1y *= scale;
        _v1z *= scale;
        if ((_len2 = Math.sqrt(_v2x * _v2x + _v2y * _v2y + _v2z * _v2z)) == 0) return false;
        scale = 1 / _len2;
        _v2x *= scale;
        _v2y *= scale;
        _v2z *= scale;

        xyz2ijk();

        // Intersection of sphere and cylinder #1

        coeffB = _r1 * _r1;
        coeffC = _r1 * _r1;
        coeffG = -_p3x;
        coeffH = -_p3y * _r1;
        coeffI = -_p3z * _r1;
        coeffJ = _p3x * _p3x + _p3y * _p3y + _p3z * _p3z - _r3 * _r3;
        b1.poly4(2 * coeffG, 0, 4 * coeffG, 0, 2 * coeffG);
        c1.poly4(coeffJ + 2 * coeffI + coeffC, (4 * coeffH),
                (2 * coeffJ - 2 * coeffC + 4 * coeffB), (4 * coeffH), (coeffJ - 2 * coeffI + coeffC));

        // Intersection of cylinder #1 and #2, p0=(i*t,j*t,k*t)

        scale = _v2x * _p2x + _v2y * _p2y + _v2z * _p2z;
        coeffA2 = (1 - _v2x) * (1 + _v2x);
        coeffB = (1 - _v2y) * (1 + _v2y) * _r1 * _r1;
        coeffC = (1 - _v2z) * (1 + _v2z) * _r1 * _r1;
        coeffD = -_v2x * _v2y * _r1;
        coeffE = -_v2x * _v2z * _r1;
        coeffF = -_v2y * _v2z * _r1 * _r1;
        coeffG = scale * _v2x - _p2x;
        coeffH = (scale * _v2y - _p2y) * _r1;
        coeffI = (scale * _v2z - _p2z) * _r1;
        coeffJ = _p2x * _p2x + _p2y * _p2y + _p2z * _p2z - scale * scale - _r2 * _r2;
        b2.poly4(2 * coeffG + 2 * coeffE, 4 * coeffD, 4 * coeffG, 4 * coeffD, 2 * coeffG - 2 * coeffE);
        c2.poly4(coeffJ + 2 * coeffI + coeffC, (4 * coeffH + 4 * coeffF),
                (2 * coeffJ - 2 * coeffC + 4 * coeffB), (4 * coeffH - 4 * coeffF), (coeffJ - 2 * coeffI + coeffC));

        // bc = b1*c2-b2*c1

        d[0].prod(b1, c2);
        d[1].prod(b2, c1);
        bc.diff(d[0], d[1]);

        // b2 = b1*b1.a-b2    db = b1_new*c2 - b2_new*c1=0 -> dc = b1*bc-a*c1^2=0

        d[0].prod(b1, coeffA2);
        b2.diff(d[0], b2);

        // c2 = c1*b1.a-c2    dc = b1_new*c2_new - b2_new*c1_new

        d[0].prod(c1, coeffA2);
        c2.diff(d[0], c2);

        // p = a*c2^2 + bc*b2

        if (b2.checkDegeneracy()) {
            if (c2.checkDegeneracy()) return false;
            c2.copyTo(p);
        } else {
            d[0].prod(c2, c2);
            d[1].prod(a, d[0]);
            d[2].prod(bc, b2);
            p.sum(d[1], d[2]);
        }

        {
            int nilp = p.reduction();
            if (p.N == 0) return false;
            p.normalize();
            int nroots = p.findRoots(d, roots);
            if (nilp != 0) {
                roots[nroots] = 0;
                nroots++;
            }
            XYZofs = 0;
            for (int i = 0; i < nroots; i++) {
                coeffJ = roots[i];
                scale = _r1 / (1 + coeffJ * coeffJ);
                coeffH = 2 * coeffJ * scale;
                coeffI = (1 - coeffJ) * (1 + coeffJ) * scale;
                if (Math.abs(coeffB = b2.value(coeffJ)) > polyValueEps) {
                    coeffG = -c2.value(coeffJ) / coeffB;
                    addPoint(coeffG, coeffH, coeffI);
                } else {
                    // The sphere equation's x^2 coefficient is a(t) alone, so only a(t) is divided
                    // out here.
                    coeffD = a.value(coeffJ);
                    switch (p.rootsP2(b1.value(coeffJ) / coeffD, c1.value(coeffJ) / coeffD, iXYZ, XYZofs)) {
                        case 1: {
                            addPoint(iXYZ[XYZofs], coeffH, coeffI);
                            break;
                        }
                        case 2: {
                            coeffG = iXYZ[XYZofs + 1];
                            addPoint(iXYZ[XYZofs], coeffH, coeffI);
                            addPoint(coeffG, coeffH, coeffI);
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < iCount; ++i) {
                double x = iXYZ[3 * i];
                double y = iXYZ[3 * i + 1];
                double z = iXYZ[3 * i + 2];
                debugMaxDist[i] = Math.max(dist2cylinder(x, y, z, c1gx, c1gy, c1gz, c1x, c1y, c1z, c1r),
                        Math.max(dist2cylinder(x, y, z, c2gx, c2gy, c2gz, c2x, c2y, c2z, c2r),
                                dist2sphere(x, y, z, s1x, s1y, s1z, s1r)));
            }
            return iCount > 0;
        }
    }

    /**
     * Intersects cylinders 1 and 2 with the plane. The local frame has i along the plane normal
     * and its origin at the plane point, so the plane is x = 0 and no circle parameterization is
     * needed. Each cylinder becomes B*j^2 + b(k)*j + c(k) = 0 with constant B, b linear and c
     * quadratic in k.
     */
    public boolean intersection_cylinder_cylinder_plane() {
        double coeffB2, coeffB1, coeffC, coeffF, coeffH, coeffI, coeffJ;

        iCount = 0;

        /** sets 2 cylinders and 1 plane (plane normal) with global coordinates
         */
        _v1x = p1nx;
        _v1y = p1ny;
        _v1z = p1nz;
        _p1x = p1x;
        _p1y = p1y;
        _p1z = p1z;
        // The plane has no extent, so slot 1 is never range-checked.
        chkC1 = false;
        _v2x = c1gx;
        _v2y = c1gy;
        _v2z = c1gz;
        _p2x = c1x;
        _p2y = c1y;
        _p2z = c1z;
        _r2 = c1r;
        chkC2 = true;
        _v3x = c2gx;
        _v3y = c2gy;
        _v3z = c2gz;
        _p3x = c2x;
        _p3y = c2y;
        _p3z = c2z;
        _r3 = c2r;
        chkC3 = true;

        double scale;
        // Only the unit normal is needed; its length is not stored because slot 1 is not checked.
        if ((scale = Math.sqrt(_v1x * _v1x + _v1y * _v1y + _v1z * _v1z)) == 0) return false;
        scale = 1 / scale;
        _v1x *= scale;
        _v1y *= scale;
        _v1z *= scale;
        if ((_len2 = Math.sqrt(_v2x * _v2x + _v2y * _v2y + _v2z * _v2z)) == 0) return false;
        scale = 1 / _len2;
        _v2x *= scale;
        _v2y *= scale;
        _v2z *= scale;
        if ((_len3 = Math.sqrt(_v3x * _v3x + _v3y * _v3y + _v3z * _v3z)) == 0) return false;
        scale = 1 / _len3;
        _v3x *= scale;
        _v3y *= scale;
        _v3z *= scale;

        xyz2ijk();

        /** Intersection of plane and cylinder #2, p0=(0,j*t,k*t)
         */
        scale = _v2x * _p2x + _v2y * _p2y + _v2z * _p2z;
        // Slot 2 holds cylinder 1; on x = 0 its j^2 coefficient is coeffB1 = 1 - v_j^2, and no x
        // terms remain.
        coeffB1 = (1 - _v2y) * (1 + _v2y);
        coeffC = (1 - _v2z) * (1 + _v2z);
        coeffF = -_v2y * _v2z;
        coeffH = scale * _v2y - _p2y;
        coeffI = scale * _v2z - _p2z;
        coeffJ = _p2x * _p2x + _p2y * _p2y + _p2z * _p2z - scale * scale - _r2 * _r2;
        // poly1 and poly2 also take ascending coefficients: b = 2H + 2F*k and c = J + 2I*k +
        // C*k^2.
        b1.poly1(2 * coeffH, 2 * coeffF);
        c1.poly2(coeffJ, (2 * coeffI), coeffC);

        /** Intersection of plane and cylinder #3, p0=(0,j*t,k*t)
         */
        scale = _v3x * _p3x + _v3y * _p3y + _v3z * _p3z;
        coeffB2 = (1 - _v3y) * (1 + _v3y);
        coeffC = (1 - _v3z) * (1 + _v3z);
        coeffF = -_v3y * _v3z;
        coeffH = scale * _v3y - _p3y;
        coeffI = scale * _v3z - _p3z;
        coeffJ = _p3x * _p3x + _p3y * _p3y + _p3z * _p3z - scale * scale - _r3 * _r3;
        b2.poly1(2 * coeffH, 2 * coeffF);
        c2.poly2(coeffJ, (2 * coeffI), coeffC);

        // swap b1 and b2, if ( b2->a > b1->a )

        if (coeffB2 > coeffB1) {
            coeffJ = coeffB1;
            coeffB1 = coeffB2;
            coeffB2 = coeffJ;
            b1.copyTo(d[0]);
            b2.copyTo(b1);
            d[0].copyTo(b2);
            c1.copyTo(d[0]);
            c2.copyTo(c1);
            d[0].copyTo(c2);
        }
        // If both j^2 coefficients are within polyFactorEps, both axes lie nearly along the plane
        // normal.
        if (Math.abs(coeffB1) <= polyFactorEps) return false;

        // bc = b1*c2-b2*c1

        d[0].prod(b1, c2);
        d[1].prod(b2, c1);
        bc.diff(d[0], d[1]);

        // b2 = b1_new*b1.b/b1.a-b2    db = b1_new*c2 - b2_new*c1

        d[0].prod(b1, coeffB2);
        d[1].prod(b2, coeffB1);
        b2.diff(d[0], d[1]);

        // c2 = c1_new*b1.b/b1.a-c2    dc = b1_new*c2_new - b2_new*c1_new

        d[0].prod(c1, coeffB2);
        d[1].prod(c2, coeffB1);
        c2.diff(d[0], d[1]);

        // p = c2^2 + bc*b2

        if (b2.checkDegeneracy()) {
            if (c2.checkDegeneracy()) return false;
            c2.copyTo(p);
        } else {
            d[0].prod(c2, c2);
            d[1].prod(bc, b2);
            p.sum(d[0], d[1]);
        }

        {
            int nilp = p.reduction();

            if (p.N == 0) return false;
            p.normalize();
            int nroots = p.findRoots(d, roots);
            if (nilp != 0) {
                roots[nroots] = 0;
                nroots++;
            }
            XYZofs = 0;
            for (int i = 0; i < nroots; i++) {
                // Each root is the local k coordinate; j follows as in the other methods, and the
                // local x is 0 on the plane.
                coeffI = roots[i];
                if (Math.abs(coeffC = b2.value(coeffI)) > polyValueEps) {
                    coeffJ = -c2.value(coeffI) / coeffC;
                    addPoint(0, coeffJ, coeffI);
                } else {
                    // Dividing by the constant coeffB1 makes the first cylinder's equation monic
                    // in j.
                    switch (p.rootsP2(b1.value(coeffI) / coeffB1, c1.value(coeffI) / coeffB1, iXYZ, XYZofs)) {
                        case 1: {
                            addPoint(0, iXYZ[XYZofs], coeffI);
                            break;
                        }
                        case 2: {
                            coeffJ = iXYZ[XYZofs + 1];
                            addPoint(0, iXYZ[XYZofs], coeffI);
                            addPoint(0, coeffJ, coeffI);
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < iCount; ++i) {
                double x = iXYZ[3 * i];
                double y = iXYZ[3 * i + 1];
                double z = iXYZ[3 * i + 2];
                // _v1 is the normalized plane normal, so the first term is a true signed distance.
                debugMaxDist[i] = Math.max(dist2plane(x, y, z, _v1x, _v1y, _v1z, p1x, p1y, p1z),
                        Math.max(dist2cylinder(x, y, z, c1gx, c1gy, c1gz, c1x, c1y, c1z, c1r),
                                dist2cylinder(x, y, z, c2gx, c2gy, c2gz, c2x, c2y, c2z, c2r)));
            }
            return iCount > 0;
        }
    }

    /**
     * Intersects cylinder 1 with spheres 1 and 2. The spheres meet in a circle on their radical
     * plane, so that plane takes slot 1 and sphere 2 slot 2. The problem then becomes plane,
     * sphere 2 and cylinder, solved in k as in the plane method.
     */
    public boolean intersection_cylinder_sphere_sphere() {
        double coeffB2, coeffC, coeffF, coeffH, coeffI, coeffJ;

        iCount = 0;

        /** sets 1 cylinder, and 2 spheres with global coordinates
         * this is exactly as the (intersection both spheres) with cylinder
         */

        double dcx = s2x - s1x;
        double dcy = s2y - s1y;
        double dcz = s2z - s1z;
        // Coincident centers give no radical plane, so the method returns false.
        double d2 = dcx * dcx + dcy * dcy + dcz * dcz;
        if (d2 == 0) return false;
        double scale = 1 / Math.sqrt(d2);
        // d2 is reused as the fraction λ = (|Δ|^2 + r1^2 - r2^2) / (2|Δ|^2) along the center line
        // where the radical plane crosses it. Example: centers (0,0,0) and (8,0,0), both radii 5,
        // give λ = 0.5 and plane point (4,0,0).
        d2 = (d2 + s1r * s1r - s2r * s2r) / (2 * d2);
        _v1x = dcx * scale;
        _p1x = s1x + d2 * dcx;
        _v1y = dcy * scale;
        _p1y = s1y + d2 * dcy;
        _v1z = dcz * scale;
        _p1z = s1z + d2 * dcz;
        // Slots 1 and 2 are the plane and sphere 2; only the cylinder in slot 3 is range-checked.
        chkC1 = false;
        _p2x = s2x;
        _p2y = s2y;
        _p2z = s2z;
        _r2 = s2r;
        chkC2 = false;
        _v3x = c1gx;
        _v3y = c1gy;
        _v3z = c1gz;
        _p3x = c1x;
        _p3y = c1y;
        _p3z = c1z;
        _r3 = c1r;
        chkC3 = true;

        if ((_len3 = Math.sqrt(_v3x * _v3x + _v3y * _v3y + _v3z * _v3z)) == 0) return false;
        scale = 1 / _len3;
        _v3x *= scale;
        _v3y *= scale;
        _v3z *= scale;

        xyz2ijk();

        /** Intersection of sphere #1 and sphere #2, */
        // sphere#1 || {0,0,0} // sphere#2 @ the line = [_R][p0 = (i,0,0)]

        if (Math.abs(_p2x) >= _r2) return false;
        double coeffH1 = -_p2y;
        coeffI = -_p2z;
        coeffJ = _p2x * _p2x + _p2y * _p2y + _p2z * _p2z - _r2 * _r2;
        // Sphere 2 on x = 0 becomes j^2 + 2*coeffH1*j + c1(k) = 0, with c1 = |p2|^2 - r2^2 -
        // 2*p2z*k + k^2 already monic.
        c1.poly2(coeffJ, 2 * coeffI, 1.0);

        // Intersection of plane and cylinder #2, p0 = (0,j*t,k*t)

        scale = _v3x * _p3x + _v3y * _p3y + _v3z * _p3z;
        // Slot 3 holds cylinder 1; its equation on x = 0 gives coeffB2, b2 and c2 exactly as in
        // the cylinder-cylinder-plane method.
        coeffB2 = (1 - _v3y) * (1 + _v3y);
        coeffC = (1 - _v3z) * (1 + _v3z);
        coeffF = -_v3y * _v3z;
        coeffH = scale * _v3y - _p3y;
        coeffI = scale * _v3z - _p3z;
        coeffJ = _p3x * _p3x + _p3y * _p3y + _p3z * _p3z - scale * scale - _r3 * _r3;
        b2.poly1(2 * coeffH, 2 * coeffF);
        c2.poly2(coeffJ, 2 * coeffI, coeffC);

        // bc = c2*b1-b2*c1


        d[0].prod(c2, 2 * coeffH1);     // d[0] = c2*b1
        d[1].prod(b2, c1);          // d[1] = b2*c1
        bc.diff(d[0], d[1]);         // bc = c2*b1-(b2)*c1

        // b2 = b1*b1.a-b2    db = b1_new*c2 - b2_new*c1

        b2.A[0] -= 2 * coeffH1 * coeffB2;    // b2 = b1*b1.a-b2

        // c2 = c1*b1.a-c2    dc = b1_new*c2_new - b2_new*c1_new

        d[0].prod(c1, coeffB2);
        // Together with the change to b2's constant coefficient above, this forms the cylinder
        // equation minus coeffB2 times the sphere equation, which cancels j^2. The sphere's j
        // coefficient is constant, so only b2.A[0] changes.
        c2.diff(c2, d[0]);

        if (b2.checkDegeneracy()) {
            if (c2.checkDegeneracy()) return false;
            c2.copyTo(p);
        } else {
            // The elimination here has the opposite sign from the cylinder-led methods, so the
            // resultant is c2^2 minus bc*b2, hence diff where they use sum.
            d[0].prod(c2, c2);
            d[1].prod(bc, b2);
            p.diff(d[0], d[1]);
        }

        {
            int nilp = p.reduction();

            if (p.N == 0) return false;
            p.normalize();
            int nroots = p.findRoots(d, roots);
            if (nilp != 0) {
                roots[nroots] = 0;
                nroots++;
            }
            XYZofs = 0;
            for (int i = 0; i < nroots; i++) {
                coeffI = roots[i];
                if (Math.abs(coeffC = b2.value(coeffI)) > polyValueEps) {
                    coeffJ = -c2.value(coeffI) / coeffC;
                    addPoint(0, coeffJ, coeffI);
                } else {
                    // The fallback solves sphere 2's monic equation directly, with j coefficient
                    // 2*coeffH1.
                    switch (p.rootsP2(2 * coeffH1, c1.value(coeffI), iXYZ, XYZofs)) {
                        case 1: {
                            addPoint(0, iXYZ[XYZofs], coeffI);
                            break;
                        }
                        case 2: {
                            coeffJ = iXYZ[XYZofs + 1];
                            addPoint(0, iXYZ[XYZofs], coeffI);
                            addPoint(0, coeffJ, coeffI);
                            break;
                        }
                    }
                }
            }

            for (int i = 0; i < iCount; ++i) {
                double x = iXYZ[3 * i];
                double y = iXYZ[3 * i + 1];
                double z = iXYZ[3 * i + 2];
                // Measured against both original spheres and the cylinder, not against the derived
                // radical plane.
                debugMaxDist[i] = Math.max(dist2sphere(x, y, z, s1x, s1y, s1z, s1r),
                        Math.max(dist2sphere(x, y, z, s2x, s2y, s2z, s2r),
                                dist2cylinder(x, y, z, c1gx, c1gy, c1gz, c1x, c1y, c1z, c1r)));
            }
            return iCount > 0;
        }
    }

    /**
     * Intersects cylinder 1, sphere 1 and the plane. The plane cuts the sphere in a circle, and
     * from there the steps match intersection_cylinder_sphere_sphere with the given plane in place
     * of the radical plane.
     */
    public boolean intersection_cylinder_sphere_plane() {
        double coeffB2, coeffC, coeffF, coeffH, coeffI, coeffJ;

        iCount = 0;

        /** sets 1 cylinder, and 1 sphere, 1 plane with global coordinates
         * this is exactly as the (intersection plane with sphere) with cylinder
         */

        _v1x = p1nx;
        _v1y = p1ny;
        _v1z = p1nz;
        _p1x = p1x;
        _p1y = p1y;
        _p1z = p1z;
        chkC1 = false;
        _p2x = s1x;
        _p2y = s1y;
        _p2z = s1z;
        _r2 = s1r;
        chkC2 = false;
        _v3x = c1gx;
        _v3y = c1gy;
        _v3z = c1gz;
        _p3x = c1x;
        _p3y = c1y;
        _p3z = c1z;
        _r3 = c1r;
        chkC3 = true;

        if ((_len3 = Math.sqrt(_v3x * _v3x + _v3y * _v3y + _v3z * _v3z)) == 0) return false;
        double scale = 1 / _len3;
        _v3x *= scale;
        _v3y *= scale;
        _v3z *= scale;
        // The plane normal is normalized here, since xyz2ijk needs a unit _v1.
        if ((scale = Math.sqrt(_v1x * _v1x + _v1y * _v1y + _v1z * _v1z)) == 0) return false;
        scale = 1 / scale;
        _v1x *= scale;
        _v1y *= scale;
        _v1z *= scale;

        xyz2ijk();

        // sphere#1 || 0,0,0 // sphere#2 @ the line = {0,0,0} + R*{i,0,0}

        if (Math.abs(_p2x) >= _r2) return false;
        double coeffH1 = -_p2y;
        coeffI = -_p2z;
        coeffJ = _p2x * _p2x + _p2y * _p2y + _p2z * _p2z - _r2 * _r2;
        c1.poly2(coeffJ, 2 * coeffI, 1.0);

        // Intersection of plane and cylinder #2, p0 = (0,j*t,k*t)

        scale = _v3x * _p3x + _v3y * _p3y + _v3z * _p3z;
        coeffB2 = (1 - _v3y) * (1 + _v3y);
        coeffC = (1 - _v3z) * (1 + _v3z);
        coeffF = -_v3y * _v3z;
        coeffH = scale * _v3y - _p3y;
        coeffI = scale * _v3z - _p3z;
        coeffJ = _p3x * _p3x + _p3y * _p3y + _p3z * _p3z - scale * scale - _r3 * _r3;
        b2.poly1(2 * coeffH, 2 * coeffF);
        c2.poly2(coeffJ, 2 * coeffI, coeffC);

        // bc = c2*b1-b2*c1


        d[0].prod(c2, 2 * coeffH1);     // d[0] = c2*b1 = c2*2*coeffH1
        d[1].prod(b2, c1);          // d[1] = b2*c1
        bc.diff(d[0], d[1]);         // bc = c2*b1-(b2)*c1

        // b2 = b1*b1.a-b2    db = b1_new*c2 - b2_new*c1

        b2.A[0] -= 2 * coeffH1 * coeffB2;    // b2 = b1*b1.a-b2

        // c2 = c1*b1.a-c2    dc = b1_new*c2_new - b2_new*c1_new

        d[0].prod(c1, coeffB2);
        c2.diff(c2, d[0]);

        // Same sign convention as the two-sphere method, so p is again c2^2 minus bc*b2.
        if (b2.checkDegeneracy()) {
            if (c2.checkDegeneracy()) return false;
            c2.copyTo(p);
        } else {
            d[0].prod(c2, c2);
            d[1].prod(bc, b2);
            p.diff(d[0], d[1]);
        }

        {
            int nilp = p.reduction();

            if (p.N == 0) return false;
            p.normalize();
            int nroots = p.findRoots(d, roots);
            if (nilp != 0) {
                roots[nroots] = 0;
                nroots++;
            }
            XYZofs = 0;
            for (int i = 0; i < nroots; i++) {
                coeffI = roots[i];
                if (Math.abs(coeffC = b2.value(coeffI)) > polyValueEps) {
                    coeffJ = -c2.value(coeffI) / coeffC;
                    addPoint(0, coeffJ, coeffI);
                } else {
                    switch (p.rootsP2(2 * coeffH1, c1.value(coeffI), iXYZ, XYZofs)) {
                        case 1: {
                            addPoint(0, iXYZ[XYZofs], coeffI);
                            break;
                        }
                        case 2: {
                            coeffJ = iXYZ[XYZofs + 1];
                            addPoint(0, iXYZ[XYZofs], coeffI);
                            addPoint(0, coeffJ, coeffI);
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < iCount; ++i) {
                double x = iXYZ[3 * i];
                double y = iXYZ[3 * i + 1];
                double z = iXYZ[3 * i + 2];
                // Residuals are taken against the unit plane normal, sphere 1 and cylinder 1.
                debugMaxDist[i] = Math.max(dist2plane(x, y, z, _v1x, _v1y, _v1z, p1x, p1y, p1z),
                        Math.max(dist2sphere(x, y, z, s1x, s1y, s1z, s1r),
                                dist2cylinder(x, y, z, c1gx, c1gy, c1gz, c1x, c1y, c1z, c1r)));
            }
            return iCount > 0;
        }
    }

    private double polyRootDist = 0.0;
    private double polyFactorEps = 0.0;
    private double polyValueEps = 0.0;

    /**
     * Axis-aligned box around cylinder 1 from base c to c + g, padded by the full radius on every
     * axis; it encloses the cylinder but is usually larger than the tightest box. Example: base at
     * the origin, g = (0,0,2), r = 1 gives x and y in [-1,1] and z in [-1,3]. A zero component
     * takes the else branch, which yields the same c ± r.
     */
    public void containing_parallelepiped_C1() {
        if (c1gx > 0) {
            xmin = c1x - c1r;
            xmax = c1x + c1gx + c1r;
        } else {
            xmin = c1x + c1gx - c1r;
            xmax = c1x + c1r;
        }
        if (c1gy > 0) {
            ymin = c1y - c1r;
            ymax = c1y + c1gy + c1r;
        } else {
            ymin = c1y + c1gy - c1r;
            ymax = c1y + c1r;
        }
        if (c1gz > 0) {
            zmin = c1z - c1r;
            zmax = c1z + c1gz + c1r;
        } else {
            zmin = c1z + c1gz - c1r;
            zmax = c1z + c1r;
        }
    }

    /**
     * Same box for cylinder 2, overwriting the box fields.
     */
    public void containing_parallelepiped_C2() {
        if (c2gx > 0) {
            xmin = c2x - c2r;
            xmax = c2x + c2gx + c2r;
        } else {
            xmin = c2x + c2gx - c2r;
            xmax = c2x + c2r;
        }
        if (c2gy > 0) {
            ymin = c2y - c2r;
            ymax = c2y + c2gy + c2r;
        } else {
            ymin = c2y + c2gy - c2r;
            ymax = c2y + c2r;
        }
        if (c2gz > 0) {
            zmin = c2z - c2r;
            zmax = c2z + c2gz + c2r;
        } else {
            zmin = c2z + c2gz - c2r;
            zmax = c2z + c2r;
        }
    }

    /**
     * Same box for cylinder 3, overwriting the box fields.
     */
    public void containing_parallelepiped_C3() {
        if (c3gx > 0) {
            xmin = c3x - c3r;
            xmax = c3x + c3gx + c3r;
        } else {
            xmin = c3x + c3gx - c3r;
            xmax = c3x + c3r;
        }
        if (c3gy > 0) {
            ymin = c3y - c3r;
            ymax = c3y + c3gy + c3r;
        } else {
            ymin = c3y + c3gy - c3r;
            ymax = c3y + c3r;
        }
        if (c3gz > 0) {
            zmin = c3z - c3r;
            zmax = c3z + c3gz + c3r;
        } else {
            zmin = c3z + c3gz - c3r;
            zmax = c3z + c3r;
        }
    }

    /**
     * Cube of half-side s1r centered on sphere 1.
     */
    public void containing_parallelepiped_S1() {
        xmin = s1x - s1r;
        xmax = s1x + s1r;
        ymin = s1y - s1r;
        ymax = s1y + s1r;
        zmin = s1z - s1r;
        zmax = s1z + s1r;
    }

    /**
     * Cube of half-side s2r centered on sphere 2.
     */
    public void containing_parallelepiped_S2() {
        xmin = s2x - s2r;
        xmax = s2x + s2r;
        ymin = s2y - s2r;
        ymax = s2y + s2r;
        zmin = s2z - s2r;
        zmax = s2z + s2r;
    }

    // Working polynomials and state of the current intersection.
    private Polynom a = new Polynom();

    /**
     * b1, c1 and b2, c2 hold the two quadratics' coefficient polynomials and are overwritten in
     * place during elimination; bc holds b1*c2 - b2*c1, and p is the final polynomial whose roots
     * are solved.
     */
    private Polynom b1 = new Polynom();
    private Polynom b2 = new Polynom();
    private Polynom c1 = new Polynom();
    private Polynom c2 = new Polynom();
    private Polynom bc = new Polynom();
    private Polynom db = new Polynom();
    private Polynom dc = new Polynom();
    private Polynom p = new Polynom();
    /**
     * d supplies scratch polynomials and roots receives findRoots output; both are sized in the
     * constructor.
     */
    private Polynom[] d;
    private double[] roots;
    private double _v1x;
    private double _v1y;
    private double _v1z;
    /**
     * Generatrix lengths before normalization, the upper bound of the axial range in addPoint.
     */
    private double _len1;
    /**
     * The chkC flags mark which slots are finite cylinders whose axial range addPoint must test.
     */
    private boolean chkC1;
    private double _v2x;
    private double _v2y;
    private double _v2z;
    private double _len2;
    private boolean chkC2;
    private double _v3x;
    private double _v3y;
    private double _v3z;
    private double _len3;
    private boolean chkC3;
    private double _p1x;
    private double _p1y;
    private double _p1z;
    private double _p2x;
    private double _p2y;
    private double _p2z;
    private double _p3x;
    private double _p3y;
    private double _p3z;
    /**
     * _r1 is set only when slot 1 is a cylinder, where it scales the circle parameterization.
     */
    private double _r1;
    private double _r2;
    private double _r3;
    /**
     * Local orthonormal basis i, j, k.
     */
    private double _vix;
    private double _viy;
    private double _viz;
    private double _vjx;
    private double _vjy;
    private double _vjz;
    private double _vkx;
    private double _vky;
    private double _vkz;
    /**
     * Offset of the next free triple in iXYZ during one intersection call, always 3 * iCount.
     */
    private int XYZofs;
    /**
     * Box bounds written by the containing_parallelepiped_ methods, each call replacing the last.
     */
    double xmin;
    double xmax;
    double ymin;
    double ymax;
    double zmin;
    double zmax;

    /**
     * Builds a right-handed orthonormal basis with i = _v1, which callers must already have made
     * unit length. It then moves slots 2 and 3 into local coordinates. _p1 itself stays global as
     * the frame origin that addPoint adds back.
     */
    private void xyz2ijk() {
        double ax, ay, az, rlen;
        _vix = _v1x;
        _viy = _v1y;
        _viz = _v1z;
        ax = Math.abs(_vix);
        ay = Math.abs(_viy);
        az = Math.abs(_viz);
        // j is made perpendicular to i by zeroing i's smallest-magnitude component and rotating
        // the other two. For a unit i those two carry at least 2/3 of its squared length, so rlen
        // never divides by a value near zero. Example: i = (0,0,1) gives j = (0,-1,0) and k =
        // (1,0,0).
        if (ax <= ay && ax <= az) {
            rlen = 1 / Math.sqrt(ay * ay + az * az);
            _vjx = 0;
            _vjy = -_viz * rlen;
            _vjz = _viy * rlen;
        } else if (ay <= ax && ay <= az) {
            rlen = 1 / Math.sqrt(ax * ax + az * az);
            _vjx = _viz * rlen;
            _vjy = 0;
            _vjz = -_vix * rlen;
        } else {
            rlen = 1 / Math.sqrt(ax * ax + ay * ay);
            _vjx = -_viy * rlen;
            _vjy = _vix * rlen;
            _vjz = 0;
        }
        _vkx = _viy * _vjz - _viz * _vjy;
        _vky = _viz * _vjx - _vix * _vjz;
        _vkz = _vix * _vjy - _viy * _vjx;
        // Points are translated to the frame origin before projection, while directions below are
        // only rotated.
        _p2x -= _p1x;
        _p2y -= _p1y;
        _p2z -= _p1z;
        _p3x -= _p1x;
        _p3y -= _p1y;
        _p3z -= _p1z;

        double tmpx = _p2x * _vix + _p2y * _viy + _p2z * _viz;
        double tmpy = _p2x * _vjx + _p2y * _vjy + _p2z * _vjz;
        double tmpz = _p2x * _vkx + _p2y * _vky + _p2z * _vkz;
        _p2x = tmpx;
        _p2y = tmpy;
        _p2z = tmpz;

        tmpx = _p3x * _vix + _p3y * _viy + _p3z * _viz;
        tmpy = _p3x * _vjx + _p3y * _vjy + _p3z * _vjz;
        tmpz = _p3x * _vkx + _p3y * _vky + _p3z * _vkz;
        _p3x = tmpx;
        _p3y = tmpy;
        _p3z = tmpz;

        // The rotation keeps the unit axes at unit length, which addPoint's projection relies on.
        tmpx = _v2x * _vix + _v2y * _viy + _v2z * _viz;
        tmpy = _v2x * _vjx + _v2y * _vjy + _v2z * _vjz;
        tmpz = _v2x * _vkx + _v2y * _vky + _v2z * _vkz;
        _v2x = tmpx;
        _v2y = tmpy;
        _v2z = tmpz;

        tmpx = _v3x * _vix + _v3y * _viy + _v3z * _viz;
        tmpy = _v3x * _vjx + _v3y * _vjy + _v3z * _vjz;
        tmpz = _v3x * _vkx + _v3y * _vky + _v3z * _vkz;
        _v3x = tmpx;
        _v3y = tmpy;
        _v3z = tmpz;
    }

    /**
     * Accepts a local point (vi, vj, vk) only if it lies within every finite cylinder's axial
     * range. Accepted points get their global coordinates appended to iXYZ, and the method returns
     * true.
     */
    private boolean addPoint(double vi, double vj, double vk) {
        double sp;
        // Slot 1's axis is local i through the origin, so vi itself is the axial position.
        if (chkC1)
            if ((sp = vi) < 0 || sp > _len1) return false;
        // The point's offset from the base, projected on the unit axis, must lie in [0, len]. A
        // generatrix of length 2 accepts positions 0 through 2, both ends included.
        if (chkC2)
            if ((sp = (vi - _p2x) * _v2x + (vj - _p2y) * _v2y + (vk - _p2z) * _v2z) < 0 || sp > _len2) return false;
        if (chkC3)
            if ((sp = (vi - _p3x) * _v3x + (vj - _p3y) * _v3y + (vk - _p3z) * _v3z) < 0 || sp > _len3) return false;

        // Inverse of xyz2ijk: combines the basis vectors with the local coordinates and adds the
        // origin _p1.
        iXYZ[XYZofs] = _vix * vi + _vjx * vj + _vkx * vk + _p1x;
        iXYZ[XYZofs + 1] = _viy * vi + _vjy * vj + _vky * vk + _p1y;
        iXYZ[XYZofs + 2] = _viz * vi + _vjz * vj + _vkz * vk + _p1z;
        // Moves the write offset to the next triple.
        XYZofs += 3;
        iCount++;
        return true;
    }
}
