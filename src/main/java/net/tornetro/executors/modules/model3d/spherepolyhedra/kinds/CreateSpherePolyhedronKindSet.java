/*
 * Produces a kind-set JSON scalar. It parses the incoming set, or creates an empty set when there
 * is no input, and in both cases it overwrites the set's fraction mode with fractionMode before
 * writing the set back as JSON.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.kinds;

import net.tornetro.executors.api.data.SScalar;
import net.tornetro.executors.modules.core.common.scalars.ScalarFilter;
import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;

@SuppressWarnings("unused")
public final class CreateSpherePolyhedronKindSet extends ScalarFilter {

    private SpherePolyhedronKindSet.Settings.Fraction.Mode fractionMode =
            SpherePolyhedronKindSet.Settings.Fraction.Mode.SUMMARY_VOLUME;

    public SpherePolyhedronKindSet.Settings.Fraction.Mode getFractionMode() {
        return fractionMode;
    }

    public CreateSpherePolyhedronKindSet setFractionMode(SpherePolyhedronKindSet.Settings.Fraction.Mode fractionMode) {
        this.fractionMode = nonNull(fractionMode);
        return this;
    }

    /**
     * The default input and output are both "kind_set", matching AddSpherePolyhedronKind, which
     * reads and writes the same scalar.
     */
    public CreateSpherePolyhedronKindSet() {
        setDefaultInputScalar("kind_set");
        setDefaultOutputScalar("kind_set");
    }

    @Override
    public SScalar process(final SScalar source) {
        final SpherePolyhedronKindSet kindSet;
        if (source.isInitialized()) {
            kindSet = SpherePolyhedronKindSet.valueOf(Jsons.toJson(source.getValue()), false);
        } else {
            kindSet = SpherePolyhedronKindSet.newEmpty();
        }
        // Applied on both branches, so an input set loses its own fraction mode here, unlike
        // AddSpherePolyhedronKind, which keeps the mode of an existing set.
        kindSet.settings().getFraction().setMode(fractionMode);
        return SScalar.valueOf(kindSet.toJsonString());
    }

    @Override
    protected boolean allowUninitializedInput() {
        return true;
    }

}
