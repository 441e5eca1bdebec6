/*
 * Renders a deserialized collection of sphere-polyhedra into an RGBA image through a rotated 3D
 * basis, with an optional depth cut and per-kind colors. It also reports the number of objects
 * and, when those outputs are needed, the enclosing parallelepiped and summary volume. process()
 * reads the kind set and polyhedra, composes three axis rotations, and turns the sectionZ fraction
 * into an absolute depth using the estimated drawn z-range. It then draws the axes and the objects
 * and copies the image and statistics to the outputs. In animation mode the basis keeps turning by
 * the same angles on each call, and the polyhedra are deserialized only once, so later input
 * changes are ignored until animation is switched off.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.drawing;

import java.awt.Color;
import java.util.Locale;
import java.util.Set;

import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraProcessor;
import net.tornetro.math.Range;
import net.tornetro.math.RectangularArea;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.drawing.DrawingColor;
import net.tornetro.model3d.spherepolyhedra.drawing.SpherePolyhedraDrawer;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedronColorSelector;
import net.tornetro.multimatrix.MultiMatrix;
import net.tornetro.multimatrix.MultiMatrix2D;

@SuppressWarnings("unused")
public final class DrawSpherePolyhedra extends SpherePolyhedraProcessor {
    public static final String OUTPUT_PARALLELEPIPED = "parallelepiped";
    public static final String OUTPUT_SUMMARY_VOLUME = "summary_volume";

    public DrawSpherePolyhedra() {
        setDefaultOutputMat(DEFAULT_OUTPUT_PORT);
        addOutputScalar("number_of_objects");
        addOutputNumbers(OUTPUT_PARALLELEPIPED);
        addOutputScalar(OUTPUT_SUMMARY_VOLUME);
    }

    private int dimX = 1000;
    private int dimY = 1000;
    /**
     * Offsets of the drawing center from the image center: dimX 1000 and x0 -100 put the center at
     * 400.
     */
    private int x0 = 0;
    private int y0 = 0;
    private double scale = 1.0;
    private double rotationAroundXInDegree = 0.0;
    private double rotationAroundYInDegree = 0.0;
    private double rotationAroundZInDegree = 0.0;
    /**
     * A fraction of the estimated drawn depth at which the cut lies; any value of 1.0 or more,
     * including the default infinity, means no cut.
     */
    private double sectionZ = Double.POSITIVE_INFINITY;
    private boolean dissectedObjectsVisible = true;
    private Color backgroundColor = Color.WHITE;
    private Color defaultColor = Color.CYAN;
    /**
     * Kind ids parsed by SpherePolyhedronKind.splitKindIds; objects of these kinds are drawn
     * transparent, but only when a kind set is present.
     */
    private String invisibleKinds = "";
    private boolean axes = true;
    private boolean upwardAxisY = true;
    private boolean animate = false;
    private int animationDelay = 50;

    /**
     * Carried between calls; reset or re-read on each call unless animate is on.
     */
    private Orthonormal3DBasis currentBasis = Orthonormal3DBasis.DEFAULT;
    private SpherePolyhedra currentSpherePolyhedra = null;

    public int getDimX() {
        return dimX;
    }

    public void setDimX(int dimX) {
        this.dimX = positive(dimX);
    }

    public int getDimY() {
        return dimY;
    }

    public void setDimY(int dimY) {
        this.dimY = positive(dimY);
    }

    public int getX0() {
        return x0;
    }

    public void setX0(int x0) {
        this.x0 = x0;
    }

    public int getY0() {
        return y0;
    }

    public void setY0(int y0) {
        this.y0 = y0;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getRotationAroundXInDegree() {
        return rotationAroundXInDegree;
    }

    public void setRotationAroundXInDegree(double rotationAroundXInDegree) {
        this.rotationAroundXInDegree = rotationAroundXInDegree;
    }

    public double getRotationAroundYInDegree() {
        return rotationAroundYInDegree;
    }

    public void setRotationAroundYInDegree(double rotationAroundYInDegree) {
        this.rotationAroundYInDegree = rotationAroundYInDegree;
    }

    public double getRotationAroundZInDegree() {
        return rotationAroundZInDegree;
    }

    public void setRotationAroundZInDegree(double rotationAroundZInDegree) {
        this.rotationAroundZInDegree = rotationAroundZInDegree;
    }

    public double getSectionZ() {
        return sectionZ;
    }

    public void setSectionZ(double sectionZ) {
        this.sectionZ = sectionZ;
    }

    /**
     * The text form goes through doubleOrPositiveInfinity and then the numeric setter.
     */
    public void setSectionZ(String sectionZ) {
        setSectionZ(doubleOrPositiveInfinity(sectionZ));
    }

    public boolean isDissectedObjectsVisible() {
        return dissectedObjectsVisible;
    }

    public void setDissectedObjectsVisible(boolean dissectedObjectsVisible) {
        this.dissectedObjectsVisible = dissectedObjectsVisible;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = nonNull(backgroundColor);
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(Color defaultColor) {
        this.defaultColor = nonNull(defaultColor);
    }

    public String getInvisibleKinds() {
        return invisibleKinds;
    }

    public void setInvisibleKinds(String invisibleKinds) {
        this.invisibleKinds = nonNull(invisibleKinds);
    }

    public boolean isAxes() {
        return axes;
    }

    public void setAxes(boolean axes) {
        this.axes = axes;
    }

    public boolean isUpwardAxisY() {
        return upwardAxisY;
    }

    public void setUpwardAxisY(boolean upwardAxisY) {
        this.upwardAxisY = upwardAxisY;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public int getAnimationDelay() {
        return animationDelay;
    }

    public void setAnimationDelay(int animationDelay) {
        this.animationDelay = animationDelay;
    }

    @Override
    public void process() {
        long t1 = System.nanoTime();
        // The kind set may be null; then no color selector is installed below.
        final SpherePolyhedronKindSet kindSet = deserializeKindSetWithoutProbabilities(true);
        // In animation mode, rotations accumulate from call to call
        if (!animate) {
            // Without this reset the three angles add up from call to call, so each animated frame
            // turns by the same amounts again.
            currentBasis = Orthonormal3DBasis.DEFAULT;
        }
        // Rotation around X is the JK plane, around Y the KI plane and around Z the IJ plane,
        // applied in the order X, Y, Z. Reordering changes the result whenever more than one angle
        // is non-zero.
        currentBasis = currentBasis.rotateJK(Math.toRadians(rotationAroundXInDegree));
        currentBasis = currentBasis.rotateKI(Math.toRadians(rotationAroundYInDegree));
        currentBasis = currentBasis.rotateIJ(Math.toRadians(rotationAroundZInDegree));

        if (!animate || currentSpherePolyhedra == null) {
            currentSpherePolyhedra = deserializeSpherePolyhedra(this);
        }
        final long t2 = System.nanoTime();
        final SpherePolyhedraDrawer drawer = SpherePolyhedraDrawer.newOptimizedInstance(dimX, dimY,
                DrawingColor.valueOf(backgroundColor));
        final long t3 = System.nanoTime();
        final double drawnSectionZ;
        // The z-range depends on the current basis and scale, so it is estimated after rotating.
        // Example: sectionZ 0.25 with range min -100 and size 400 gives a cut at -100 + 100 = 0.
        // Negative fractions put the cut below the estimated minimum.
        if (sectionZ >= 1.0) {
            drawnSectionZ = Double.POSITIVE_INFINITY;
        } else {
            final Range zRange = SpherePolyhedraDrawer.estimateDrawnZRange(
                    currentBasis, scale, currentSpherePolyhedra);
            drawnSectionZ = zRange.min() + sectionZ * zRange.size();
        }
        final long t4 = System.nanoTime();
        if (axes) {
            // Axes use the same center and basis as the objects, so they turn together; they are
            // drawn first.
            DrawSpherePolyhedron.drawAxes(drawer, dimX, dimY, dimX / 2 + x0, dimY / 2 + y0, currentBasis);
        }
        drawer.setSectionZ(drawnSectionZ);
        drawer.setDissectedObjectsVisible(dissectedObjectsVisible);
        // This color applies to every object when no selector is installed.
        drawer.setColor(DrawingColor.valueOf(defaultColor));
        if (kindSet != null) {
            final Set<Long> invisibleKindIds = SpherePolyhedronKind.splitKindIds(invisibleKinds);
            // For each polyhedron, an id listed in invisibleKinds gives transparency; any other
            // kind takes the kind set's first color for that object.
            drawer.setColorSelector(spherePolyhedron -> {
                if (invisibleKindIds.contains(spherePolyhedron.kindId())) {
                    return SpherePolyhedronColorSelector.TRANSPARENT;
                }
                return kindSet.getFirstColor(spherePolyhedron);
            });
        }
        drawer.drawSpherePolyhedra(dimX / 2 + x0, dimY / 2 + y0, currentBasis, scale, currentSpherePolyhedra);
        long t5 = System.nanoTime();
        final MultiMatrix2D drawnResult = MultiMatrix.valueOf2DRGBA(drawer.rgbMatrices(upwardAxisY));
        long t6 = System.nanoTime();
        logDebug(() -> String.format(Locale.US,
                "Drawing %s: %.3f ms = %.3f deserializing, %.3f preparing scene, %.3f estimating z-range, %.3f drawing, %.3f returning image",
                currentSpherePolyhedra,
                (t6 - t1) * 1e-6,
                (t2 - t1) * 1e-6,
                (t3 - t2) * 1e-6,
                (t4 - t3) * 1e-6,
                (t5 - t4) * 1e-6,
                (t6 - t5) * 1e-6));

        setEndProcessingTimeStamp();
        // The parallelepiped is computed only when that output is needed. A null result leaves the
        // output untouched; otherwise it holds six values, min then max for each of the three
        // axes.
        if (isOutputNecessary(OUTPUT_PARALLELEPIPED)) {
            final RectangularArea p = currentSpherePolyhedra.containingAllParallelepiped();
            if (p != null) {
                getNumbers(OUTPUT_PARALLELEPIPED)
                        .setTo(new double[]{p.min(0), p.max(0), p.min(1), p.max(1), p.min(2), p.max(2)}, 2);
            }
        }
        // The object count is written on every call, unlike the two optional outputs.
        getScalar("number_of_objects").setTo(currentSpherePolyhedra.numberOfObjects());
        if (isOutputNecessary(OUTPUT_SUMMARY_VOLUME)) {
            getScalar(OUTPUT_SUMMARY_VOLUME).setTo(currentSpherePolyhedra.summaryVolume());
        }
        getMat().setTo(drawnResult);
        // The pause sets the frame rate; an interrupt ends it early and stays set for the caller.
        if (animate) {
            try {
                Thread.sleep(animationDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
