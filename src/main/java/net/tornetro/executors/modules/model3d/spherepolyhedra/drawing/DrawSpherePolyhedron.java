/*
 * Renders a sphere-polyhedron, built from one sphere plus one segment per input row, into an RGBA
 * image of dimX by dimY pixels, with three coloured axes drawn behind it. Each process() call
 * turns the three rotation angles into a basis, then builds or reuses the generatrix set, then
 * projects the polyhedron through that basis and the scale around the image centre, and draws the
 * axes and the polyhedron on a fresh drawer. With animate on, the basis, generatrix set and colour
 * persist in fields between calls, so each call rotates further by the same angles and then
 * pauses. Besides the image, it outputs the serialized generatrix set and text descriptions of the
 * model and drawn polyhedra.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.drawing;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.tornetro.executors.api.Executor;
import net.tornetro.executors.api.ReadOnlyExecutionInput;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.executors.api.data.SScalar;
import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.drawing.DrawingColor;
import net.tornetro.model3d.spherepolyhedra.drawing.SpherePolyhedraDrawer;
import net.tornetro.model3d.spherepolyhedra.objects.Generatrix;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;
import net.tornetro.multimatrix.MultiMatrix;
import net.tornetro.multimatrix.MultiMatrix2D;

public final class DrawSpherePolyhedron extends Executor implements ReadOnlyExecutionInput {
    public static final String INPUT_SEGMENTS = "segments";
    public static final String INPUT_RADIUS = "radius";
    public static final String OUTPUT_GENERATRIX_SET = "generatrix_set";
    public static final String OUTPUT_INFO = "info";
    public static final String OUTPUT_DRAWN_INFO = "drawn_info";

    /**
     * Axis tints: each axis is drawn as a gradient between black and one of these, so the three
     * axes can be told apart.
     */
    private static final Color AXIS_X_COLOR = new Color(0xFF8080);
    private static final Color AXIS_Y_COLOR = new Color(0x80FF80);
    private static final Color AXIS_Z_COLOR = new Color(0xC0C0FF);

    {
        // Registers the segments input and the four outputs that process() fills at its end: the
        // image, the generatrix set and the two info texts.
        addInputNumbers(INPUT_SEGMENTS);
        setDefaultOutputMat(DEFAULT_OUTPUT_PORT);
        addOutputNumbers(OUTPUT_GENERATRIX_SET);
        addOutputScalar(OUTPUT_INFO);
        addOutputScalar(OUTPUT_DRAWN_INFO);
    }

    /**
     * Image size in pixels. The projection centre is the integer half of each side, so 1000 gives
     * pixel 500 and 999 gives 499.
     */
    private int dimX = 1000;
    private int dimY = 1000;
    /**
     * Model-space centre, passed both to the described polyhedron and to the projected one that is
     * drawn.
     */
    private double centerX = 0.0;
    private double centerY = 0.0;
    private double centerZ = 0.0;
    /**
     * Sphere radius, used only when the radius input scalar is not initialized.
     */
    private double radius = 1.0;

    private double scale = 1.0;
    private double rotationAroundXInDegree = 0.0;
    private double rotationAroundYInDegree = 0.0;
    private double rotationAroundZInDegree = 0.0;
    /**
     * Depth of the section plane in model units. It is multiplied by scale before it reaches the
     * drawer.
     */
    private double sectionZ = Double.POSITIVE_INFINITY;
    private boolean dissectedObjectsVisible = true;
    private Color color = Color.CYAN;
    private Color backgroundColor = Color.WHITE;
    private boolean upwardAxisY = true;
    /**
     * When true, process() keeps its basis, generatrix set and colour from the previous call and
     * pauses animationDelay ms at the end.
     */
    private boolean animate = false;
    private int animationDelay = 50;

    /**
     * State carried between process() calls in animate mode. A null set or colour means it has not
     * been filled yet.
     */
    private Orthonormal3DBasis currentBasis = Orthonormal3DBasis.DEFAULT;
    private GeneratrixSet currentGeneratrixSet = null;
    private Color currentColor = null;

    public DrawSpherePolyhedron() {
    }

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

    public double getCenterX() {
        return centerX;
    }

    public DrawSpherePolyhedron setCenterX(double centerX) {
        this.centerX = centerX;
        return this;
    }

    public double getCenterY() {
        return centerY;
    }

    public DrawSpherePolyhedron setCenterY(double centerY) {
        this.centerY = centerY;
        return this;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public DrawSpherePolyhedron setCenterZ(double centerZ) {
        this.centerZ = centerZ;
        return this;
    }

    public double getRadius() {
        return radius;
    }

    public DrawSpherePolyhedron setRadius(double radius) {
        this.radius = nonNegative(radius);
        return this;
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

    public void setSectionZ(String sectionZ) {
        setSectionZ(doubleOrPositiveInfinity(sectionZ));
    }

    public boolean isDissectedObjectsVisible() {
        return dissectedObjectsVisible;
    }

    public void setDissectedObjectsVisible(boolean dissectedObjectsVisible) {
        this.dissectedObjectsVisible = dissectedObjectsVisible;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = nonNull(color);
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = nonNull(backgroundColor);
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
        // Both a null and an uninitialized segments value are handled below, leaving the sphere as
        // the only generatrix.
        final SNumbers segments = getInputNumbers(INPUT_SEGMENTS, true);
        // Outside animation, rotation starts from the identity every call, so the angles are
        // absolute. In animation they add to the previous frame's basis and act as per-frame
        // steps: 5 degrees about Z turns the view 5 more degrees each frame.
        if (!animate) {
            currentBasis = Orthonormal3DBasis.DEFAULT;
        }
        // In animation the colour is captured only on the first call, so a later setColor has no
        // effect until animate is switched off.
        if (!animate || currentColor == null) {
            currentColor = this.color;
        }
        // Rotations about X, Y and Z are applied in that order, each to the previous result.
        // Rotations do not commute, so reordering these lines changes the picture when two or more
        // angles are non-zero.
        currentBasis = currentBasis.rotateJK(Math.toRadians(rotationAroundXInDegree));
        currentBasis = currentBasis.rotateKI(Math.toRadians(rotationAroundYInDegree));
        currentBasis = currentBasis.rotateIJ(Math.toRadians(rotationAroundZInDegree));
        int x0 = dimX / 2;
        int y0 = dimY / 2;
        // An initialized radius input overrides the radius field.
        final SScalar inputRadiusScalar = getInputScalar(INPUT_RADIUS, true);
        final double generatrixSphereRadius = inputRadiusScalar.isInitialized() ?
                inputRadiusScalar.toDouble() : radius;
        // t1 is read again after the input loop, so the logged build time excludes reading the
        // segments.
        long t1 = System.nanoTime();
        // The set is rebuilt on every non-animated call but only once in animation. Later changes
        // to segments or radius are ignored while animate stays on.
        if (!animate || currentGeneratrixSet == null) {
            final List<Generatrix> generatrices = new ArrayList<>();
            // The sphere is always the first generatrix, followed by the segments in input row
            // order.
            generatrices.add(GeneratrixSphere.newSphere(generatrixSphereRadius));
            if (segments != null && segments.isInitialized()) {
                // Row k gives x, y and z at columns 0 to 2, and each row becomes one segment.
                segments.requireBlockLength(3, INPUT_SEGMENTS);
                final int n = segments.n();
                for (int k = 0; k < n; k++) {
                    final double x = segments.getValue(k, 0);
                    final double y = segments.getValue(k, 1);
                    final double z = segments.getValue(k, 2);
                    generatrices.add(GeneratrixSegment.newSegment(x, y, z));
                }
            }
            t1 = System.nanoTime();
            this.currentGeneratrixSet = GeneratrixSet.newInstance(generatrices);
        }
        // This untransformed polyhedron at the model centre feeds only the info output and the
        // debug log, not the drawing.
        final SpherePolyhedron spherePolyhedron = SpherePolyhedron.newInstance(
                centerX, centerY, centerZ, currentGeneratrixSet);
        // Projected copy: model points go through currentBasis and scale and are offset to x0, y0.
        // This copy is drawn and reported as drawn_info.
        final SpherePolyhedron drawnSpherePolyhedron = SpherePolyhedraDrawer.newSpherePolyhedron(x0, y0, currentBasis,
                scale, centerX, centerY, centerZ, currentGeneratrixSet, 0L);
        long t2 = System.nanoTime();
        // A new drawer on each call starts every frame from the background colour.
        final SpherePolyhedraDrawer drawer = SpherePolyhedraDrawer.newSimpleInstance(
                dimX, dimY, DrawingColor.valueOf(backgroundColor));
        // Axes go first so the polyhedron is drawn over them. drawAxes leaves the drawer colour at
        // black, so the colour must be set again afterwards.
        drawAxes(drawer, dimX, dimY, x0, y0, currentBasis);
        long t3 = System.nanoTime();
        // Section depth is scaled to match the scale given to the projection. The infinite default
        // stays infinite for a positive scale, but a scale of 0 makes it NaN and a negative scale
        // makes it negative infinity.
        drawer.setSectionZ(scale * sectionZ);
        drawer.setDissectedObjectsVisible(dissectedObjectsVisible);
        drawer.setColor(DrawingColor.valueOf(currentColor));
        drawer.drawSpherePolyhedron(drawnSpherePolyhedron);
        long t4 = System.nanoTime();
        // The drawer's channel matrices, produced with the upwardAxisY flag, are packed into one
        // RGBA 2D matrix.
        final MultiMatrix2D drawnResult = MultiMatrix.valueOf2DRGBA(
                drawer.rgbMatrices(upwardAxisY));
        long t5 = System.nanoTime();
        // Each timing is a nanosecond difference times 1e-6, giving milliseconds. The total runs
        // from t1 to t5.
        if (LOGGABLE_DEBUG) {
            logDebug(String.format(Locale.US,
                    "Drawing %s: %.3f ms = %.3f building sphere-polyhedron, %.3f preparing scene, "
                            + "%.3f drawing, %.3f returning image",
                    spherePolyhedron,
                    (t5 - t1) * 1e-6,
                    (t2 - t1) * 1e-6,
                    (t3 - t2) * 1e-6,
                    (t4 - t3) * 1e-6,
                    (t5 - t4) * 1e-6));
        }
        setEndProcessingTimeStamp();
        getMat().setTo(drawnResult);
        // The serialized set is the one just drawn, which in animation is the cached set.
        SpherePolyhedraTools.serializeGeneratrixSet(this, currentGeneratrixSet, OUTPUT_GENERATRIX_SET);
        getScalar(OUTPUT_INFO).setTo(spherePolyhedron.toDetailedString());
        getScalar(OUTPUT_DRAWN_INFO).setTo(drawnSpherePolyhedron.toDetailedString());
        if (animate) {
            // Slows the animation loop to one frame per animationDelay ms. An interrupt ends the
            // pause early and stays set for the caller.
            try {
                Thread.sleep(animationDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Draws one line per model axis, from -d to +d along that axis, mapped through the basis for
     * screen offset and depth around x0, y0. d is the larger image side, so for a 1000 by 800
     * image d is 1000, and an axis lying flat in the view extends 1000 pixels each side of the
     * centre, past every edge. Uses no instance state.
     */
    static void drawAxes(SpherePolyhedraDrawer drawer, int dimX, int dimY, int x0, int y0, Orthonormal3DBasis basis) {
        final double d = Math.max(dimX, dimY);
        // Black is the shared gradient end. Each axis sets its own alternate colour just before
        // its line.
        drawer.setColor(DrawingColor.BLACK);
        drawer.setAlternateColor(DrawingColor.valueOf(AXIS_X_COLOR));
        drawer.drawGradientLine(
                x0 + basis.x(-d, 0, 0), y0 + basis.y(-d, 0, 0), basis.z(-d, 0, 0),
                x0 + basis.x(d, 0, 0), y0 + basis.y(d, 0, 0), basis.z(d, 0, 0));
        drawer.setAlternateColor(DrawingColor.valueOf(AXIS_Y_COLOR));
        drawer.drawGradientLine(
                x0 + basis.x(0, -d, 0), y0 + basis.y(0, -d, 0), basis.z(0, -d, 0),
                x0 + basis.x(0, d, 0), y0 + basis.y(0, d, 0), basis.z(0, d, 0));
        drawer.setAlternateColor(DrawingColor.valueOf(AXIS_Z_COLOR));
        drawer.drawGradientLine(
                x0 + basis.x(0, 0, -d), y0 + basis.y(0, 0, -d), basis.z(0, 0, -d),
                x0 + basis.x(0, 0, d), y0 + basis.y(0, 0, d), basis.z(0, 0, d));
    }

}
