package net.tornetro.model3d.spherepolyhedra.objects;

/**
 * Real polynomial A[0] + A[1]*t + ... + A[N]*t^N of degree at most 12, with in-place arithmetic
 * and a real root finder. Coefficients above N are stale and never read.
 */
class Polynom {
    /**
     * Machine epsilon of double and its square root.
     */
    public static final double machEps = Math.ulp(1.0);
    public static final double machEpsSqrt = Math.sqrt(machEps);
    /**
     * Degree; only A[0..N] are meaningful.
     */
    public int N = 0;
    /**
     * Coefficients in ascending order, room for degree 12 (a product of degrees 4 and 8).
     */
    public final double[] A = new double[13];
    /**
     * Tolerances, in units of machEpsSqrt for rootTol and of machEps for the other two. They take
     * effect through polynomInit.
     */
    public double rootTol = 1e2;
    public double factorTol = 1e5;
    public double valueTol = 1e2;
    private double rootEps = rootTol * machEpsSqrt;
    private double factorEps = factorTol * machEps;
    private double valueEps = valueTol * machEps;

    /**
     * Derives the working eps values from the tolerances. Roots closer than rootEps (relative for
     * |t| > 1) count as one; coefficients below factorEps (relative to the largest one, or
     * absolute in checkDegeneracy) count as zero; a value below valueEps times sum |A[i]*t^i|, its
     * rounding error scale, counts as zero.
     */
    public void polynomInit() {
        rootEps = rootTol * machEpsSqrt;
        factorEps = factorTol * machEps;
        valueEps = valueTol * machEps;
    }

    public void poly1(double a0, double a1) {
        N = 1;
        A[0] = a0;
        A[1] = a1;
    }

    public void poly2(double a0, double a1, double a2) {
        N = 2;
        A[0] = a0;
        A[1] = a1;
        A[2] = a2;
    }

    public void poly4(double a0, double a1, double a2, double a3, double a4) {
        N = 4;
        A[0] = a0;
        A[1] = a1;
        A[2] = a2;
        A[3] = a3;
        A[4] = a4;
    }

    /**
     * Copies degree and coefficients only; the target keeps its own tolerances.
     */
    public void copyTo(Polynom dst) {
        dst.N = N;
        System.arraycopy(A, 0, dst.A, 0, N + 1);
    }

    /**
     * this = x*y. The receiver must be neither x nor y; x == y is fine.
     */
    public void prod(Polynom x, Polynom y) {
        N = x.N + y.N;
        for (int i = 0; i <= N; i++) A[i] = 0;
        for (int i = 0; i <= x.N; i++)
            for (int j = 0; j <= y.N; j++) A[i + j] += x.A[i] * y.A[j];
    }

    /**
     * this = x*s. The receiver may be x.
     */
    public void prod(Polynom x, double s) {
        N = x.N;
        for (int i = 0; i <= N; i++) A[i] = x.A[i] * s;
    }

    /**
     * this = x-y, of degree max(x.N, y.N). The receiver may be x or y.
     */
    public void diff(Polynom x, Polynom y) {
        int nx = x.N, ny = y.N;
        N = Math.max(nx, ny);
        for (int i = 0; i <= N; i++) A[i] = (i <= nx ? x.A[i] : 0) - (i <= ny ? y.A[i] : 0);
    }

    /**
     * this = x+y, of degree max(x.N, y.N). The receiver may be x or y.
     */
    public void sum(Polynom x, Polynom y) {
        int nx = x.N, ny = y.N;
        N = Math.max(nx, ny);
        for (int i = 0; i <= N; i++) A[i] = (i <= nx ? x.A[i] : 0) + (i <= ny ? y.A[i] : 0);
    }

    /**
     * True when the polynomial vanishes: every coefficient is at most factorEps in absolute value.
     */
    public boolean checkDegeneracy() {
        for (int i = 0; i <= N; i++)
            if (Math.abs(A[i]) > factorEps) return false;
        return true;
    }

    /**
     * Divides out t^k, where A[0..k-1] are at most factorEps times the largest coefficient, and
     * returns k. A[N] is always kept, so a zero polynomial ends as the constant 0.
     */
    public int reduction() {
        double max = 0;
        for (int i = 0; i <= N; i++) max = Math.max(max, Math.abs(A[i]));
        int k = 0;
        while (k < N && Math.abs(A[k]) <= factorEps * max) k++;
        if (k > 0) {
            N -= k;
            System.arraycopy(A, k, A, 0, N + 1);
        }
        return k;
    }

    /**
     * Drops leading coefficients that are at most factorEps times the largest one, then makes the
     * polynomial monic. The polynomial must not be zero.
     */
    public void normalize() {
        double max = 0;
        for (int i = 0; i <= N; i++) max = Math.max(max, Math.abs(A[i]));
        while (N > 0 && Math.abs(A[N]) <= factorEps * max) N--;
        double s = 1 / A[N];
        for (int i = 0; i < N; i++) A[i] *= s;
        A[N] = 1;
    }

    public double value(double x) {
        double v = A[N];
        for (int i = N - 1; i >= 0; i--) v = v * x + A[i];
        return v;
    }

    /**
     * Real roots of t^2 + b*t + c into out[offset] and out[offset+1] in ascending order; returns
     * their count. A discriminant within factorEps of the terms' size gives one double root.
     */
    public int rootsP2(double b, double c, double[] out, int offset) {
        double h = -0.5 * b;
        double disc = h * h - c;
        if (Math.abs(disc) <= factorEps * (h * h + Math.abs(c))) {
            out[offset] = h;
            return 1;
        }
        if (disc < 0) return 0;
        // The root of larger magnitude first, the other from the product c, to avoid cancellation.
        double r = h + Math.copySign(Math.sqrt(disc), h);
        double s = c / r;
        out[offset] = Math.min(r, s);
        out[offset + 1] = Math.max(r, s);
        return 2;
    }

    /**
     * Distinct real roots in ascending order into roots, which needs N slots; returns their count.
     * The monic derivatives of degree N-1 down to 3 go into work[0..N-4], so work needs
     * max(N-3, 0) polynomials other than this one. The cubic's extrema come from rootsP2; then,
     * level by level upwards, the roots of each derivative split the real line into monotone
     * pieces, each holding at most one root, found by Newton safeguarded with bisection. An
     * extremum that comes near zero without crossing it counts as a touching (multiple) root when
     * its value is zero within valueEps or the near miss is below rootEps. Neighbouring roots of
     * this polynomial are merged into the extremum between them when closer than rootEps or when
     * the value there is zero within valueEps, as for a multiple root split by rounding.
     */
    public int findRoots(Polynom[] work, double[] roots) {
        int top = N > 3 ? N - 3 : 0;
        Polynom q = this;
        for (int k = 0; k < top; k++) {
            Polynom w = work[k];
            w.N = q.N - 1;
            double s = 1 / (q.N * q.A[q.N]);
            for (int i = 0; i <= w.N; i++) w.A[i] = (i + 1) * q.A[i + 1] * s;
            q = w;
        }
        int n = 0;
        if (q.N == 3) n = rootsP2(2 * q.A[2] / (3 * q.A[3]), q.A[1] / (3 * q.A[3]), roots, 0);
        else if (q.N == 2) roots[n++] = -q.A[1] / (2 * q.A[2]);
        // Cauchy bound: every root of this polynomial, and by Gauss-Lucas of each derivative, lies
        // strictly inside (-bound, bound).
        double bound = 0;
        for (int i = 0; i < N; i++) bound = Math.max(bound, Math.abs(A[i] / A[N]));
        bound += 1;
        for (int k = top; k >= 0; k--) {
            q = k == 0 ? this : work[k - 1];
            // roots[0..n-1] hold the extrema of q and are overwritten by its roots. Step i looks at
            // the piece (xl, xc) and at the extremum xc and writes at most one root, at index
            // cnt <= i, so roots[i+1] is still intact when it is fetched as the next extremum.
            int cnt = 0;
            double xl = -bound, vl = q.value(xl);
            double xc = n > 0 ? roots[0] : bound, vc = q.value(xc);
            for (int i = 0; i <= n; i++) {
                double xn = i + 1 < n ? roots[i + 1] : bound;
                double vn = i < n ? q.value(xn) : 0;
                double x = Double.NaN;
                if ((vl < 0 && vc > 0) || (vl > 0 && vc < 0)) {
                    double lo = xl, hi = xc, dx = hi - lo, dxOld = dx;
                    x = 0.5 * (lo + hi);
                    for (int it = 0; it < 200; it++) {
                        double f = q.A[q.N], df = 0;
                        for (int j = q.N - 1; j >= 0; j--) {
                            df = df * x + f;
                            f = f * x + q.A[j];
                        }
                        if (f == 0) break;
                        if ((f < 0) == (vl < 0)) lo = x;
                        else hi = x;
                        double step = f / df;
                        // Bisect when Newton leaves the bracket or does not halve the step
                        // before last.
                        if (!(x - step > lo && x - step < hi) || Math.abs(2 * step) > Math.abs(dxOld))
                            step = x - 0.5 * (lo + hi);
                        dxOld = dx;
                        dx = step;
                        double xNew = x - step;
                        if (xNew == x) break;
                        x = xNew;
                    }
                } else if (i < n && (vc == 0 || ((vc > 0) == (vl > 0) && (vc > 0) == (vn > 0)))) {
                    // An extremum that does not reach zero is a touching root if its value is
                    // rounding noise, or if the pair of roots a shift of the value would give,
                    // about 2*sqrt(|q/(q''/2)|) apart, would be merged anyway.
                    double f = q.A[q.N], d1 = 0, d2 = 0, mag = Math.abs(f), ax = Math.abs(xc);
                    for (int j = q.N - 1; j >= 0; j--) {
                        d2 = d2 * xc + d1;
                        d1 = d1 * xc + f;
                        f = f * xc + q.A[j];
                        mag = mag * ax + Math.abs(q.A[j]);
                    }
                    double h = 0.5 * rootEps * Math.max(1, ax);
                    if (Math.abs(f) <= valueEps * mag || Math.abs(f) <= Math.abs(d2) * h * h) x = xc;
                }
                if (!Double.isNaN(x)) {
                    // The extremum xl lies between this root and the previous one; when they merge
                    // it is the best estimate of the multiple root.
                    boolean merge = false;
                    if (k == 0 && cnt > 0) {
                        double mag = 0, ax = Math.abs(xl);
                        for (int j = N; j >= 0; j--) mag = mag * ax + Math.abs(A[j]);
                        merge = x - roots[cnt - 1] <= rootEps * Math.max(1, Math.abs(x))
                                || Math.abs(vl) <= valueEps * mag;
                        if (merge) roots[cnt - 1] = xl;
                    }
                    if (!merge) roots[cnt++] = x;
                }
                xl = xc;
                vl = vc;
                xc = xn;
                vc = vn;
            }
            n = cnt;
        }
        return n;
    }
}
