/*
 * Generates a plain sphere as a single sphere polyhedron, with its radius drawn from the mean r
 * and spread dr, and computes the matching ball volume. The setters keep r positive and dr
 * non-negative. The JSON loader also goes through these setters, so loaded values obey the same
 * checks.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Random;

import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

public final class SphereKind extends KindWithRandomDistribution implements KindWithRadius {
    /**
     * These defaults match the JSON fallbacks, so a missing key restores the initial value.
     */
    private double r = 1.0;
    private double dr = 0.0;

    @Override
    public double getR() {
        return r;
    }

    @Override
    public KindWithRadius setR(double r) {
        this.r = positive(r, "r");
        return this;
    }

    @Override
    public double getDr() {
        return dr;
    }

    @Override
    public KindWithRadius setDr(double dr) {
        this.dr = nonNegative(dr, "dr");
        return this;
    }

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        GeneratrixSphere g = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        GeneratrixSet genSet = GeneratrixSet.newInstance(g);
        SpherePolyhedron ph = genSet.toSpherePolyhedron(getId());
        return SpherePolyhedrion.valueOfSingle(ph);
    }

    @Override
    public double newSpherePolyhedrionSummaryVolume(Random random) {
        double r = nextPositive(random, this.r, dr);
        return 4.0 / 3.0 * r * Math.PI * r * r;
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder result) {
        super.toJsonImplementation(result);
        result.add("r", r);
        result.add("dr", dr);
    }

    @Override
    protected void fromJsonImplementation(JsonObject source) {
        super.fromJsonImplementation(source);
        setR(Jsons.getDouble(source, "r", 1.0));
        setDr(Jsons.getDouble(source, "dr", 0.0));
    }
}
