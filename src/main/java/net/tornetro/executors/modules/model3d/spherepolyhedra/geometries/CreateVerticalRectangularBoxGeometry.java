/*
 * Builds or edits a vertical rectangular box packing geometry held as a JSON scalar. process
 * starts from the parsed "packing_geometry" input, or from a new VerticalRectangularBox when the
 * input is uninitialized. It then overlays the configured center, bottom, sizes, orientation,
 * overflow flag and wall kinds. Nullable numeric fields and empty kind ids mean "keep the source
 * box's value", while allowOverflow is always written. Kind ids are resolved through
 * getSystemKindId, so only non-positive system ids reach the box. Setters return this so a
 * configuration can be chained before process runs.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.geometries;

import net.tornetro.executors.api.data.SScalar;
import net.tornetro.executors.modules.core.common.scalars.ScalarFilter;
import net.tornetro.json.Jsons;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.geometries.VerticalRectangularBox;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;

public final class CreateVerticalRectangularBoxGeometry extends ScalarFilter {
    /**
     * Center in the I/J plane plus the K level of the bottom; a null here keeps the source box's
     * value, while the 0.0 defaults overwrite it.
     */
    private Double centerI = 0.0;
    private Double centerJ = 0.0;
    private Double bottomK = 0.0;
    /**
     * Box extents along I, J and K; with the defaults a fresh box becomes 20 by 20 by 20 unless
     * these are changed or nulled.
     */
    private Double sizeI = 20.0;
    private Double sizeJ = 20.0;
    private Double sizeK = 20.0;
    /**
     * Primitive, so unlike the other settings it has no "keep" state and always replaces the
     * source box's flag.
     */
    private boolean allowOverflow = true;

    private Double iX = 1.0;
    private Double iY = 0.0;
    private Double iZ = 0.0;
    private Double jX = 0.0;
    private Double jY = 1.0;
    private Double jZ = 0.0;

    /**
     * Friendly kind ids for the four walls and the bottom; an empty string means the matching box
     * kind is left as parsed.
     */
    private String leftWallKindId = "";
    private String rightWallKindId = "";
    private String frontWallKindId = "";
    private String rearWallKindId = "";
    private String bottomKindId = "";

    public CreateVerticalRectangularBoxGeometry() {
        setDefaultInputScalar("packing_geometry");
        setDefaultOutputScalar("packing_geometry");
    }

    public Double getCenterI() {
        return centerI;
    }

    public CreateVerticalRectangularBoxGeometry setCenterI(Double centerI) {
        this.centerI = centerI;
        return this;
    }

    /**
     * Text overloads like this one go through the inherited doubleOrNull helper, so a text value
     * that yields null turns the field into "keep the source value".
     */
    public CreateVerticalRectangularBoxGeometry setCenterI(String centerI) {
        return this.setCenterI(doubleOrNull(centerI));
    }

    public Double getCenterJ() {
        return centerJ;
    }

    public CreateVerticalRectangularBoxGeometry setCenterJ(Double centerJ) {
        this.centerJ = centerJ;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setCenterJ(String centerJ) {
        return this.setCenterJ(doubleOrNull(centerJ));
    }

    public Double getBottomK() {
        return bottomK;
    }

    public CreateVerticalRectangularBoxGeometry setBottomK(Double bottomK) {
        this.bottomK = bottomK;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setBottomK(String bottomK) {
        return this.setBottomK(doubleOrNull(bottomK));
    }

    public Double getSizeI() {
        return sizeI;
    }

    public CreateVerticalRectangularBoxGeometry setSizeI(Double sizeI) {
        this.sizeI = sizeI;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setSizeI(String sizeI) {
        return this.setSizeI(doubleOrNull(sizeI));
    }

    public Double getSizeJ() {
        return sizeJ;
    }

    public CreateVerticalRectangularBoxGeometry setSizeJ(Double sizeJ) {
        this.sizeJ = sizeJ;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setSizeJ(String sizeJ) {
        return this.setSizeJ(doubleOrNull(sizeJ));
    }

    public Double getSizeK() {
        return sizeK;
    }

    public CreateVerticalRectangularBoxGeometry setSizeK(Double sizeK) {
        this.sizeK = sizeK;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setSizeK(String sizeK) {
        return this.setSizeK(doubleOrNull(sizeK));
    }

    public Double getIx() {
        return iX;
    }

    public CreateVerticalRectangularBoxGeometry setIx(Double iX) {
        this.iX = iX;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setIx(String iX) {
        return this.setIx(doubleOrNull(iX));
    }

    public Double getIy() {
        return iY;
    }

    public CreateVerticalRectangularBoxGeometry setIy(Double iY) {
        this.iY = iY;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setIy(String iY) {
        return this.setIy(doubleOrNull(iY));
    }

    public Double getIz() {
        return iZ;
    }

    public CreateVerticalRectangularBoxGeometry setIz(Double iZ) {
        this.iZ = iZ;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setIz(String iZ) {
        return this.setIz(doubleOrNull(iZ));
    }

    public Double getJx() {
        return jX;
    }

    public CreateVerticalRectangularBoxGeometry setJx(Double jX) {
        this.jX = jX;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setJx(String jX) {
        return this.setJx(doubleOrNull(jX));
    }

    public Double getJy() {
        return jY;
    }

    public CreateVerticalRectangularBoxGeometry setJy(Double jY) {
        this.jY = jY;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setJy(String jY) {
        return this.setJy(doubleOrNull(jY));
    }

    public Double getJz() {
        return jZ;
    }

    public CreateVerticalRectangularBoxGeometry setJz(Double jZ) {
        this.jZ = jZ;
        return this;
    }

    public CreateVerticalRectangularBoxGeometry setJz(String jZ) {
        return this.setJz(doubleOrNull(jZ));
    }

    public boolean isAllowOverflow() {
        return allowOverflow;
    }

    public CreateVerticalRectangularBoxGeometry setAllowOverflow(boolean allowOverflow) {
        this.allowOverflow = allowOverflow;
        return this;
    }

    public String getLeftWallKindId() {
        return leftWallKindId;
    }

    /**
     * The input is passed through nonNull and trimmed, so padding around an id does not change how
     * process tests it for emptiness or resolves it.
     */
    public CreateVerticalRectangularBoxGeometry setLeftWallKindId(String leftWallKindId) {
        this.leftWallKindId = nonNull(leftWallKindId).trim();
        return this;
    }

    public String getRightWallKindId() {
        return rightWallKindId;
    }

    public CreateVerticalRectangularBoxGeometry setRightWallKindId(String rightWallKindId) {
        this.rightWallKindId = nonNull(rightWallKindId).trim();
        return this;
    }

    public String getFrontWallKindId() {
        return frontWallKindId;
    }

    public CreateVerticalRectangularBoxGeometry setFrontWallKindId(String frontWallKindId) {
        this.frontWallKindId = nonNull(frontWallKindId).trim();
        return this;
    }

    public String getRearWallKindId() {
        return rearWallKindId;
    }

    public CreateVerticalRectangularBoxGeometry setRearWallKindId(String rearWallKindId) {
        this.rearWallKindId = nonNull(rearWallKindId).trim();
        return this;
    }

    public String getBottomKindId() {
        return bottomKindId;
    }

    public CreateVerticalRectangularBoxGeometry setBottomKindId(String bottomKindId) {
        this.bottomKindId = nonNull(bottomKindId).trim();
        return this;
    }

    /**
     * Returning true lets process receive an uninitialized source, which is the case that builds a
     * new VerticalRectangularBox.
     */
    @Override
    protected boolean allowUninitializedInput() {
        return true;
    }

    @Override
    public SScalar process(SScalar source) {
        final SpherePolyhedraPackingGeometry packingGeometry;
        if (source.isInitialized()) {
            packingGeometry = SpherePolyhedraPackingGeometry.valueOf(Jsons.toJson(source.getValue()));
        } else {
            packingGeometry = new VerticalRectangularBox();
        }
        // A parsed geometry of another type is rejected; the pattern variable supplies the typed
        // box for all the overrides below.
        if (!(packingGeometry instanceof VerticalRectangularBox box)) {
            throw new IllegalArgumentException("Source packing geometry is not a vertical box");
        }

        // Each null check keeps the box's parsed value for that setting, for example a null sizeK
        // with a source box of height 50 leaves the height at 50.
        if (centerI != null) {
            box.setCenterI(centerI);
        }
        if (centerJ != null) {
            box.setCenterJ(centerJ);
        }
        if (bottomK != null) {
            box.setBottomK(bottomK);
        }
        if (sizeI != null) {
            box.setSizeI(sizeI);
        }
        if (sizeJ != null) {
            box.setSizeJ(sizeJ);
        }
        if (sizeK != null) {
            box.setSizeK(sizeK);
        }
        // The basis is always rebuilt, even when no component changed. Components mix per axis:
        // with only iZ null and a source iZ of 0.3, the call uses the configured iX and iY with
        // that 0.3. The trailing true is passed unchanged to Orthonormal3DBasis.newBasis.
        box.setOrientation(Orthonormal3DBasis.newBasis(
                iX == null ? box.getIx() : iX,
                iY == null ? box.getIy() : iY,
                iZ == null ? box.getIz() : iZ,
                jX == null ? box.getJx() : jX,
                jY == null ? box.getJy() : jY,
                jZ == null ? box.getJz() : jZ,
                true));
        box.setAllowOverflow(allowOverflow);

        // Each kind id is resolved only when non-empty, so an unset wall never reaches
        // getSystemKindId and cannot throw.
        if (!leftWallKindId.isEmpty()) {
            box.setLeftWallKindId(getSystemKindId(leftWallKindId));
        }
        if (!rightWallKindId.isEmpty()) {
            box.setRightWallKindId(getSystemKindId(rightWallKindId));
        }
        if (!frontWallKindId.isEmpty()) {
            box.setFrontWallKindId(getSystemKindId(frontWallKindId));
        }
        if (!rearWallKindId.isEmpty()) {
            box.setRearWallKindId(getSystemKindId(rearWallKindId));
        }
        if (!bottomKindId.isEmpty()) {
            box.setBottomKindId(getSystemKindId(bottomKindId));
        }

        return SScalar.valueOf(box.toJsonString());
    }

    // System kind ids are non-positive; any positive id is rejected
    private static long getSystemKindId(String friendlyId) {
        // Resolution happens in process, not in the setter, so an invalid id only fails when the
        // filter runs. If friendlyStringToId gives 3 the call throws; 0 or -2 are returned as they
        // are.
        final long id = SpherePolyhedronKind.friendlyStringToId(friendlyId);
        if (id > 0) {
            throw new IllegalArgumentException("Invalid id \"" + friendlyId + "\": " +
                    "it is not a system id and is not allowed here");
        }
        return id;
    }

}
