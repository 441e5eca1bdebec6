/*
 * Shifts the centres of serialized sphere-polyhedra and changes their radii, either by a constant
 * or by a JavaScript formula. Generatrix sets, kinds and the kind set pass through unchanged.
 * process() reads the flat xyzr array and the per-block kind ids, and hands both to
 * process(long[], double[]), which edits the array in place. It then writes the array back as
 * output. A block is changed only when its kind id passes the sign check and the only-kinds list.
 * The formula performer is kept in a field and passed back to newInstanceIfChanged on every call.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import java.util.Set;

import net.tornetro.bridges.standard.JavaScriptPerformer;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraFilter;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SerializedSpherePolyhedra;

public final class TransformSpherePolyhedra extends SpherePolyhedraFilter {

    private double shiftX = 0.0;
    private double shiftY = 0.0;
    private double shiftZ = 0.0;
    /**
     * Constant radius increment, used only when drFormula is null. setDr sets it to NaN when its
     * text is a formula.
     */
    private double dr = 0.0;
    /**
     * Formula text for the radius increment. It is non-null only when setDr could not parse its
     * argument as a number.
     */
    private String drFormula = null;

    /**
     * Lower bound for every radius this filter writes. It is applied after dr is added.
     */
    private double minRadius = 0.0;

    /**
     * When false, blocks whose kind id is zero or below are left unchanged.
     */
    private boolean processUnknownAndSystemKinds = false;
    private String onlyKinds = "";

    /**
     * Performer kept between process calls, so it can be reused through newInstanceIfChanged
     * instead of built anew each time.
     */
    private JavaScriptPerformer javaScriptDrFormula = null;

    public TransformSpherePolyhedra() {
        removeOutputPort("containing_object_indexes");
        removeOutputPort("first_sphere_polyhedron_indexes");
    }

    public double getShiftX() {
        return shiftX;
    }

    public TransformSpherePolyhedra setShiftX(double shiftX) {
        this.shiftX = shiftX;
        return this;
    }

    public double getShiftY() {
        return shiftY;
    }

    public TransformSpherePolyhedra setShiftY(double shiftY) {
        this.shiftY = shiftY;
        return this;
    }

    public double getShiftZ() {
        return shiftZ;
    }

    public TransformSpherePolyhedra setShiftZ(double shiftZ) {
        this.shiftZ = shiftZ;
        return this;
    }

    public String getDr() {
        // Returns the formula text when one is set, otherwise the constant as printed by
        // String.valueOf, for example "1.5".
        return drFormula != null ? drFormula : String.valueOf(dr);
    }

    public TransformSpherePolyhedra setDr(String dr) {
        // Clearing the formula first lets a numeric string replace an earlier formula. Text that
        // fails to parse, such as "r*0.1", becomes the formula, and dr becomes NaN.
        this.drFormula = null;
        try {
            this.dr = Double.parseDouble(dr);
        } catch (NumberFormatException e) {
            this.dr = Double.NaN;
            this.drFormula = dr;
        }
        return this;
    }

    public double getMinRadius() {
        return minRadius;
    }

    public TransformSpherePolyhedra setMinRadius(double minRadius) {
        this.minRadius = nonNegative(minRadius);
        return this;
    }

    public boolean isProcessUnknownAndSystemKinds() {
        return processUnknownAndSystemKinds;
    }

    public TransformSpherePolyhedra setProcessUnknownAndSystemKinds(boolean processUnknownAndSystemKinds) {
        this.processUnknownAndSystemKinds = processUnknownAndSystemKinds;
        return this;
    }

    public String getOnlyKinds() {
        return onlyKinds;
    }

    public TransformSpherePolyhedra setOnlyKinds(String onlyKinds) {
        this.onlyKinds = nonNull(onlyKinds);
        return this;
    }

    @Override
    public void process() {
        final SNumbers inputNumbers = getInputNumbers("xyzr", true).
                requireBlockLength(SerializedSpherePolyhedra.XYZR_BLOCK_LENGTH, "xyzr");
        final SerializedSpherePolyhedra serializedSpherePolyhedra = retrieveSpherePolyhedra();
        final SNumbers inputKinds = getInputNumbers("kinds", true);
        // With uninitialized xyzr input no xyzr output is written, but the pass-through outputs
        // below are still set.
        if (inputNumbers.isInitialized()) {
            final long[] kinds = inputKinds.toLongArray();
            final double[] xyzr = inputNumbers.toDoubleArray();
            // The array is edited in place, and the returned block length tells setTo how to split
            // it back into blocks.
            final int step = process(kinds, xyzr);
            getNumbers("xyzr").setTo(xyzr, step);
        }
        getNumbers("generatrix_sets").exchange(getInputNumbers("generatrix_sets", true));
        getNumbers("kinds").exchange(inputKinds);
        getScalar("kind_set").exchange(getInputScalar("kind_set", true));
        // The count comes from the deserialized sphere-polyhedra, not from the number of xyzr
        // blocks.
        getScalar("number_of_objects").setTo(serializedSpherePolyhedra.numberOfObjects());
    }

    public int process(long[] kinds, double[] xyzr) {
        final int step = SerializedSpherePolyhedra.XYZR_BLOCK_LENGTH;
        final Set<Long> onlyKindIds = SpherePolyhedronKind.splitKindIds(onlyKinds);
        this.javaScriptDrFormula = drFormula == null ?
                null :
                JavaScriptPerformer.newInstanceIfChanged(drFormula, javaScriptDrFormula);
        // The parsed set is consulted only when onlyKinds has non-blank text. Blank text puts no
        // restriction on kinds.
        final boolean useOnlyKinds = !onlyKinds.trim().isEmpty();
        // i walks the flat array block by block and k counts blocks, so k indexes kinds. With a
        // block length of 4, i = 8 is block k = 2.
        for (int i = 0, k = 0; i < xyzr.length; i += step, k++) {
            boolean processThis;
            // With no kinds array, or a block beyond its end, the block is always changed and both
            // kind filters are ignored.
            if (kinds == null || k >= kinds.length) {
                processThis = true;
            } else {
                final long kindId = kinds[k];
                // Without processUnknownAndSystemKinds only positive ids qualify. The only-kinds
                // list can then only narrow the choice.
                processThis = kindId > 0 || processUnknownAndSystemKinds;
                if (processThis && useOnlyKinds) {
                    processThis = onlyKindIds.contains(kindId);
                }
            }
            if (processThis) {
                xyzr[i] += shiftX;
                xyzr[i + 1] += shiftY;
                xyzr[i + 2] += shiftZ;
                double r = xyzr[i + 3];
                // dr is evaluated after the centre shift. Example: r = 1, dr = -2 and minRadius =
                // 0.5 give -1, which is raised to 0.5 below.
                r += evalDr(kinds, xyzr, k);
                if (r < minRadius) {
                    r = minRadius;
                }
                // The clamped radius is still checked, so a minRadius of zero does not skip the
                // check.
                GeneratrixSphere.checkRadius(r);
                xyzr[i + 3] = r;
            }
        }
        return step;
    }

    private double evalDr(long[] kinds, double[] xyzr, int k) {
        // A null performer means no formula is set, so every block gets the same constant.
        if (javaScriptDrFormula == null) {
            return dr;
        }
        int i = 4 * k;
        javaScriptDrFormula.putVariable("x", xyzr[i++]);
        javaScriptDrFormula.putVariable("y", xyzr[i++]);
        javaScriptDrFormula.putVariable("z", xyzr[i++]);
        javaScriptDrFormula.putVariable("r", xyzr[i]);
        String kind = null;
        // A block without a kind gives the formula kindId 0 and a null kind name.
        long kindId = 0;
        if (kinds != null && k < kinds.length) {
            kindId = kinds[k];
            kind = SpherePolyhedronKind.idToFriendlyString(kindId);
        }
        javaScriptDrFormula.putVariable("kindId", kindId);
        javaScriptDrFormula.putVariable("kind", kind);
        return javaScriptDrFormula.calculateDouble();
    }
}
