/*
 * Appends one new sphere-polyhedron kind, built from this filter's settings, to a kind set carried
 * as a JSON scalar, and returns the enlarged set as JSON. The process method parses the incoming
 * set, or starts an empty one when there is no input, copies its kinds, adds the result of newKind
 * and rebuilds the set with the same settings. The newKind method asks kindClass for a fresh kind,
 * fills only the parameter groups that the kind implements (radius, sizes A and B, sphere-cross
 * values, preferred directions), and then attaches neighbourhood restrictions built from the
 * string settings. Most setters check their argument with nonNull or nonNegative and return this,
 * so calls can be chained.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.kinds;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.tornetro.executors.api.data.SScalar;
import net.tornetro.executors.modules.core.common.scalars.ScalarFilter;
import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.kinds.KindWithDirections;
import net.tornetro.model3d.spherepolyhedra.kinds.KindWithRadius;
import net.tornetro.model3d.spherepolyhedra.kinds.KindWithRandomDistribution;
import net.tornetro.model3d.spherepolyhedra.kinds.KindWithSizeA;
import net.tornetro.model3d.spherepolyhedra.kinds.KindWithSizeB;
import net.tornetro.model3d.spherepolyhedra.kinds.PreferredDirection;
import net.tornetro.model3d.spherepolyhedra.kinds.PreferredDirections;
import net.tornetro.model3d.spherepolyhedra.kinds.RandomAngleDistribution;
import net.tornetro.model3d.spherepolyhedra.kinds.RandomSizeDistribution;
import net.tornetro.model3d.spherepolyhedra.kinds.SphereCrossKind;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.NeighbourIndexRequirement;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.NeighbourKindSetProhibition;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.NeighbourKindSetRequirement;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.SpherePolyhedraNeighbourhoodPackingRestriction;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.SpherePolyhedraNeighbourhoodPackingRestrictionSet;

@SuppressWarnings("unused")
public final class AddSpherePolyhedronKind extends ScalarFilter {

    /**
     * Fraction mode given to a newly created empty set; it is only used when the input scalar is
     * uninitialized, so a set that arrives as input keeps its own mode.
     */
    private SpherePolyhedronKindSet.Settings.Fraction.Mode fractionMode =
            SpherePolyhedronKindSet.Settings.Fraction.Mode.SUMMARY_VOLUME;

    /**
     * Selects which kind implementation newKind creates, and so which of the size, cross and
     * direction fields below are actually applied.
     */
    private SpherePolyhedronKind.StandardClass kindClass = SpherePolyhedronKind.StandardClass.SPHERE;
    /**
     * Friendly id string that newKind converts with SpherePolyhedronKind.friendlyStringToId; a
     * conversion result below zero makes newKind throw.
     */
    private String id = "S";
    private int label = 1;
    private Color color = Color.WHITE;
    private double fraction = 0.1;
    private RandomSizeDistribution distribution = RandomSizeDistribution.NORMAL;

    /**
     * Each size value has a matching d-prefixed spread (dr, da, db, drb, dh), and each pair is set
     * together on the kind.
     */
    private double r = 1.0;
    private double dr = 0.0;
    private double a = 1.0;
    private double da = 0.0;
    private double b = 1.0;
    private double db = 0.0;
    /**
     * Starts as NaN, and the String overload of setRb passes NaN as the fallback to
     * doubleOrDefault; SphereCrossKind receives the value exactly as stored.
     */
    private double rb = Double.NaN;
    private double drb = 0.0;
    private double h = 0.0;
    private double dh = 0.0;

    /**
     * Shift mode and in-range flag are applied only when the created kind is a SphereCrossKind.
     */
    private SphereCrossKind.ShiftMode sphereCrossMode = SphereCrossKind.ShiftMode.RELATIVE;
    private boolean sphereCrossInRange = true;

    /**
     * How many of the three direction slots below are used; 0 adds no directions, and because only
     * the checks for at least 2 and at least 3 follow, any value above 3 gives the same three
     * directions as 3.
     */
    private int numberOfPreferredDirections = 0;
    /**
     * Slot 1, with default direction (0, 0, 1), is used whenever the count is at least 1; slots 2
     * and 3 default to (1, 0, 0) and (0, 1, 0).
     */
    private double preferredDirection1X = 0;
    private double preferredDirection1Y = 0;
    private double preferredDirection1Z = 1;
    private double preferredDirection1AngleDeviationInDegrees = 0.0;
    private RandomAngleDistribution preferredDirection1Distribution = RandomAngleDistribution.NORMAL;
    private double preferredDirection2X = 1;
    private double preferredDirection2Y = 0;
    private double preferredDirection2Z = 0;
    private double preferredDirection2AngleDeviationInDegrees = 0.0;
    private RandomAngleDistribution preferredDirection2Distribution = RandomAngleDistribution.NORMAL;
    private double preferredDirection3X = 0;
    private double preferredDirection3Y = 1;
    private double preferredDirection3Z = 0;
    private double preferredDirection3AngleDeviationInDegrees = 0.0;
    private RandomAngleDistribution preferredDirection3Distribution = RandomAngleDistribution.NORMAL;

    /**
     * Both strings are parsed by SpherePolyhedronKind.splitKindIds into sets of kind ids; when a
     * parsed set is empty, no restriction of that type is added.
     */
    private String requiredNeighbourKinds = "";
    private String prohibitedNeighbourKinds = "";
    /**
     * Null means no neighbour-index requirement is added to the new kind.
     */
    private Integer requiredNeighbourIndex = null;

    /**
     * Input and output both default to the scalar "kind_set", so in a chain of these filters each
     * call reads the set written by the previous one and adds one more kind to it.
     */
    public AddSpherePolyhedronKind() {
        setDefaultInputScalar("kind_set");
        setDefaultOutputScalar("kind_set");
    }

    public SpherePolyhedronKindSet.Settings.Fraction.Mode getFractionMode() {
        return fractionMode;
    }

    public AddSpherePolyhedronKind setFractionMode(SpherePolyhedronKindSet.Settings.Fraction.Mode fractionMode) {
        this.fractionMode = nonNull(fractionMode);
        return this;
    }

    public SpherePolyhedronKind.StandardClass getKindClass() {
        return kindClass;
    }

    public AddSpherePolyhedronKind setKindClass(SpherePolyhedronKind.StandardClass kindClass) {
        this.kindClass = nonNull(kindClass);
        return this;
    }

    public String getId() {
        return id;
    }

    public AddSpherePolyhedronKind setId(String id) {
        // Trimmed so that surrounding spaces never reach friendlyStringToId.
        this.id = nonNull(id).trim();
        return this;
    }

    public int getLabel() {
        return label;
    }

    public AddSpherePolyhedronKind setLabel(int label) {
        this.label = label;
        return this;
    }

    public Color getColor() {
        return color;
    }

    public AddSpherePolyhedronKind setColor(Color color) {
        this.color = nonNull(color);
        return this;
    }

    public double getFraction() {
        return fraction;
    }

    public AddSpherePolyhedronKind setFraction(double fraction) {
        this.fraction = nonNegative(fraction);
        return this;
    }

    public RandomSizeDistribution getDistribution() {
        return distribution;
    }

    public AddSpherePolyhedronKind setDistribution(RandomSizeDistribution distribution) {
        this.distribution = nonNull(distribution);
        return this;
    }

    public double getR() {
        return r;
    }

    public AddSpherePolyhedronKind setR(double r) {
        this.r = nonNegative(r);
        return this;
    }

    public double getDr() {
        return dr;
    }

    public AddSpherePolyhedronKind setDr(double dr) {
        this.dr = nonNegative(dr);
        return this;
    }

    public double getA() {
        return a;
    }

    public AddSpherePolyhedronKind setA(double a) {
        this.a = nonNegative(a);
        return this;
    }

    public double getDa() {
        return da;
    }

    public AddSpherePolyhedronKind setDa(double da) {
        this.da = nonNegative(da);
        return this;
    }

    public double getB() {
        return b;
    }

    public AddSpherePolyhedronKind setB(double b) {
        this.b = nonNegative(b);
        return this;
    }

    public double getDb() {
        return db;
    }

    public AddSpherePolyhedronKind setDb(double db) {
        this.db = nonNegative(db);
        return this;
    }

    public double getRb() {
        return rb;
    }

    public AddSpherePolyhedronKind setRb(double rb) {
        this.rb = nonNegative(rb);
        return this;
    }

    /**
     * Text form used for configuration; it converts through doubleOrDefault with NaN as the
     * fallback and then goes through the same nonNegative check as the numeric overload.
     */
    public AddSpherePolyhedronKind setRb(String rb) {
        return setRb(doubleOrDefault(rb, Double.NaN));
    }

    public double getDrb() {
        return drb;
    }

    public AddSpherePolyhedronKind setDrb(double drb) {
        this.drb = nonNegative(drb);
        return this;
    }

    public double getH() {
        return h;
    }

    public AddSpherePolyhedronKind setH(double h) {
        this.h = nonNegative(h);
        return this;
    }

    public double getDh() {
        return dh;
    }

    public AddSpherePolyhedronKind setDh(double dh) {
        this.dh = nonNegative(dh);
        return this;
    }

    public SphereCrossKind.ShiftMode getSphereCrossMode() {
        return sphereCrossMode;
    }

    public AddSpherePolyhedronKind setSphereCrossMode(SphereCrossKind.ShiftMode sphereCrossMode) {
        this.sphereCrossMode = nonNull(sphereCrossMode);
        return this;
    }

    public boolean isSphereCrossInRange() {
        return sphereCrossInRange;
    }

    public AddSpherePolyhedronKind setSphereCrossInRange(boolean sphereCrossInRange) {
        this.sphereCrossInRange = sphereCrossInRange;
        return this;
    }

    public int getNumberOfPreferredDirections() {
        return numberOfPreferredDirections;
    }

    public AddSpherePolyhedronKind setNumberOfPreferredDirections(int numberOfPreferredDirections) {
        // Only checked to be non-negative and not capped here; newKind treats any count above 3 as
        // 3.
        this.numberOfPreferredDirections = nonNegative(numberOfPreferredDirections);
        return this;
    }

    public double getPreferredDirection1X() {
        return preferredDirection1X;
    }

    public AddSpherePolyhedronKind setPreferredDirection1X(double preferredDirection1X) {
        this.preferredDirection1X = preferredDirection1X;
        return this;
    }

    public double getPreferredDirection1Y() {
        return preferredDirection1Y;
    }

    public AddSpherePolyhedronKind setPreferredDirection1Y(double preferredDirection1Y) {
        this.preferredDirection1Y = preferredDirection1Y;
        return this;
    }

    public double getPreferredDirection1Z() {
        return preferredDirection1Z;
    }

    public AddSpherePolyhedronKind setPreferredDirection1Z(double preferredDirection1Z) {
        this.preferredDirection1Z = preferredDirection1Z;
        return this;
    }

    public double getPreferredDirection1AngleDeviationInDegrees() {
        return preferredDirection1AngleDeviationInDegrees;
    }

    public AddSpherePolyhedronKind setPreferredDirection1AngleDeviationInDegrees(
            double preferredDirection1AngleDeviationInDegrees) {
        // Angle deviations must be non-negative, but the direction components are stored
        // unchecked, so a zero vector or an unnormalized vector reaches PreferredDirection exactly
        // as given.
        this.preferredDirection1AngleDeviationInDegrees = nonNegative(preferredDirection1AngleDeviationInDegrees);
        return this;
    }

    public RandomAngleDistribution getPreferredDirection1Distribution() {
        return preferredDirection1Distribution;
    }

    public AddSpherePolyhedronKind setPreferredDirection1Distribution(
            RandomAngleDistribution preferredDirection1Distribution) {
        this.preferredDirection1Distribution = nonNull(preferredDirection1Distribution);
        return this;
    }

    public double getPreferredDirection2X() {
        return preferredDirection2X;
    }

    public AddSpherePolyhedronKind setPreferredDirection2X(double preferredDirection2X) {
        this.preferredDirection2X = preferredDirection2X;
        return this;
    }

    public double getPreferredDirection2Y() {
        return preferredDirection2Y;
    }

    public AddSpherePolyhedronKind setPreferredDirection2Y(double preferredDirection2Y) {
        this.preferredDirection2Y = preferredDirection2Y;
        return this;
    }

    public double getPreferredDirection2Z() {
        return preferredDirection2Z;
    }

    public AddSpherePolyhedronKind setPreferredDirection2Z(double preferredDirection2Z) {
        this.preferredDirection2Z = preferredDirection2Z;
        return this;
    }

    public double getPreferredDirection2AngleDeviationInDegrees() {
        return preferredDirection2AngleDeviationInDegrees;
    }

    public AddSpherePolyhedronKind setPreferredDirection2AngleDeviationInDegrees(
            double preferredDirection2AngleDeviationInDegrees) {
        this.preferredDirection2AngleDeviationInDegrees = nonNegative(preferredDirection2AngleDeviationInDegrees);
        return this;
    }

    public RandomAngleDistribution getPreferredDirection2Distribution() {
        return preferredDirection2Distribution;
    }

    public AddSpherePolyhedronKind setPreferredDirection2Distribution(
            RandomAngleDistribution preferredDirection2Distribution) {
        this.preferredDirection2Distribution = nonNull(preferredDirection2Distribution);
        return this;
    }

    public double getPreferredDirection3X() {
        return preferredDirection3X;
    }

    public AddSpherePolyhedronKind setPreferredDirection3X(double preferredDirection3X) {
        this.preferredDirection3X = preferredDirection3X;
        return this;
    }

    public double getPreferredDirection3Y() {
        return preferredDirection3Y;
    }

    public AddSpherePolyhedronKind setPreferredDirection3Y(double preferredDirection3Y) {
        this.preferredDirection3Y = preferredDirection3Y;
        return this;
    }

    public double getPreferredDirection3Z() {
        return preferredDirection3Z;
    }

    public AddSpherePolyhedronKind setPreferredDirection3Z(double preferredDirection3Z) {
        this.preferredDirection3Z = preferredDirection3Z;
        return this;
    }

    public double getPreferredDirection3AngleDeviationInDegrees() {
        return preferredDirection3AngleDeviationInDegrees;
    }

    public AddSpherePolyhedronKind setPreferredDirection3AngleDeviationInDegrees(
            double preferredDirection3AngleDeviationInDegrees) {
        this.preferredDirection3AngleDeviationInDegrees = nonNegative(preferredDirection3AngleDeviationInDegrees);
        return this;
    }

    public RandomAngleDistribution getPreferredDirection3Distribution() {
        return preferredDirection3Distribution;
    }

    public AddSpherePolyhedronKind setPreferredDirection3Distribution(
            RandomAngleDistribution preferredDirection3Distribution) {
        this.preferredDirection3Distribution = nonNull(preferredDirection3Distribution);
        return this;
    }

    public String getRequiredNeighbourKinds() {
        return requiredNeighbourKinds;
    }

    public AddSpherePolyhedronKind setRequiredNeighbourKinds(String requiredNeighbourKinds) {
        // Trimmed before storing, so a string of spaces becomes empty, and splitKindIds then
        // yields whatever it yields for empty text.
        this.requiredNeighbourKinds = nonNull(requiredNeighbourKinds).trim();
        return this;
    }

    public String getProhibitedNeighbourKinds() {
        return prohibitedNeighbourKinds;
    }

    public AddSpherePolyhedronKind setProhibitedNeighbourKinds(String prohibitedNeighbourKinds) {
        this.prohibitedNeighbourKinds = nonNull(prohibitedNeighbourKinds).trim();
        return this;
    }

    public Integer getRequiredNeighbourIndex() {
        return requiredNeighbourIndex;
    }

    public AddSpherePolyhedronKind setRequiredNeighbourIndex(Integer requiredNeighbourIndex) {
        this.requiredNeighbourIndex = requiredNeighbourIndex;
        return this;
    }

    public AddSpherePolyhedronKind setRequiredNeighbourIndex(String requiredNeighbourIndex) {
        // Text form of the index; the intOrNull result goes to the Integer overload, so a null
        // result removes the requirement.
        return setRequiredNeighbourIndex(intOrNull(requiredNeighbourIndex));
    }

    @Override
    public SScalar process(final SScalar source) {
        final SpherePolyhedronKindSet kindSet;
        // An initialized input is read as JSON into a kind set; otherwise a new empty set is
        // created and given fractionMode, and only in that case does this filter's fraction mode
        // matter.
        if (source.isInitialized()) {
            kindSet = SpherePolyhedronKindSet.valueOf(Jsons.toJson(source.getValue()), false);
        } else {
            kindSet = SpherePolyhedronKindSet.newEmpty();
            kindSet.settings().getFraction().setMode(fractionMode);
        }
        // The kinds already in the set are copied into a new list so that the new kind can be
        // appended last, keeping the earlier kinds in their original order.
        final List<SpherePolyhedronKind> kinds = new ArrayList<>(kindSet.allKinds());
        kinds.add(newKind());
        // The result is a new set built from the extended list and the settings of the set that
        // was read or created, so fraction mode and any other settings carry over unchanged.
        final SpherePolyhedronKindSet newKindSet = SpherePolyhedronKindSet.valueOf(kinds, kindSet.settings(), false);
        return SScalar.valueOf(newKindSet.toJsonString());
    }

    @Override
    protected boolean allowUninitializedInput() {
        return true;
    }

    /**
     * Builds the kind from the current field values; it is public and does not depend on process,
     * so it can be called on its own, and it throws IllegalArgumentException for an id whose
     * numeric form is negative.
     */
    public KindWithRandomDistribution newKind() {
        final KindWithRandomDistribution kind = kindClass.newKind();
        final long numericId = SpherePolyhedronKind.friendlyStringToId(id);
        // Negative numeric ids are rejected with the message that they are system ids, so only
        // non-negative ids can be added through this filter.
        if (numericId < 0) {
            throw new IllegalArgumentException("Invalid id \"" + id + "\": it is system and is not allowed here");
        }
        kind.setId(numericId);
        kind.setLabel(label);
        kind.setColor(color);
        kind.setFraction(fraction);
        kind.setDistribution(distribution);
        // The instanceof checks below are independent: a kind implementing several interfaces
        // receives every matching group, and the settings of any group it does not implement are
        // ignored without error.
        if (kind instanceof KindWithRadius k) {
            k.setR(r);
            k.setDr(dr);
        }
        if (kind instanceof KindWithSizeA k) {
            k.setA(a);
            k.setDa(da);
        }
        if (kind instanceof KindWithSizeB k) {
            k.setB(b);
            k.setDb(db);
        }
        if (kind instanceof SphereCrossKind k) {
            k.setRb(rb);
            k.setDrb(drb);
            k.setH(h);
            k.setDh(dh);
            k.setMode(sphereCrossMode);
            k.setInRange(sphereCrossInRange);
        }
        // The direction list is built only when the kind supports directions and the count is
        // positive; otherwise the kind's directions are left as newKind received them. For
        // example, a count of 2 adds slot 1, then slot 2, and skips the check for at least 3.
        if (kind instanceof KindWithDirections k && numberOfPreferredDirections > 0) {
            final List<PreferredDirection> directions = new ArrayList<>();
            directions.add(new PreferredDirection().setDirection(
                            preferredDirection1X,
                            preferredDirection1Y,
                            preferredDirection1Z)
                    .setDistribution(preferredDirection1Distribution)
                    .setAngleDeviationInDegrees(preferredDirection1AngleDeviationInDegrees));
            if (numberOfPreferredDirections >= 2) {
                directions.add(new PreferredDirection().setDirection(
                                preferredDirection2X,
                                preferredDirection2Y,
                                preferredDirection2Z)
                        .setDistribution(preferredDirection2Distribution)
                        .setAngleDeviationInDegrees(preferredDirection2AngleDeviationInDegrees));
            }
            if (numberOfPreferredDirections >= 3) {
                directions.add(new PreferredDirection().setDirection(
                                preferredDirection3X,
                                preferredDirection3Y,
                                preferredDirection3Z)
                        .setDistribution(preferredDirection3Distribution)
                        .setAngleDeviationInDegrees(preferredDirection3AngleDeviationInDegrees));
            }
            k.setDirections(new PreferredDirections().setDirections(directions));
        }
        // At most three restrictions can be collected: a kind-set requirement, a kind-set
        // prohibition and an index requirement, added in that order.
        final List<SpherePolyhedraNeighbourhoodPackingRestriction> restrictions = new ArrayList<>();
        final Set<Long> requiredKindIds = SpherePolyhedronKind.splitKindIds(requiredNeighbourKinds);
        if (!requiredKindIds.isEmpty()) {
            // A requirement that at least one neighbour belongs to the listed kinds.
            restrictions.add(new NeighbourKindSetRequirement()
                    .setMinimalNumberOfRequiredNeighbours(1)
                    .setRequiredNeighbourKindSet(requiredKindIds));
        }
        final Set<Long> prohibitedKindIds = SpherePolyhedronKind.splitKindIds(prohibitedNeighbourKinds);
        if (!prohibitedKindIds.isEmpty()) {
            // The count of 0 is fixed. Only the set of prohibited neighbour kinds can be
            // configured here.
            restrictions.add(new NeighbourKindSetProhibition()
                    .setMaximalNumberOfProhibitedNeighbours(0)
                    .setProhibitedNeighbourKindSet(prohibitedKindIds));
        }
        if (requiredNeighbourIndex != null) {
            restrictions.add(new NeighbourIndexRequirement().setRequiredNeighbourIndex(requiredNeighbourIndex));
        }
        // The restriction set is always assigned, even from an empty list, so the kind never keeps
        // a restriction set that it received from elsewhere.
        kind.setRestrictionSet(SpherePolyhedraNeighbourhoodPackingRestrictionSet.valueOf(restrictions));
        return kind;
    }
}
