/*
 * Renders a 4D figure into a 2D RGBA image. The figure is a sphere of scaled radius plus one
 * segment generatrix for each 4-value row of the segments input, and each row is projected to 3D
 * through a rotated 4D basis. process() first builds that basis from six plane rotations, then
 * projects the rows and joins them with the sphere into one sphere-polyhedron centered in the
 * image. It then draws the rotated axes and the shape, and writes the image and a detailed text
 * description to the outputs. In animation mode the basis, color, radius and segments persist
 * between calls: the basis keeps turning by the same angles on each call, while the other three
 * are captured once.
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
import net.tornetro.model3d.spherepolyhedra.drawing.DrawingColor;
import net.tornetro.model3d.spherepolyhedra.drawing.SpherePolyhedraDrawer;
import net.tornetro.model3d.spherepolyhedra.objects.Generatrix;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;
import net.tornetro.multimatrix.MultiMatrix;
import net.tornetro.multimatrix.MultiMatrix2D;

@SuppressWarnings("unused")
public final class Draw4DSpherePolyhedron extends Executor implements ReadOnlyExecutionInput {
    public static final String INPUT_SEGMENTS = "segments";
    public static final String INPUT_RADIUS = "radius";
    public static final String OUTPUT_DRAWN_INFO = "drawn_info";

    /**
     * Each axis line is drawn as a gradient between black and one of these colors, so the X, Y, Z
     * and T directions can be told apart in the image.
     */
    private static final Color AXIS_X_COLOR = new Color(0xFF8080);
    private static final Color AXIS_Y_COLOR = new Color(0x80FF80);
    private static final Color AXIS_Z_COLOR = new Color(0xC0C0FF);
    private static final Color AXIS_T_COLOR = new Color(0xFFFF00);

    public Draw4DSpherePolyhedron() {
        addInputNumbers(INPUT_SEGMENTS);
        setDefaultOutputMat(DEFAULT_OUTPUT_PORT);
        addOutputScalar(OUTPUT_DRAWN_INFO);
    }

    private int dimX = 1000;
    private int dimY = 1000;
    private double scale = 1.0;
    private double rotationXYInDegree = 0.0;
    private double rotationYZInDegree = 0.0;
    private double rotationZTInDegree = 0.0;
    private double rotationTXInDegree = 0.0;
    private double rotationXZInDegree = 0.0;
    private double rotationYTInDegree = 0.0;
    private Color color = Color.CYAN;
    private Color backgroundColor = Color.WHITE;
    private boolean edgesOnly = true;
    private boolean upwardAxisY = true;
    private boolean animate = false;
    private int animationDelay = 50;

    /**
     * State carried from one process() call to the next for animation; the NaN radius and null
     * segments and color mean nothing has been captured yet.
     */
    private Orthonormal4DBasis currentBasis = Orthonormal4DBasis.DEFAULT;
    private SNumbers currentSegments = null;
    private double currentRadius = Double.NaN;
    private Color currentColor = null;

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

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getRotationXYInDegree() {
        return rotationXYInDegree;
    }

    public void setRotationXYInDegree(double rotationXYInDegree) {
        this.rotationXYInDegree = rotationXYInDegree;
    }

    public double getRotationYZInDegree() {
        return rotationYZInDegree;
    }

    public void setRotationYZInDegree(double rotationYZInDegree) {
        this.rotationYZInDegree = rotationYZInDegree;
    }

    public double getRotationZTInDegree() {
        return rotationZTInDegree;
    }

    public void setRotationZTInDegree(double rotationZTInDegree) {
        this.rotationZTInDegree = rotationZTInDegree;
    }

    public double getRotationTXInDegree() {
        return rotationTXInDegree;
    }

    public void setRotationTXInDegree(double rotationTXInDegree) {
        this.rotationTXInDegree = rotationTXInDegree;
    }

    public double getRotationXZInDegree() {
        return rotationXZInDegree;
    }

    public void setRotationXZInDegree(double rotationXZInDegree) {
        this.rotationXZInDegree = rotationXZInDegree;
    }

    public double getRotationYTInDegree() {
        return rotationYTInDegree;
    }

    public void setRotationYTInDegree(double rotationYTInDegree) {
        this.rotationYTInDegree = rotationYTInDegree;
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

    public boolean isEdgesOnly() {
        return edgesOnly;
    }

    public void setEdgesOnly(boolean edgesOnly) {
        this.edgesOnly = edgesOnly;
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
        final SNumbers segments = getInputNumbers(INPUT_SEGMENTS, true);
        // In animation mode, rotations accumulate from call to call
        if (!animate) {
            // Resetting to DEFAULT makes the six angles an absolute orientation. Without the reset
            // they act as increments: rotationXY of 5 gives 5, 10, 15 degrees after three animated
            // calls.
            currentBasis = Orthonormal4DBasis.DEFAULT;
        }
        // The color is captured on the first animated call only, so setColor has no visible effect
        // until animate is switched off again.
        if (!animate || currentColor == null) {
            currentColor = color;
        }
        // Each rotation is applied to the result of the previous one in this fixed order.
        // Rotations in different planes generally do not commute, so reordering these lines
        // changes the picture whenever two or more angles are non-zero.
        currentBasis = currentBasis.rotateIJ(Math.toRadians(rotationXYInDegree));
        currentBasis = currentBasis.rotateJK(Math.toRadians(rotationYZInDegree));
        currentBasis = currentBasis.rotateKL(Math.toRadians(rotationZTInDegree));
        currentBasis = currentBasis.rotateLI(Math.toRadians(rotationTXInDegree));
        currentBasis = currentBasis.rotateIK(Math.toRadians(rotationXZInDegree));
        currentBasis = currentBasis.rotateJL(Math.toRadians(rotationYTInDegree));
        // Image center by integer division: dimX 1000 gives 500, dimX 999 gives 499; it is the
        // origin for both the polyhedron and the axes.
        final int x0 = dimX / 2;
        final int y0 = dimY / 2;
        SScalar inputRadiusScalar = getInputScalar(INPUT_RADIUS, true);

        long t1 = debugTime();
        // Radius and segments are refreshed on every call when not animating, but only once when
        // animating, so later input changes are ignored during animation. An uninitialized radius
        // scalar becomes 0.0, which gives a zero-radius sphere.
        if (!animate || Double.isNaN(currentRadius) || currentSegments == null) {
            currentRadius = inputRadiusScalar.isInitialized() ? inputRadiusScalar.toDouble() : 0.0;
            currentSegments = segments;
        }

        final List<Generatrix> generatrixes = new ArrayList<>();
        // The sphere generatrix is always the first list entry and is scaled like the segments:
        // scale 2 and radius 3 give 6.
        generatrixes.add(GeneratrixSphere.newSphere(scale * currentRadius));
        // With absent or uninitialized segments the list holds only the sphere.
        if (currentSegments != null && currentSegments.isInitialized()) {
            // Each row must hold exactly four values x, y, z, t; n() counts rows, so 12 values
            // give 3 segments and a list of 4 generatrixes.
            currentSegments.requireBlockLength(4, INPUT_SEGMENTS);
            final int n = currentSegments.n();
            for (int k = 0; k < n; k++) {
                final double x = currentSegments.getValue(k, 0);
                final double y = currentSegments.getValue(k, 1);
                final double z = currentSegments.getValue(k, 2);
                final double t = currentSegments.getValue(k, 3);
                // Only the x, y and z projections of the basis are taken, so each 4D row becomes a
                // 3D vector before scaling.
                final double projectionX = scale * currentBasis.x(x, y, z, t);
                final double projectionY = scale * currentBasis.y(x, y, z, t);
                final double projectionZ = scale * currentBasis.z(x, y, z, t);
                generatrixes.add(GeneratrixSegment.newSegment(projectionX, projectionY, projectionZ));
            }
            // Restarting t1 here means the logged total and building times leave out the
            // projection loop above.
            t1 = debugTime();
        }

        final GeneratrixSet drawnGeneratrixSet = GeneratrixSet.newInstance(generatrixes);
        // The shape sits at the image center with depth 0, matching the axes, whose z coordinates
        // are passed without any offset.
        final SpherePolyhedron drawnSpherePolyhedron = SpherePolyhedron.newInstance(x0, y0, 0, drawnGeneratrixSet);
        final long t2 = debugTime();
        final SpherePolyhedraDrawer drawer = SpherePolyhedraDrawer.newSimpleInstance(dimX, dimY,
                DrawingColor.valueOf(backgroundColor));
        // drawAxes leaves the drawer color black, so the shape's color must be set after this call
        // and not before.
        drawAxes(x0, y0, drawer);
        final long t3 = debugTime();
        drawer.setColor(DrawingColor.valueOf(currentColor));
        drawer.setEdgesOnly(edgesOnly);
        drawer.drawSpherePolyhedron(drawnSpherePolyhedron);
        final long t4 = debugTime();
        // The upwardAxisY flag is handed to rgbMatrices when the drawer's planes are turned into
        // the RGBA output matrix.
        final MultiMatrix2D drawnResult = MultiMatrix.valueOf2DRGBA(drawer.rgbMatrices(upwardAxisY));
        final long t5 = debugTime();
        if (LOGGABLE_DEBUG) {
            logDebug(String.format(Locale.US,
                    "Drawing %s: %.3f ms = %.3f building sphere-polyhedron, %.3f preparing scene, %.3f drawing, %.3f returning image",
                    drawnSpherePolyhedron,
                    (t5 - t1) * 1e-6,
                    (t2 - t1) * 1e-6,
                    (t3 - t2) * 1e-6,
                    (t4 - t3) * 1e-6,
                    (t5 - t4) * 1e-6));
        }
        setEndProcessingTimeStamp();
        getMat().setTo(drawnResult);
        // The text output describes the same object that was drawn, including the generatrixes
        // built above.
        getScalar(OUTPUT_DRAWN_INFO).setTo(drawnSpherePolyhedron.toDetailedString());
        // The pause sets the frame rate; an interrupt ends it early and stays set for the caller.
        if (animate) {
            try {
                Thread.sleep(animationDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void drawAxes(int x0, int y0, SpherePolyhedraDrawer drawer) {
        // Each axis spans from -d to d along its basis direction. For a 1000x600 image d is 1000,
        // so from a center 500 pixels from each side the line reaches past the borders unless the
        // projection shortens it by more than half.
        final double d = Math.max(dimX, dimY);
        // Black is the shared main color of the gradient; only the alternate color changes before
        // each axis line.
        drawer.setColor(DrawingColor.BLACK);
        drawer.setAlternateColor(DrawingColor.valueOf(AXIS_X_COLOR));
        // Both ends of the X axis are projections of (-d,0,0,0) and (d,0,0,0), shifted to the
        // image center in x and y only.
        drawer.drawGradientLine(
                x0 + currentBasis.x(-d, 0, 0, 0),
                y0 + currentBasis.y(-d, 0, 0, 0),
                currentBasis.z(-d, 0, 0, 0),
                x0 + currentBasis.x(d, 0, 0, 0),
                y0 + currentBasis.y(d, 0, 0, 0),
                currentBasis.z(d, 0, 0, 0));
        drawer.setAlternateColor(DrawingColor.valueOf(AXIS_Y_COLOR));
        drawer.drawGradientLine(
                x0 + currentBasis.x(0, -d, 0, 0),
                y0 + currentBasis.y(0, -d, 0, 0),
                currentBasis.z(0, -d, 0, 0),
                x0 + currentBasis.x(0, d, 0, 0),
                y0 + currentBasis.y(0, d, 0, 0),
                currentBasis.z(0, d, 0, 0));
        drawer.setAlternateColor(DrawingColor.valueOf(AXIS_Z_COLOR));
        drawer.drawGradientLine(
                x0 + currentBasis.x(0, 0, -d, 0),
                y0 + currentBasis.y(0, 0, -d, 0),
                currentBasis.z(0, 0, -d, 0),
                x0 + currentBasis.x(0, 0, d, 0),
                y0 + currentBasis.y(0, 0, d, 0),
                currentBasis.z(0, 0, d, 0));
        drawer.setAlternateColor(DrawingColor.valueOf(AXIS_T_COLOR));
        // The T axis follows the same pattern along the fourth coordinate, so it becomes visible
        // only through the projection of the current basis.
        drawer.drawGradientLine(
                x0 + currentBasis.x(0, 0, 0, -d),
                y0 + currentBasis.y(0, 0, 0, -d),
                currentBasis.z(0, 0, 0, -d),
                x0 + currentBasis.x(0, 0, 0, d),
                y0 + currentBasis.y(0, 0, 0, d),
                currentBasis.z(0, 0, 0, d));
    }
}
