package net.tornetro.model3d.spherepolyhedra.drawing;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.tornetro.arrays.Arrays;
import net.tornetro.arrays.JArrays;
import net.tornetro.arrays.Matrix;
import net.tornetro.arrays.PArray;
import net.tornetro.math.Range;
import net.tornetro.math.RectangularArea;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedronColorSelector;

/**
 * <p>Simple zBuffer renderer of lines, spheres, polygons, cylinders and sphere-polyhedra
 * into R, G and B byte buffers. Points with higher <i>z</i>-coordinate are closer to the viewer.</p>
 *
 * <p>Points above the current {@link #getSectionZ() sectionZ} are not drawn; objects crossing the plane
 * <tt>z&nbsp;=&nbsp;sectionZ</tt> are drawn with their cross-section at this plane filled by the drawing color
 * (if {@link #isDissectedObjectsVisible()} is {@code true}).</p>
 *
 * <p>Optimized instances additionally keep the minimal zBuffer value in each square block of
 * <tt>2<sup>optimizationBlockSizeLogarithm</sup></tt> pixels, which allows to quickly reject
 * objects that are completely hidden.</p>
 *
 * <p>Instances of this class are <i>not</i> thread safe.</p>
 *
 * @see SpherePolyhedron
 * @see SpherePolyhedra
 */
@SuppressWarnings("NewMethodNamingConvention")
public final class SpherePolyhedraDrawer {
    public static final int DEFAULT_OPTIMIZATION_BLOCK_SIZE_LOGARITHM = 2;
    private static final System.Logger LOG = System.getLogger(SpherePolyhedraDrawer.class.getName());
    private static final int MAX_BLOCK_LOG = 10;
    /**
     * Arc length, in pixels, between neighbouring lines of a drawn cylinder.
     */
    private static final double STEP_ALONG_CIRCLE_WHILE_DRAWING_CYLINDER = 0.6;

    private final int dimX, dimY, dimXY;
    private final byte[] r, g, b;
    private final double[] zBuffer;
    /**
     * Per-pixel Z ranges of the dissected object being drawn. They are reset in its rectangle
     * before use and mean something only during that drawing.
     */
    private final double[] minZ, maxZ;

    private final int blockLog, blockSize;
    private final int nBlocksX, nBlocksY;
    /**
     * Lower bound of zBuffer for each block, stored row by row with nBlocksX entries per row. Null
     * for simple instances.
     */
    private final double[] zBufferMinInBlocks;

    private final int[] polygonLeftX, polygonRightX;
    private final double[] polygonLeftZ, polygonRightZ;

    private DrawingColor color = DrawingColor.valueOf(0.0, 1.0, 1.0);
    private DrawingColor alternateColor = DrawingColor.valueOf(1.0, 1.0, 1.0);
    private DrawingColor backgroundColor;

    /**
     * If not {@code null}, it is called to choose a color of each drawn sphere-polyhedron.
     */
    private SpherePolyhedronColorSelector colorSelector = null;

    private double sectionZ = Double.POSITIVE_INFINITY;
    private boolean dissectedObjectsVisible = true;
    private boolean edgesOnly = false;

    private SpherePolyhedraDrawer(int dimX, int dimY, int blockLog, DrawingColor backgroundColor) {
        Objects.requireNonNull(backgroundColor, "Null backgroundColor");
        // Clamped to MAX_BLOCK_LOG, so a block is at most 1024×1024 pixels.
        this.blockLog = Math.min(blockLog, MAX_BLOCK_LOG);
        this.blockSize = 1 << this.blockLog;
        if (dimX <= 0 || dimY <= 0) {
            throw new IllegalArgumentException("Zero or negative dimX and dimY: " + dimX + "x" + dimY);
        }

        // Bounding (dimX + blockSize)(dimY + blockSize) also bounds dimX·dimY and
        // nBlocksX·nBlocksY, so array sizes and pixel offsets fit in int.
        if (((long) dimX + blockSize) * ((long) dimY + blockSize) > Integer.MAX_VALUE) {
            // - such data arrays with extra edges just cannot be stored in memory...
            throw new IllegalArgumentException("Too large dimX, dimY arguments: " + dimX + "x" + dimY);
        }
        if (blockLog < 0) {
            throw new IllegalArgumentException("Negative binary logarithm of block size, used for optimization");
        }
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimXY = dimX * dimY;

        // + binds tighter than >>>, so this is dimX / blockSize rounded up. For example, dimX = 10
        // with blockLog 2 gives 13 >>> 2 = 3.
        this.nBlocksX = dimX + blockSize - 1 >>> this.blockLog;
        this.nBlocksY = dimY + blockSize - 1 >>> this.blockLog;

        this.r = new byte[dimX * dimY];
        this.g = new byte[this.r.length];
        this.b = new byte[this.r.length];
        this.zBuffer = new double[this.r.length];
        this.minZ = new double[this.r.length];
        this.maxZ = new double[this.r.length];
        // With block log 0 each block is one pixel, and no block array is kept;
        // needDrawAccordingOptimizingBlocks then always returns true.
        this.zBufferMinInBlocks = this.blockLog == 0 ? null : new double[nBlocksX * nBlocksY];

        // Per-row scratch arrays for drawPolygon, one entry per image row.
        this.polygonLeftX = new int[dimY];
        this.polygonRightX = new int[dimY];
        this.polygonLeftZ = new double[dimY];
        this.polygonRightZ = new double[dimY];

        this.backgroundColor = backgroundColor;
        clear();
    }

    public static SpherePolyhedraDrawer newSimpleInstance(int dimX, int dimY) {
        return newSimpleInstance(dimX, dimY, DrawingColor.BLACK);
    }

    public static SpherePolyhedraDrawer newSimpleInstance(int dimX, int dimY, DrawingColor backgroundColor) {
        return new SpherePolyhedraDrawer(dimX, dimY, 0, backgroundColor);
    }

    public static SpherePolyhedraDrawer newOptimizedInstance(int dimX, int dimY, DrawingColor backgroundColor) {
        return newOptimizedInstance(dimX, dimY, DEFAULT_OPTIMIZATION_BLOCK_SIZE_LOGARITHM, backgroundColor);
    }

    public static SpherePolyhedraDrawer newOptimizedInstance(
            int dimX,
            int dimY,
            int optimizationBlockSizeLogarithm,
            DrawingColor backgroundColor) {
        return new SpherePolyhedraDrawer(dimX, dimY, optimizationBlockSizeLogarithm, backgroundColor);
    }

    /**
     * Only X and Y are shifted by (x0, y0); Z is the rotated, scaled value alone.
     * drawSpherePolyhedra applies the same transform inline, so the two must stay in step.
     */
    public static SpherePolyhedron newSpherePolyhedron(
            double x0,
            double y0,
            Orthonormal3DBasis basis,
            double scale,
            double centerX,
            double centerY,
            double centerZ,
            GeneratrixSet generatrixSet,
            long kindId) {
        return SpherePolyhedron.newInstance(
                x0 + scale * basis.x(centerX, centerY, centerZ),
                y0 + scale * basis.y(centerX, centerY, centerZ),
                scale * basis.z(centerX, centerY, centerZ),
                generatrixSet.rotateAndScale(basis, scale),
                kindId);
    }

    /**
     * Returns the range of Z-coordinates of the given sphere-polyhedra after rotation by the given basis
     * and scaling: the Z-range of
     * {@link SpherePolyhedra#containingAllParallelepiped(Orthonormal3DBasis, double)
     * spherePolyhedra.containingAllParallelepiped(basis, scale)},
     * or the range 0..0 if there is no such parallelepiped.
     */
    public static Range estimateDrawnZRange(
            Orthonormal3DBasis basis,
            double scale,
            SpherePolyhedra spherePolyhedra) {
        RectangularArea parallelepiped = spherePolyhedra.containingAllParallelepiped(basis, scale);
        if (parallelepiped == null) { // empty spherePolyhedra
            return Range.valueOf(0.0, 0.0);
        }

        return parallelepiped.range(2);
    }

    public int dimX() {
        return dimX;
    }

    public int dimY() {
        return dimY;
    }

    public DrawingColor getColor() {
        return color;
    }

    /**
     * Sets current color, with which the following drawXxx calls will draw.
     */
    public void setColor(DrawingColor color) {
        this.color = Objects.requireNonNull(color);
    }

    public DrawingColor getAlternateColor() {
        return alternateColor;
    }

    /**
     * Sets alternate color: the color of the second end of lines, drawn by
     * {@link #drawGradientLine(double, double, double, double, double, double)}.
     *
     * @param alternateColor the new value of the alternate color.
     */
    public void setAlternateColor(DrawingColor alternateColor) {
        this.alternateColor = Objects.requireNonNull(alternateColor);

    }

    public DrawingColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(DrawingColor backgroundColor) {
        this.backgroundColor = Objects.requireNonNull(backgroundColor);
    }

    public SpherePolyhedronColorSelector getColorSelector() {
        return colorSelector;
    }

    /**
     * Sets the color selector.
     *
     * <p>If it is set, its {@link SpherePolyhedronColorSelector#getColor(SpherePolyhedron)}
     * method is called to determine the color of each drawn sphere-polyhedron.
     * If this method returns {@code null}, the current {@link #getColor() color} is used;
     * if it returns {@code Color} with alpha level 0 (absolutely transparent),
     * this sphere-polyhedron is not drawn; otherwise, the corresponding RGB color is used.
     *
     * @param colorSelector the selector, or {@code null} if the current color should be used for all sphere-polyhedra.
     */
    public void setColorSelector(SpherePolyhedronColorSelector colorSelector) {
        this.colorSelector = colorSelector;
    }

    /**
     * Returns currently used "section Z-coordinate".
     */
    public double getSectionZ() {
        return sectionZ;
    }

    /**
     * Sets current "section Z-coordinate".
     * By default this coordinate is <i>sectionZ</i>=+&infin;: with this value it does not influence drawing.
     *
     * <p>Points higher than the plane <tt>z&nbsp;=&nbsp;sectionZ</tt> are not drawn.
     * Objects crossing this plane are drawn with their cross-section at this plane,
     * filled by the drawing color (if {@link #isDissectedObjectsVisible()} is {@code true}).
     *
     * <p><i>Note:</i> with <i>sectionZ</i>=&minus;&infin; nothing can be drawn.
     *
     * @param sectionZ the new value of the <i>sectionZ</i> property.
     */
    public void setSectionZ(double sectionZ) {
        this.sectionZ = sectionZ;
    }

    /**
     * Returns {@code true} if objects intersected by the current {@link #getSectionZ() section plane}
     * are drawn (with their cross-section). This is the default behavior.
     *
     * <p>If {@code false} is returned, such objects are not drawn.
     *
     * @return whether objects intersected by the section plane are drawn.
     */
    public boolean isDissectedObjectsVisible() {
        return dissectedObjectsVisible;
    }

    public void setDissectedObjectsVisible(boolean dissectedObjectsVisible) {
        this.dissectedObjectsVisible = dissectedObjectsVisible;
    }

    public boolean isEdgesOnly() {
        return edgesOnly;
    }

    /**
     * Allows to draw only the edges (as cylinders) of the 3D object as grid-like objects,
     * not solid objects.
     *
     * @param edgesOnly whether only 3D-object edges should be drawn.
     */
    public void setEdgesOnly(boolean edgesOnly) {
        this.edgesOnly = edgesOnly;
    }

    /**
     * Returns R-channel of the current buffer.
     *
     * @param result            if not <tt>null</tt>, the result will be returned in this array.
     *                          It must be <tt>byte[dimX()*dimY()]</tt> array.
     * @param invertLinesYOrder whether the resulting lines should be ordered in the backward direction,
     *                          i.e. the last line is first, the first line is last.
     * @return                  R-channel data.
     */
    public byte[] r(byte[] result, boolean invertLinesYOrder) {
        return channelBytes(result, r, invertLinesYOrder);
    }

    /**
     * Returns G-channel of the current buffer.
     *
     * @param result            if not <tt>null</tt>, the result will be returned in this array.
     *                          It must be <tt>byte[dimX()*dimY()]</tt> array.
     * @param invertLinesYOrder whether the resulting lines should be ordered in the backward direction,
     *                          i.e. the last line is first, the first line is last.
     * @return                  G-channel data.
     */
    public byte[] g(byte[] result, boolean invertLinesYOrder) {
        return channelBytes(result, g, invertLinesYOrder);
    }

    /**
     * Returns B-channel of the current buffer.
     *
     * @param result            if not <tt>null</tt>, the result will be returned in this array.
     *                          It must be <tt>byte[dimX()*dimY()]</tt> array.
     * @param invertLinesYOrder whether the resulting lines should be ordered in the backward direction,
     *                          i.e. the last line is first, the first line is last.
     * @return                  B-channel data.
     */
    public byte[] b(byte[] result, boolean invertLinesYOrder) {
        return channelBytes(result, b, invertLinesYOrder);
    }

    /**
     * Returns a list of R, G and B channel matrices.
     */
    public List<Matrix<? extends PArray>> rgbMatrices(boolean invertLinesYOrder) {
        return List.of(
                Matrix.as(r(null, invertLinesYOrder), new long[]{dimX, dimY}),
                Matrix.as(g(null, invertLinesYOrder), new long[]{dimX, dimY}),
                Matrix.as(b(null, invertLinesYOrder), new long[]{dimX, dimY}));
    }

    /**
     * Clears this image: fills all channels by background color component (R, G, B),
     * fills zBuffer by <i>Z</i>=&minus;&infin; and resets the internal minZ/maxZ arrays
     * to +&infin;/&minus;&infin;.
     * After this method each point (x,y) is fully transparent, i.e. in zBuffer its "Z" is
     * equal to &minus;&infin;.
     */
    public void clear() {
        JArrays.fill(r, backgroundColor.byteR());
        JArrays.fill(g, backgroundColor.byteG());
        JArrays.fill(b, backgroundColor.byteB());
        JArrays.fill(zBuffer, Double.NEGATIVE_INFINITY);
        JArrays.fill(minZ, Double.POSITIVE_INFINITY);
        JArrays.fill(maxZ, Double.NEGATIVE_INFINITY);
        if (zBufferMinInBlocks != null) {
            // Matches the zBuffer fill, so right after clear() no block rejects anything.
            JArrays.fill(zBufferMinInBlocks, Double.NEGATIVE_INFINITY);
        }
    }

    /**
     * Draws 3D line in coordinates (<tt>x1,y1,z1</tt>)-(<tt>x2,&nbsp;y2,&nbsp;z2</tt>).
     * <i>z</i>-coordinate is used during drawing to modify zBuffer, producing
     * very simple "projection with hiding" model, where points with higher <i>z</i>-coordinate
     * are projected to the screen as more to the top ones.
     *
     * @param x1 x-coordinate of the first line edge.
     * @param y1 y-coordinate of the first line edge.
     * @param z1 z-coordinate of the first line edge.
     * @param x2 x-coordinate of the second line edge.
     * @param y2 y-coordinate of the second line edge.
     * @param z2 z-coordinate of the second line edge.
     */
    public void drawLine(double x1, double y1, double z1, double x2, double y2, double z2) {
        drawLine(x1, y1, z1, x2, y2, z2, color.byteR(), color.byteG(), color.byteB(), false);
    }

    /**
     * Same walk as the private drawLine, kept in parallel with it. The color goes from color at
     * (x1,y1,z1) to alternateColor at the other end. When the ends are swapped the colors swap
     * too, so each color stays at its own end. A one-pixel line uses only the current color.
     */
    public void drawGradientLine(double x1, double y1, double z1, double x2, double y2, double z2) {
        boolean horizontal = Math.abs(x2 - x1) > Math.abs(y2 - y1);
        final boolean needToExchange = horizontal ? (x2 < x1) : (y2 < y1);
        double r1, g1, b1, dr, dg, db;
        if (needToExchange) {
            double temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;
            temp = z1;
            z1 = z2;
            z2 = temp;

            r1 = alternateColor.r255();
            g1 = alternateColor.g255();
            b1 = alternateColor.b255();
            dr = color.r255() - r1;
            dg = color.g255() - g1;
            db = color.b255() - b1;

        } else {
            r1 = color.r255();
            g1 = color.g255();
            b1 = color.b255();
            dr = alternateColor.r255() - r1;
            dg = alternateColor.g255() - g1;
            db = alternateColor.b255() - b1;
        }

        if (horizontal) {
            long x1Long = Math.round(x1);
            long x2Long = Math.round(x2);
            if (x1Long == x2Long) {
                drawPixel(x1Long, Math.round(y1), Math.max(z1, z2));
                return;
            }
            final double diffXInv = 1.0 / (x2 - x1);
            final double cy = (y2 - y1) * diffXInv;
            final double cz = (z2 - z1) * diffXInv;
            final long k1 = Math.max(0, -x1Long);  // starting index k=0, when z == z1
            final long k2 = Math.min(x2Long, dimX - 1) - x1Long;  // final index k=k2, when z == z2
            for (long k = k1; k <= k2; k++) {// k==0 at z==z1,
                long y = Math.round(y1 + k * cy);
                if (y >= 0 && y < dimY) {
                    double z = z1 + k * cz;
                    // Fraction of the way along the rounded pixel span, so it stays within 0..1.
                    // For example, from x 0 to x 4, k = 2 gives q = 0.5, halfway between the two
                    // colors.
                    final double q = (double) k / (x2Long - x1Long);
                    final int disp = (int) (y * dimX + (x1Long + k));
                    drawPixel(disp, z, r1 + q * dr, g1 + q * dg, b1 + q * db);
                }
            }
        } else { // vertical line
            long y1Long = Math.round(y1);
            long y2Long = Math.round(y2);
            if (y1Long == y2Long) {
                drawPixel(Math.round(x1), y1Long, Math.max(z1, z2));
                return;
            }
            final double diffYInv = 1.0 / (y2 - y1);
            final double cx = (x2 - x1) * diffYInv;
            final double cz = (z2 - z1) * diffYInv;
            final long k1 = Math.max(0, -y1Long);  // starting index k=0, when z == z1
            final long k2 = Math.min(y2Long, dimY - 1) - y1Long;  // final index k=k2, when z == z2
            for (long k = k1; k <= k2; k++) {
                long x = Math.round(x1 + k * cx);
                if (x >= 0 && x < dimX) {
                    final double z = z1 + k * cz;
                    final double q = (double) k / (y2Long - y1Long);
                    final int disp = (int) ((y1Long + k) * dimX + x);
                    drawPixel(disp, z, r1 + q * dr, g1 + q * dg, b1 + q * db);
                }
            }
        }
    }

    public void drawSphere(double centerX, double centerY, double centerZ, double radius) {
        drawSphere(centerX, centerY, centerZ, radius, color,false);
    }

    public void drawPolygon(double[] xyz, int count) {
        drawPolygon(xyz, count, color.byteR(), color.byteG(), color.byteB(), false);
    }

    public void drawParallelogram(
            double vx, double vy, double vz,
            double ix, double iy, double iz,
            double jx, double jy, double jz) {
        final double[] xyz = new double[12];
        xyz[0] = vx;
        xyz[1] = vy;
        xyz[2] = vz;
        xyz[3] = vx + ix;
        xyz[4] = vy + iy;
        xyz[5] = vz + iz;
        xyz[6] = vx + ix + jx;
        xyz[7] = vy + iy + jy;
        xyz[8] = vz + iz + jz;
        xyz[9] = vx + jx;
        xyz[10] = vy + jy;
        xyz[11] = vz + jz;
        drawPolygon(xyz, 4);
    }

    public void drawCylinder(
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double radius) {
        drawCylinderSector(x1, y1, z1, x2, y2, z2, radius,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, color, true, false);
    }

    /**
     * Returns false if the sphere's square lies outside the image, lies wholly above sectionZ, or
     * every block under it already holds Z of at least centerZ + radius. dissectedObjectsVisible
     * is not checked here.
     */
    public boolean canBeDrawn(double centerX, double centerY, double centerZ, double radius) {
        if (radius < 0.0) {
            return false;
        }
        int ix = Arrays.round32(centerX);
        int iy = Arrays.round32(centerY);
        int ir = Arrays.round32(radius);
        int x1 = ix - ir;
        if (x1 >= dimX) {
            return false;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        int x2 = ix + ir;
        if (x2 < 0) {
            return false;
        }
        if (x2 >= dimX) {
            x2 = dimX - 1;
        }
        int y1 = iy - ir;
        if (y1 >= dimY) {
            return false;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        int y2 = iy + ir;
        if (y2 < 0) {
            return false;
        }
        if (y2 >= dimY) {
            y2 = dimY - 1;
        }
        // Checking, maybe all sphere is above section Z       -- this increases performance!
        double maxZ = centerZ + radius;
        if (centerZ - radius > sectionZ) {
            return false;
        }

        return needDrawAccordingOptimizingBlocks(x1, y1, x2, y2, maxZ);
    }

    public void drawSpherePolyhedron(SpherePolyhedron spherePolyhedron) {
        Objects.requireNonNull(spherePolyhedron, "Null sphere-polyhedron");
        DrawingColor color = this.color;
        if (colorSelector != null) {
            Color kindColor = colorSelector.getColor(spherePolyhedron);
            if (kindColor != null) {
                if (kindColor.getAlpha() == 0) {
                    return;
                }
                color = DrawingColor.valueOf(kindColor);
            }
        }
        drawSpherePolyhedron(spherePolyhedron, color);
    }

    public void drawSpherePolyhedron(
            double x0,
            double y0,
            Orthonormal3DBasis basis,
            double scale,
            double centerX,
            double centerY,
            double centerZ,
            GeneratrixSet generatrixSet,
            long kindId) {
        drawSpherePolyhedron(newSpherePolyhedron(
                x0, y0,
                basis, scale,
                centerX, centerY, centerZ, generatrixSet, kindId));
    }

    public void drawSpherePolyhedra(
            double x0,
            double y0,
            Orthonormal3DBasis basis,
            double scale,
            SpherePolyhedra spherePolyhedra) {
        // Sorting keys: high 32 bits = transformed negative drawn Z, low 32 bits = index
        final long t1 = System.nanoTime();
        final int n = spherePolyhedra.numberOfSpherePolyhedra();
        long[] packedIndexesAndZ = new long[n];
        for (int k = 0; k < n; k++) {
            final double centerX = spherePolyhedra.getCenterX(k);
            final double centerY = spherePolyhedra.getCenterY(k);
            final double centerZ = spherePolyhedra.getCenterZ(k);
            final double drawnCenterZ = scale * basis.z(centerX, centerY, centerZ);
            // Negated so that the ascending sort puts the largest drawn Z, the one closest to the
            // viewer, first. Drawing front to back lets canBeDrawn reject objects already hidden
            // in the zBuffer. k is non-negative, as packToLong requires.
            packedIndexesAndZ[k] = packToLong(k, (float) -drawnCenterZ);
        }
        final long t2 = System.nanoTime();
        // Equal keys are ordered by index, which fills the low 32 bits.
        java.util.Arrays.parallelSort(packedIndexesAndZ);
        int drawnCount = 0;
        final long t3 = System.nanoTime();
        // One mutable color is reused for all objects. It is reset from this.color whenever the
        // selector returns null, so no object inherits the previous object's color. Without a
        // selector it stays a copy of this.color.
        DrawingColor thisColor = new DrawingColor(this.color);
        for (long packed : packedIndexesAndZ) {
            int i = unpackIndex(packed);
            final double centerX = spherePolyhedra.getCenterX(i);
            final double centerY = spherePolyhedra.getCenterY(i);
            final double centerZ = spherePolyhedra.getCenterZ(i);

            final double drawnCenterX = x0 + scale * basis.x(centerX, centerY, centerZ);
            final double drawnCenterY = y0 + scale * basis.y(centerX, centerY, centerZ);
            // Z is read back from the sort key, so it has float precision, not the precision of
            // the double computed in the first loop.
            final double drawnCenterZ = -unpackValue(packed);
            final double drawnR = scale * spherePolyhedra.containingSphereRadius(i);
            // Bounding-sphere test with the containing-sphere radius. A false result skips
            // building the rotated sphere-polyhedron entirely.
            if (canBeDrawn(drawnCenterX, drawnCenterY, drawnCenterZ, drawnR)) {
                final GeneratrixSet generatrixSet = spherePolyhedra.getGeneratrixSet(i);
                final GeneratrixSet drawnGeneratrixSet = generatrixSet.rotateAndScale(basis, scale);
                final long kindId = spherePolyhedra.getKindId(i);
                final SpherePolyhedron spherePolyhedron = SpherePolyhedron.newInstance(
                        drawnCenterX, drawnCenterY, drawnCenterZ, drawnGeneratrixSet, kindId);
                final double radius = spherePolyhedron.containingSphereRadius();
                // Checks the radius reported by the collection against that of the built object,
                // with a tolerance of 1% or 1e-5. For example, radius 40 allows a difference of up
                // to 0.4.
                if (Math.abs(radius - drawnR) > Math.max(0.01 * radius, 1e-5)) {
                    throw new AssertionError("Invalid SpherePolyhedra.containingSphereRadius(): " + drawnR + " instead of " + radius);
                }
                if (colorSelector != null) {
                    Color kindColor = colorSelector.getColor(spherePolyhedron);
                    if (kindColor != null) {
                        if (kindColor.getAlpha() == 0) {
                            continue;
                        }
                        thisColor.setPackedRGB(kindColor.getRGB());
                    } else {
                        thisColor.setTo(this.color);
                    }
                }
                drawSpherePolyhedron(spherePolyhedron, thisColor);
                drawnCount++;
            }
        }
        final long t4 = System.nanoTime();
        // Logged only if the whole call took over 100 ms (100_000_000 ns).
        if (t4 - t1 > 100_000_000) {
            final long finalDrawnCount = drawnCount;
            LOG.log(System.Logger.Level.DEBUG, () -> String.format(Locale.US,
                    "Drawing %d/%d sphere-polyhedra: %.3f ms = %.3f init + %.3f sort + %.3f draw%n",
                    finalDrawnCount, n, (t4 - t1) * 1e-6, (t2 - t1) * 1e-6, (t3 - t2) * 1e-6, (t4 - t3) * 1e-6));
        }
    }

    // RGB and separate versions are kept parallel - be careful while editing!
    private void drawLine(double x1, double y1, double z1, double x2, double y2, double z2, byte r, byte g, byte b, boolean findRangeZ) {
        if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) { // horizontal line
            if (x2 < x1) {
                double temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
                temp = z1;
                z1 = z2;
                z2 = temp;
            }
            long x1Long = Math.round(x1);
            long x2Long = Math.round(x2);
            // Both ends fall in one column, so a single pixel is drawn with the nearer Z.
            if (x1Long == x2Long) {
                drawPixel(x1Long, Math.round(y1), Math.max(z1, z2), r, g, b, findRangeZ);
                return;
            }
            final double diffXInv = 1.0 / (x2 - x1);
            final double cy = (y2 - y1) * diffXInv;
            final double cz = (z2 - z1) * diffXInv;
            final long k1 = Math.max(0, -x1Long);  // starting index k=0, when z == z1
            final long k2 = Math.min(x2Long, dimX - 1) - x1Long;  // final index k=k2, when z == z2
            for (long k = k1; k <= k2; k++) {  // k==0 at z==z1
                long y = Math.round(y1 + k * cy);
                if (y >= 0 && y < dimY) {
                    double z = z1 + k * cz;
                    // The int cast holds because the constructor keeps dimX·dimY below
                    // Integer.MAX_VALUE.
                    final int disp = (int) (y * dimX + (x1Long + k));
                    drawPixel(disp, z, r, g, b, findRangeZ);
                }
            }
        } else { // vertical line
            if (y2 < y1) {
                double temp = x1;
                x1 = x2;
                x2 = temp;
                temp = y1;
                y1 = y2;
                y2 = temp;
                temp = z1;
                z1 = z2;
                z2 = temp;
            }
            long y1Long = Math.round(y1);
            long y2Long = Math.round(y2);
            if (y1Long == y2Long) {
                drawPixel(Math.round(x1), y1Long, Math.max(z1, z2), r, g, b, findRangeZ);
                return;
            }
            final double diffYInv = 1.0 / (y2 - y1);
            final double cx = (x2 - x1) * diffYInv;
            final double cz = (z2 - z1) * diffYInv;
            final long k1 = Math.max(0, -y1Long);  // starting index k=0, when z == z1
            final long k2 = Math.min(y2Long, dimY - 1) - y1Long;  // final index k=k2, when z == z2
            for (long k = k1; k <= k2; k++) {
                long x = Math.round(x1 + k * cx);
                if (x >= 0 && x < dimX) {
                    double z = z1 + k * cz;
                    final int disp = (int) ((y1Long + k) * dimX + x);
                    drawPixel(disp, z, r, g, b, findRangeZ);
                }
            }
        }
    }

    /**
     * Scan-line fill of a convex polygon given as count (x, y, z) triples in xyz. Vertex X and Y
     * are rounded to pixels. For each row the leftmost and rightmost edge points and their Z are
     * collected, and the span between them is filled with linearly interpolated Z. Only one span
     * per row is filled. The shared per-row arrays make this non-reentrant. Fewer than two
     * vertices draw nothing.
     */
    private void drawPolygon(double[] xyz, int count, byte r, byte g, byte b, boolean findRangeZ) {
        if (count <= 1) {
            return;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int k = 0, disp = 1; k < count; k++, disp += 3) {
            int y = Arrays.round32(xyz[disp]);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        if (minY >= dimY || maxY < 0) {
            return;
        }
        minY = Math.max(minY, 0);
        maxY = Math.min(maxY, dimY - 1);
        assert minY <= maxY;
        assert maxY < dimY;

        for (int y = minY; y <= maxY; y++) {
            polygonLeftX[y] = Integer.MAX_VALUE;
            polygonRightX[y] = Integer.MIN_VALUE;
        }
        // Edges run from the previous vertex to the current one, starting with the closing edge
        // from the last vertex.
        long x = Arrays.round32(xyz[3 * count - 3]);
        long y = Arrays.round32(xyz[3 * count - 2]);
        double z = xyz[3 * count - 1];
        for (int k = 0, disp = 0; k < count; k++, disp += 3) {
            long dx = Arrays.round32(xyz[disp]) - x;
            long dy = Arrays.round32(xyz[disp + 1]) - y;
            double dz = xyz[disp + 2] - z;
            boolean exchanged = false;
            // Each edge is walked with y growing. After this swap the walk start is already the
            // current vertex, which is why the advance below is skipped when exchanged.
            if (dy < 0) { // dy == 0 if the facet is horizontal
                x += dx;
                y += dy;
                z += dz;
                dx = -dx;
                dy = -dy;
                dz = -dz;
                exchanged = true;
            }
            final double diffYInv = dy == 0 ? 1.0 : 1.0 / dy;  // avoiding NaN in the case dy = 0
            final double cx = dx * diffYInv;
            final double cz = dz * diffYInv;
            final long i1 = Math.max(0, -y);  // starting index i=0, when y == start
            final long i2 = Math.min(y + dy, dimY - 1) - y;  // final index i=i2, when y == final
            if (i1 <= i2) {
                // A horizontal edge marks only its start point; its end point is the start of the
                // next edge.
                int j = (int) (y + i1);
                for (long i = i1; i <= i2; i++, j++) { // i == 0 when y == start
                    int lineX = Arrays.round32(x + i * cx);
                    double lineZ = z + i * cz;
                    if (lineX < polygonLeftX[j]) {
                        polygonLeftX[j] = lineX;
                        polygonLeftZ[j] = lineZ;
                    } else {
                        // At equal X the larger Z is kept.
                        if (lineX == polygonLeftX[j]) {
                            polygonLeftZ[j] = Math.max(lineZ, polygonLeftZ[j]);
                        }
                    }
                    if (lineX > polygonRightX[j]) {
                        polygonRightX[j] = lineX;
                        polygonRightZ[j] = lineZ;
                    } else if (lineX == polygonRightX[j]) {
                        polygonRightZ[j] = Math.max(lineZ, polygonRightZ[j]);
                    }
                }
            }
            if (!exchanged) {
                x += dx;
                y += dy;
                z += dz;
            }
        }
        for (int j = minY; j <= maxY; j++) {
            int x1 = polygonLeftX[j];
            int x2 = polygonRightX[j];
            // Every row from minY to maxY is crossed by some edge of the closed outline, so both
            // ends of each row are set.
            if (x2 == Integer.MIN_VALUE) {
                throw new AssertionError("Line " + j + " was not processed!");
            }
            double z1 = polygonLeftZ[j];
            final int dx = x2 - x1;
            final double dz = polygonRightZ[j] - z1;
            final int k1 = Math.max(0, -x1);  // starting index k=0, when z == z1
            // Clips the row to the image. If the span lies wholly outside, k2 < k1 and the loop is
            // skipped.
            final int k2 = Math.min(x1 + dx, dimX - 1) - x1;  // final index k=k2, when z == z2
            // A one-pixel span gets constant Z.
            final double cz = dx == 0 ? 0.0 : dz / dx;
            for (int k = k1, disp = j * dimX + x1 + k1; k <= k2; k++, disp++) {// k==0 at z==z1,
                z = z1 + k * cz;
                drawPixel(disp, z, r, g, b, findRangeZ);
            }
        }
    }

    private void drawSphere(
            double centerX, double centerY, double centerZ, double radius, DrawingColor color, boolean findRangeZ) {
        if (radius < 0.0) {
            return;
        }
        int ix = Arrays.round32(centerX);
        int iy = Arrays.round32(centerY);
        int ir = Arrays.round32(radius);
        int x1 = ix - ir;
        if (x1 >= dimX) {
            return;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        int x2 = ix + ir;
        if (x2 < 0) {
            return;
        }
        if (x2 >= dimX) {
            x2 = dimX - 1;
        }
        int y1 = iy - ir;
        if (y1 >= dimY) {
            return;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        int y2 = iy + ir;
        if (y2 < 0) {
            return;
        }
        if (y2 >= dimY) {
            y2 = dimY - 1;
        }

        double maxZ = centerZ + radius;
        // In range mode the object-level section checks belong to the caller, and the sphere must
        // add its Z ranges even when it lies wholly above the plane.
        if (!findRangeZ) {
            // Checking, maybe all sphere is above section Z       -- this increases performance!
            if (centerZ - radius > sectionZ) {
                return;
            }
            // Checking, maybe the sphere is dissected by the section plane, but dissected objects must be hidden
            if (maxZ > sectionZ && !dissectedObjectsVisible) {
                return;
            }
        }
        if (!needDrawAccordingOptimizingBlocks(x1, y1, x2, y2, maxZ)) {
            return;
        }

        radius = ir; // radius of sphere is really equal to ir, not to (possible) real radius
        // (ir + 0.5)² takes in the boundary pixels. For ir = 2, rSqr = 6.25, so offset (2, 1) with
        // 5 is drawn and offset (2, 2) with 8 is not.
        final double rSqr = (radius + 0.5) * (radius + 0.5);
        final double rInv = 1 / radius;
        for (int i = y1, dy = y1 - iy, lineDisp = y1 * dimX; i <= y2; i++, dy++, lineDisp += dimX) {
            for (int j = x1, dx = x1 - ix, disp = lineDisp + x1; j <= x2; j++, dx++, disp++) {
                // This skip also applies in range mode, so such a pixel gets no Z range from this
                // sphere.
                if (zBuffer[disp] >= maxZ) {
                    // the sphere cannot be visible at this pixel
                    continue;
                }
                double deltaX = dx;
                double deltaY = dy;
                double deltaZSqr = rSqr - (deltaX * deltaX + deltaY * deltaY);
                if (deltaZSqr < 0) {
                    continue;
                }
                double deltaZ = Math.sqrt(deltaZSqr);
                final double zTop = centerZ + deltaZ;
                final double zBottom = centerZ - deltaZ;
                if (findRangeZ) {
                    if (zBottom < minZ[disp]) {
                        minZ[disp] = zBottom;
                    }
                    if (zTop > this.maxZ[disp]) {
                        this.maxZ[disp] = zTop;
                    }
                }
                // The + 0.5 lets deltaZ exceed ir near the center: for ir = 2 the center pixel
                // gives 2.5 / 2 = 1.25, which is clamped below. For ir = 0, rInv is infinite and
                // only the center pixel passes; its brightness is clamped to 1.
                double brightness = deltaZ * rInv;
                if (brightness > 1.0) {
                    brightness = 1.0; // rare cases, when rounding values (dx*dx+dy*dy) leads to little overflows
                }
                if (zTop <= sectionZ) {
                    drawPixel(disp, zTop,
                            brightness * color.r255(),
                            brightness * color.g255(),
                            brightness * color.b255());
                    // the sphere surface here is not above the section Z
                } else if (zBottom <= sectionZ) {
                    drawSectionPixel(disp, color);
                    // else - this column of the sphere is above section Z
                }
            }
        }
        correctOptimizingBlocks(x1, y1, x2, y2);
    }


    /**
     * Draws the part of a cylinder surface around the axis (x1,y1,z1)-(x2,y2,z2) as lines parallel
     * to the axis, one per angular step. The offset starts at the first normal times the radius
     * and is rotated step by step until it reaches the second normal. With wholeCylinder the
     * normals are ignored and a full turn is drawn. Lines are drawn only where they face the
     * viewer, except in findRangeZ mode.
     */
    private void drawCylinderSector(
            double x1, double y1, double z1,
            double x2, double y2, double z2,
            double radius,
            double normalX1, double normalY1, double normalZ1, // unit normal of the first facet
            double normalX2, double normalY2, double normalZ2, // unit normal of the second facet
            DrawingColor color,
            boolean wholeCylinder,
            boolean findRangeZ) {
        if (radius < 0.0) {
            return;
        }
        int ix1 = Arrays.round32(x1);
        int iy1 = Arrays.round32(y1);
        int ix2 = Arrays.round32(x2);
        int iy2 = Arrays.round32(y2);
        if (ix1 == ix2 && iy1 == iy2) {
            // drawing into (almost) zero-sized frame
            return;
        }
        int ir = Arrays.round32(radius);

        // this is first special rejection criterion
        if ((ix1 - ir >= dimX && ix2 - ir >= dimX) || (ix1 + ir < 0 && ix2 + ir < 0) || (iy1 - ir >= dimY && iy2 - ir >= dimY) || (iy1 + ir < 0 && iy2 + ir < 0) || ((z1 - radius) > sectionZ && (z2 - radius) > sectionZ) && !findRangeZ) {
            return;
        }
        // Same value as the facet offset round(radius) + 0.5 and as the radius in drawSphere's
        // rSqr.
        radius = ir + 0.5; // compensate round32 errors above

        double gX = x2 - x1;
        double gY = y2 - y1;
        double gZ = z2 - z1;
        double gXYSqr = gX * gX + gY * gY;
        // The whole-cylinder start vector below divides by the length of this projection, so
        // projections shorter than half a pixel are not drawn.
        if (gXYSqr < 0.25) {
            return;
        }
        double gXYAbs = Math.sqrt(gXYSqr);
        double gAbs = Math.sqrt(gXYSqr + gZ * gZ);

        // An angular step that gives a 0.6-pixel arc at the circumference. For radius 10.5, dFi is
        // about 0.057 and count is 110. The loop runs count + 1 times.
        final double dFi = STEP_ALONG_CIRCLE_WHILE_DRAWING_CYLINDER / radius;
        int count = Arrays.round32(2 * Math.PI / dFi);
        final double cosDFi = Math.cos(dFi);
        final double sinDFi = Math.sin(dFi);

        double ix = normalX1 * radius;
        double iy = normalY1 * radius;
        double iz = normalZ1 * radius;
        final double finalIx = normalX2 * radius;
        final double finalIy = normalY2 * radius;
        final double finalIz = normalZ2 * radius;

        if (wholeCylinder) {
            iz = 0;
            // A horizontal start vector perpendicular to the axis projection. Its dot product with
            // the axis, gY·gX − gX·gY, is zero, so j below also has length radius.
            iy = -gX * radius / gXYAbs;
            ix = gY * radius / gXYAbs;
        }
        // j = g x i / |g|: the vector perpendicular to the cylinder axis and to i
        double jx = (gY * iz - gZ * iy) / gAbs;
        double jy = (gZ * ix - gX * iz) / gAbs;
        double jz = (gX * iy - gY * ix) / gAbs;

        boolean first = true;
        int newDx = Arrays.round32(ix);
        int newDy = Arrays.round32(iy);
        // dx, dy hold the pixel offset of the previous line and newDx, newDy that of the current
        // one; they start equal.
        for (int dx = newDx, dy = newDy; count >= 0; dx = newDx, dy = newDy, newDx = Arrays.round32(ix), newDy = Arrays.round32(iy), count--) {
            // The Z component of the unit surface normal at this line.
            double brightness = Math.abs(iz) / radius;
            if (ir == 0) {
                brightness = 1.0;
                // - simplify checks: in this case we will draw only first iteration (ix=iy=iz=0)
            }
            if (brightness > 1.0) {
                brightness = 1.0;
                // - rare cases, when rounding values dx^2+dy^2 leads to little overflows
            }
            // Adding 0.5 rounds to nearest. Values 128..255 are stored as negative bytes, the
            // usual unsigned pixel encoding.
            byte r = (byte) ((brightness * color.r255()) + 0.5);
            byte g = (byte) ((brightness * color.g255()) + 0.5);
            byte b = (byte) ((brightness * color.b255()) + 0.5);

            // Only lines on the near half (rounded iz > 0) can be seen; for Z ranges every line
            // counts. A zero-radius cylinder (offsets within half a pixel) is drawn as lines.
            boolean needDrawGeneratrix = Math.round(iz) > 0 || ir == 0 || findRangeZ;
            if (needDrawGeneratrix) {
                // When the offset steps diagonally, an extra line at one corner of the step shares
                // one coordinate with each neighbour and closes the diagonal gap. Which corner is
                // used depends on the step direction and the sign of dy.
                if (!first && newDx != dx && newDy != dy) {
                    if (newDx > dx) {
                        if (newDy > dy) {
                            if (dy > 0) {
                                dx = newDx;
                            } else {
                                dy = newDy;
                            }
                        } else {
                            if (dy > 0) {
                                dy = newDy;
                            } else {
                                dx = newDx;
                            }
                        }
                    } else {
                        if (newDy > dy) {
                            if (dy > 0) {
                                dy = newDy;
                            } else {
                                dx = newDx;
                            }
                        } else {
                            if (dy > 0) {
                                dx = newDx;
                            } else {
                                dy = newDy;
                            }
                        }
                    }

                    drawLine(ix1 + dx, iy1 + dy, z1 + iz, ix2 + dx, iy2 + dy, z2 + iz, r, g, b, findRangeZ);
                }
                if (first || newDx != dx || newDy != dy) {
                    drawLine(ix1 + newDx, iy1 + newDy, z1 + iz, ix2 + newDx, iy2 + newDy, z2 + iz, r, g, b, findRangeZ);
                }
            }
            // After a skipped, back-facing line, the next drawn line counts as first, so no corner
            // line bridges the hidden part.
            first = !needDrawGeneratrix;

            // Correction in the end: sometimes accuracy is not enough, so we provide last generatrix anyway
            if (!wholeCylinder && ((Math.abs(ix - finalIx) < 1.0 && Math.abs(iy - finalIy) < 1.0 && Math.abs(iz - finalIz) < 1.0))) {
                ix = finalIx;
                iy = finalIy;
                iz = finalIz;
                count = Math.min(count, 1);
                // -- last iteration is performed as a protection against some rounding errors
            } else {
                // Rotates i and j by dFi in their common plane. Up to rounding, they stay
                // perpendicular to the axis with length radius.
                double newIx = cosDFi * ix + sinDFi * jx;
                double newIy = cosDFi * iy + sinDFi * jy;
                double newIz = cosDFi * iz + sinDFi * jz;
                double newJx = -sinDFi * ix + cosDFi * jx;
                double newJy = -sinDFi * iy + cosDFi * jy;
                double newJz = -sinDFi * iz + cosDFi * jz;
                ix = newIx;
                iy = newIy;
                iz = newIz;
                jx = newJx;
                jy = newJy;
                jz = newJz;
            }
        }
    }

    private void drawSpherePolyhedron(SpherePolyhedron spherePolyhedron, DrawingColor color) {
        Objects.requireNonNull(spherePolyhedron, "Null sphere-polyhedron");
        if (spherePolyhedron.isSphere()) {
            drawSphere(spherePolyhedron.centerX(), spherePolyhedron.centerY(), spherePolyhedron.centerZ(),
                    spherePolyhedron.containingSphereRadius(), color, false);
            return;
        }

        // floor and ceil make the rectangle contain every pixel that rounding of the coordinates
        // can reach. The section pass and the block update use this rectangle.
        int x1 = (int) Math.floor(spherePolyhedron.minX());
        if (x1 >= dimX) {
            return;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        int x2 = (int) Math.ceil(spherePolyhedron.maxX());
        if (x2 < 0) {
            return;
        }
        if (x2 >= dimX) {
            x2 = dimX - 1;
        }
        int y1 = (int) Math.floor(spherePolyhedron.minY());
        if (y1 >= dimY) {
            return;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        int y2 = (int) Math.ceil(spherePolyhedron.maxY());
        if (y2 < 0) {
            return;
        }
        if (y2 >= dimY) {
            y2 = dimY - 1;
        }

        final double minZ = spherePolyhedron.minZ();
        final double maxZ = spherePolyhedron.maxZ();

        // Checking, maybe all spherePolyhedron is above section Z       -- this increases performance!
        if (minZ > sectionZ) {
            return;
        }
        boolean dissected = maxZ > sectionZ; // so, minZ <= sectionZ
        if (dissected && !dissectedObjectsVisible) {
            // spherePolyhedron crosses the section plane, but dissected objects must be hidden
            return;
        }

        if (!needDrawAccordingOptimizingBlocks(x1, y1, x2, y2, maxZ)) {
            return;
        }

        // For a dissected object, each pixel of its rectangle collects the lowest and highest Z of
        // all facets, edge cylinders and vertex spheres, which are drawn with findRangeZ. The
        // arrays must start empty here, because earlier objects leave their values in them.
        if (dissected) {
            for (int i = y1, lineDisp = dimX * y1; i <= y2; i++, lineDisp += dimX) {
                for (int j = x1, disp = lineDisp + x1; j <= x2; j++, disp++) {
                    this.minZ[disp] = Double.POSITIVE_INFINITY;
                    this.maxZ[disp] = Double.NEGATIVE_INFINITY;
                }
            }
        }

        final double radius = spherePolyhedron.generatrixSphereRadius();
        if (!edgesOnly) {
            // Facets are pushed outward by round(radius) + 0.5, the same value that
            // drawCylinderSector uses (ir + 0.5) and that drawSphere uses in rSqr, so facets meet
            // the edge cylinders and vertex spheres without gaps. For example, radius 3.2 gives
            // 3.5. A zero radius leaves the facets unshifted.
            final double correctedRadiusForDrawingFacets = radius == 0.0 ? radius : Math.round(radius) + 0.5;
            final double[] xyz = new double[12];
            final int n = spherePolyhedron.numberOfFacets();
            for (int f = 0; f < n; f++) {
                // The X and Y offsets, like the vertex X and Y below, are rounded to whole pixels,
                // matching the rounded end points of the edge cylinders.
                final double normalX = Math.round(spherePolyhedron.facetNormalX(f) * correctedRadiusForDrawingFacets);
                final double normalY = Math.round(spherePolyhedron.facetNormalY(f) * correctedRadiusForDrawingFacets);
                final double normalZUnit = spherePolyhedron.facetNormalZ(f);
                final double normalZ = normalZUnit * correctedRadiusForDrawingFacets;
                // Facets perpendicular to the screen (normalZUnit 0) are skipped. Back facets are
                // drawn only for a dissected object, where they supply the Z ranges; their pixels
                // still obey the zBuffer.
                if (normalZUnit != 0.0 && (dissected || normalZUnit > 0.0)) {
                    double brightness = Math.abs(normalZUnit);
                    if (brightness > 1.0) {
                        brightness = 1.0;
                        // - improbable case
                    }
                    byte r = (byte) (brightness * color.r255() + 0.5);
                    byte g = (byte) (brightness * color.g255() + 0.5);
                    byte b = (byte) (brightness * color.b255() + 0.5);
                    for (int k = 0, xyzDisp = 0; k < 4; k++) {
                        int v = spherePolyhedron.facetVertexIndex(f, k);
                        xyz[xyzDisp++] = Math.round(spherePolyhedron.vertexX(v)) + normalX;
                        xyz[xyzDisp++] = Math.round(spherePolyhedron.vertexY(v)) + normalY;
                        xyz[xyzDisp++] = spherePolyhedron.vertexZ(v) + normalZ;
                    }
                    drawPolygon(xyz, 4, r, g, b, dissected);
                }
            }
        }
        final boolean sphereCylinder = spherePolyhedron.numberOfFacets() == 0;
        // - no facets: the edges are drawn as whole cylinders
        if (radius > 0.0 || sphereCylinder || edgesOnly) {
            // With zero radius and some facets, the facet polygons alone form the surface, and no
            // edge cylinders or vertex spheres are drawn, unless only the edges are drawn.
            for (int e = 0, n = spherePolyhedron.numberOfEdges(); e < n; e++) {
                if (spherePolyhedron.isEdgeAlmostDegenerated(e)) {
                    continue;
                }
                final int f1 = spherePolyhedron.edgeFacet1Index(e);
                final int f2 = spherePolyhedron.edgeFacet2Index(e);
                // -1 marks an edge with no facet on that side, and its normal becomes zero. Whole
                // cylinders ignore these normals.
                final double normalX1 = f1 == -1 ? 0.0 : spherePolyhedron.facetNormalX(f1);
                final double normalY1 = f1 == -1 ? 0.0 : spherePolyhedron.facetNormalY(f1);
                final double normalZ1 = f1 == -1 ? 0.0 : spherePolyhedron.facetNormalZ(f1);
                final double normalX2 = f2 == -1 ? 0.0 : spherePolyhedron.facetNormalX(f2);
                final double normalY2 = f2 == -1 ? 0.0 : spherePolyhedron.facetNormalY(f2);
                final double normalZ2 = f2 == -1 ? 0.0 : spherePolyhedron.facetNormalZ(f2);
                final int v1 = spherePolyhedron.edgeVertex1Index(e);
                final int v2 = spherePolyhedron.edgeVertex2Index(e);

                final double vX1 = spherePolyhedron.vertexX(v1);
                final double vY1 = spherePolyhedron.vertexY(v1);
                final double vZ1 = spherePolyhedron.vertexZ(v1);
                final double vX2 = spherePolyhedron.vertexX(v2);
                final double vY2 = spherePolyhedron.vertexY(v2);
                final double vZ2 = spherePolyhedron.vertexZ(v2);
                drawCylinderSector(
                        vX1, vY1, vZ1,
                        vX2, vY2, vZ2,
                        radius,
                        normalX1, normalY1, normalZ1,
                        normalX2, normalY2, normalZ2,
                        color,
                        sphereCylinder || edgesOnly,
                        dissected);
            }
            for (int v = 0, n = spherePolyhedron.numberOfVertices(); v < n; v++) {
                if (spherePolyhedron.isVertexAlmostDegenerated(v)) {
                    continue;
                }
                final double vX = spherePolyhedron.vertexX(v);
                final double vY = spherePolyhedron.vertexY(v);
                final double vZ = spherePolyhedron.vertexZ(v);
                drawSphere(vX, vY, vZ, radius, color, dissected);
            }
        }
        // A column whose Z range spans the plane passes through the object's interior at sectionZ,
        // so it gets the cut color. Columns wholly below or wholly above the plane are left to the
        // surface drawing.
        if (dissected) {
            for (int i = y1, lineDisp = dimX * y1; i <= y2; i++, lineDisp += dimX) {
                for (int j = x1, disp = lineDisp + x1; j <= x2; j++, disp++) {
                    if (this.minZ[disp] <= sectionZ && this.maxZ[disp] > sectionZ) {
                        drawSectionPixel(disp, color);
                    }
                }
            }
        }
        correctOptimizingBlocks(x1, y1, x2, y2);
    }

    /**
     * Returns false only if every block touching the rectangle already holds zBuffer values of at
     * least maxZ everywhere, so no point of an object that is not higher than maxZ can pass the
     * zBuffer test there. The rectangle must already be clipped to the image. Blocks may reach
     * beyond the rectangle, which only makes the test more permissive. Always true for simple
     * instances.
     */
    private boolean needDrawAccordingOptimizingBlocks(int x1, int y1, int x2, int y2, double maxZ) {
        if (zBufferMinInBlocks == null) {
            return true;
        }
        int x1b = x1 >> blockLog; // divide on blockSize
        int x2b = x2 >> blockLog;
        int y1b = y1 >> blockLog;
        int y2b = y2 >> blockLog;
        for (int ib = y1b, blockLineDisp = y1b * nBlocksX; ib <= y2b; ib++, blockLineDisp += nBlocksX) {
            for (int jb = x1b, blockDisp = blockLineDisp + x1b; jb <= x2b; jb++, blockDisp++) {
                if (zBufferMinInBlocks[blockDisp] < maxZ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recomputes the exact minimum of each block touched by the rectangle. zBuffer values only
     * grow until clear(), so a block minimum that is not recomputed after drawing stays a lower
     * bound. Paths that skip this call, such as the public drawLine, drawPolygon and drawCylinder,
     * therefore leave the block test conservative.
     */
    private void correctOptimizingBlocks(int x1, int y1, int x2, int y2) {
        if (zBufferMinInBlocks == null) {
            return;
        }
        int x1b = x1 >> blockLog; // divide on blockSize
        int x2b = x2 >> blockLog;
        int y1b = y1 >> blockLog;
        int y2b = y2 >> blockLog;
        for (int ib = y1b, blockLineDisp = y1b * nBlocksX; ib <= y2b; ib++, blockLineDisp += nBlocksX) {
            for (int jb = x1b, blockDisp = blockLineDisp + x1b; jb <= x2b; jb++, blockDisp++) {
                double zMinInBlock = Double.POSITIVE_INFINITY;
                // Rows below the image bottom are cut off by lineDisp < dimXY. In the last block
                // column a span of blockSize pixels can run into the start of the next row; extra
                // pixels can only lower the minimum.
                for (int i = 0, lineDisp = (ib << blockLog) * dimX + (jb << blockLog); i < blockSize && lineDisp < dimXY; i++, lineDisp += dimX) {
                    int maxDisp = Math.min(lineDisp + blockSize, dimXY);
                    for (int disp = lineDisp; disp < maxDisp; disp++) {
                        if (zBuffer[disp] < zMinInBlock) {
                            zMinInBlock = zBuffer[disp];
                        }
                    }
                }
                zBufferMinInBlocks[blockDisp] = zMinInBlock;
            }
        }
    }

    /**
     * Draws with the current color; used for lines that collapse to one pixel.
     */
    private void drawPixel(long x, long y, double z) {
        drawPixel(x, y, z, color.byteR(), color.byteG(), color.byteB(), false);
    }

    // RGB and separate versions are kept parallel - be careful while editing!
    private void drawPixel(long x, long y, double z, byte r, byte g, byte b, boolean findRangeZ) {
        if (x >= 0 && x < dimX && y >= 0 && y < dimY) {
            drawPixel((int) (y * dimX + x), z, r, g, b, findRangeZ);
        }
    }

    // RGB and separate versions are kept parallel - be careful while editing!
    private void drawPixel(int disp, double z, byte r, byte g, byte b, boolean findRangeZ) {
        // Color and Z are written only if the point is not above the section plane and is strictly
        // nearer than the stored value, so at equal Z the earlier pixel stays. The range update
        // below ignores both tests, because a dissected object needs the Z extent of its whole
        // surface, including hidden parts and parts above the plane.
        if (z <= sectionZ && zBuffer[disp] < z) {
            zBuffer[disp] = z;
            this.r[disp] = r;
            this.g[disp] = g;
            this.b[disp] = b;
        }
        if (findRangeZ) {
            if (z < minZ[disp]) {
                minZ[disp] = z;
            }
            if (z > maxZ[disp]) {
                maxZ[disp] = z;
            }
        }
    }

    /**
     * Rounds the shaded components to bytes. Unlike the byte version, this one records no Z
     * ranges.
     */
    private void drawPixel(int disp, double z, double r255, double g255, double b255) {
        if (z <= sectionZ && zBuffer[disp] < z) {
            zBuffer[disp] = z;
            r[disp] = (byte) (r255 + 0.5);
            g[disp] = (byte) (g255 + 0.5);
            b[disp] = (byte) (b255 + 0.5);
        }
    }

    private void drawSectionPixel(int disp, DrawingColor color) {
        // The cut face is drawn flat and unshaded, at depth exactly sectionZ.
        if (zBuffer[disp] < sectionZ) {
            zBuffer[disp] = sectionZ;
            r[disp] = color.byteR();
            g[disp] = color.byteG();
            b[disp] = color.byteB();
        }
    }


    /**
     * result must hold at least dimXY bytes. With inversion, row i goes to row dimY − 1 − i.
     */
    private byte[] channelBytes(byte[] result, byte[] channel, boolean invertLinesYOrder) {
        if (result == null) {
            result = new byte[dimXY];
        }
        if (invertLinesYOrder) {
            for (int i = 0, disp = 0, resultDisp = (dimXY - dimX); i < dimY; i++, disp += dimX, resultDisp -= dimX) {
                System.arraycopy(channel, disp, result, resultDisp, dimX);
            }
        } else {
            System.arraycopy(channel, 0, result, 0, dimXY);
        }
        return result;
    }

    /**
     * Puts the float key in the high 32 bits and the index in the low 32 bits, so sorting the
     * longs sorts by key and, for equal keys, by index. The index must be non-negative: a negative
     * int would sign-extend in the OR and overwrite the key bits. The key is kept only to float
     * precision.
     */
    static long packToLong(int index, float value) {
        int x = Float.floatToIntBits(value);
        // x >> 30 is -1 or -2 for any negative x, so the mask after >>> 1 is 0x7FFFFFFF; for
        // non-negative x the mask is 0 and the bits pass unchanged.
        int corrected = x ^ ((x >> 30) >>> 1);
        // - for negative values, this bit operation inverts all the bits except the sign bit,
        // so that the order of ints matches the order of floats; applying it twice gives the original value
        return ((long) corrected << 32) | index;
    }

    static int unpackIndex(long indexAndValue) {
        return (int) indexAndValue;
    }

    static float unpackValue(long indexAndValue) {
        int x = (int) (indexAndValue >>> 32);
        int corrected = x ^ ((x >> 30) >>> 1);
        return Float.intBitsToFloat(corrected);
    }

}
