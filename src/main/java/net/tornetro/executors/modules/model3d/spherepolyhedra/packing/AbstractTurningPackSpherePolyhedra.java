/*
 * Adds turning-related position-finder settings to the packing filter, three of them as formulas
 * evaluated by a JavaScript engine before every attempt. The other settings go straight into the
 * shared pfs object. In modifyPacker the three formulas are evaluated into pfs, which is then
 * handed to the packer. A formula can refer to the current object as o and to its
 * maxContainingSphereRadius as r.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.packing;

import javax.script.ScriptEngine;

import net.tornetro.bridges.standard.JavaScriptContextContainer;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.kinds.RandomAngleDistribution;
import net.tornetro.model3d.spherepolyhedra.objects.BestTouchingPositionFinder;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.packing.SpherePolyhedraPacker;

public abstract class AbstractTurningPackSpherePolyhedra extends AbstractPackSpherePolyhedra {
    /**
     * One engine serves all three formulas. Variables put into it stay bound until they are
     * overwritten.
     */
    private final ScriptEngine context = JavaScriptContextContainer.getInstance().getLocalContext();

    /**
     * Defaults are pfs's own values as text. pfs is already built because the superclass field
     * initializers run before this class's.
     */
    private SimpleFormula maxSummaryPathFormula = new SimpleFormula(context, String.valueOf(pfs.getMaxSummaryPath()));
    private SimpleFormula maxNumberOfTurnsFormula = new SimpleFormula(
            context, String.valueOf(pfs.getMaxNumberOfTurns()));
    private SimpleFormula maxNumberOfAttemptsToTurnFormula = new SimpleFormula(
            context, String.valueOf(pfs.getMaxNumberOfAttemptsToTurn()));

    protected AbstractTurningPackSpherePolyhedra() {
    }

    public String getMaxSummaryPath() {
        return maxSummaryPathFormula.formula();
    }

    public AbstractTurningPackSpherePolyhedra setMaxSummaryPath(String maxSummaryPath) {
        // The new text takes effect at the next modifyPacker call, which evaluates it.
        this.maxSummaryPathFormula =  new SimpleFormula(context, maxSummaryPath);
        return this;
    }

    public String getMaxNumberOfTurns() {
        return maxNumberOfTurnsFormula.formula();
    }

    public AbstractTurningPackSpherePolyhedra setMaxNumberOfTurns(String maxNumberOfTurns) {
        this.maxNumberOfTurnsFormula =  new SimpleFormula(context, maxNumberOfTurns);
        return this;
    }

    public String getMaxNumberOfAttemptsToTurn() {
        return maxNumberOfAttemptsToTurnFormula.formula();
    }

    public AbstractTurningPackSpherePolyhedra setMaxNumberOfAttemptsToTurn(String maxNumberOfAttemptsToTurn) {
        this.maxNumberOfAttemptsToTurnFormula =  new SimpleFormula(context, maxNumberOfAttemptsToTurn);
        return this;
    }

    public double getTurnAngleDeviationInDegrees() {
        return pfs.getTurnAngleDeviationInDegrees();
    }

    public AbstractTurningPackSpherePolyhedra setTurnAngleDeviationInDegrees(double turnAngleDeviationInDegrees) {
        this.pfs.setTurnAngleDeviationInDegrees(turnAngleDeviationInDegrees);
        return this;
    }

    public RandomAngleDistribution getTurnAngleDistribution() {
        return pfs.getTurnAngleDistribution();
    }

    public AbstractTurningPackSpherePolyhedra setTurnAngleDistribution(RandomAngleDistribution turnAngleDistribution) {
        this.pfs.setTurnAngleDistribution(turnAngleDistribution);
        return this;
    }

    public BestTouchingPositionFinder.Settings.BehaviourWhenTouchingSystemObject
            getBehaviourWhenTouchingSystemOrUnknownObjects() {
        return this.pfs.getBehaviourWhenTouchingSystemObjectOrUnknownObjects();
    }

    public AbstractTurningPackSpherePolyhedra setBehaviourWhenTouchingSystemOrUnknownObjects(
            BestTouchingPositionFinder.Settings.BehaviourWhenTouchingSystemObject
                    behaviourWhenTouchingSystemOrUnknownObjects) {
        this.pfs.setBehaviourWhenTouchingSystemObjectOrUnknownObjects(
                behaviourWhenTouchingSystemOrUnknownObjects);
        return this;
    }

    /**
     * Redeclared abstract, so every concrete turning packer must still supply its own packer.
     */
    @Override
    protected abstract SpherePolyhedraPacker createPacker(SpherePolyhedra spherePolyhedra,
            SpherePolyhedraPackingGeometry packingGeometry, long randSeed);

    @Override
    protected void modifyPacker(SpherePolyhedraPacker packer, SpherePolyhedrion spherePolyhedrion) {
        // o and r are bound only when some formula is not simple. Example: a maximum summary path
        // of "2*r" for an object whose containing radius is 1.5 gives 3.
        if (!maxSummaryPathFormula.isSimple() || !maxNumberOfTurnsFormula.isSimple()
                 || !maxNumberOfAttemptsToTurnFormula.isSimple()) {
            context.put("o", spherePolyhedrion);
            context.put("r", spherePolyhedrion.maxContainingSphereRadius());
        }
        // All three values are recomputed on every attempt, even constant ones, so a formula may
        // yield a different limit for each object.
        pfs.setMaxSummaryPath(maxSummaryPathFormula.evalDouble());
        pfs.setMaxNumberOfTurns(maxNumberOfTurnsFormula.evalInt());
        pfs.setMaxNumberOfAttemptsToTurn(maxNumberOfAttemptsToTurnFormula.evalInt());
        // The same pfs instance is passed on every attempt, with the values just evaluated.
        packer.setPositionFinderSettings(pfs);
    }
}
