/*
 * Finds where an object to pack can be placed touching the sphere-polyhedra already in the array,
 * and which of them it touches. It tries numberOfCheckedPositions attempts, in parallel when
 * allowed. Each attempt modifies and re-centres its own copy of the object and asks the straight
 * chooser for a probe line. It takes a first position on that line by the configured
 * FirstPositionStrategy, then may slide the object along randomly turned lines within a path
 * budget. Candidates are merged under a lock, keeping the one the comparator ranks lowest.
 * setNumberOfCheckedPositions sizes the per-attempt work arrays, and getNeighbourIndex and
 * getTouching report the result after findPosition returns.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Objects;
import java.util.Random;
import java.util.stream.IntStream;

import net.tornetro.arrays.Arrays;
import net.tornetro.math.geometry.StraightLine3D;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.kinds.PreferredDirection;
import net.tornetro.model3d.spherepolyhedra.kinds.RandomAngleDistribution;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.PackingRestriction;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.PackingRestrictionFactory;

public final class BestTouchingPositionFinder {
    /**
     * Even when this is true, findPosition uses a parallel stream only if there is more than one
     * checked position and more than one CPU.
     */
    private static final boolean MULTITHREADING_OPTIMIZATION = true;
    private final SpherePolyhedra spherePolyhedra;
    /**
     * Ranks candidate placements, where a negative result means the first argument is better; its
     * minimizedDistance also feeds the path-budget pruning in probePosition.
     */
    private final SpherePolyhedrionPositionComparator comparator;
    /**
     * Seed of the master Random from which every per-attempt Random is derived each time the work
     * arrays are reallocated.
     */
    private final long randSeed;

    /**
     * Mutable options read by the finder during each probe; setters return this so calls can be
     * chained, and three fields are package-private because the finder reads them directly.
     */
    public static final class Settings {
        /**
         * Each constant picks the first position on a probe straight by delegating to one of the
         * finder's private methods with that attempt's index.
         */
        public enum FirstPositionStrategy {
            LAST {
                @Override
                int findFirstPosition(
                        SpherePolyhedraIntersection resultPosition,
                        StraightLine3D straight,
                        BestTouchingPositionFinder finder,
                        int probeIndex)
                {
                    // Takes the last intersection of the straight with the objects as found by the
                    // attempt's intersections finder.
                    return finder.findLast(resultPosition, straight, probeIndex);
                }
            },
            RANDOM {
                @Override
                int findFirstPosition(
                        SpherePolyhedraIntersection resultPosition,
                        StraightLine3D straight,
                        BestTouchingPositionFinder finder,
                        int probeIndex)
                {
                    // true makes findDeepestOrRandom pick one free position at random instead of
                    // comparing them all.
                    return finder.findDeepestOrRandom(resultPosition, straight, true, probeIndex);
                }
            },
            DEEPEST {
                @Override
                int findFirstPosition(
                        SpherePolyhedraIntersection resultPosition,
                        StraightLine3D straight,
                        BestTouchingPositionFinder finder,
                        int probeIndex)
                {
                    // false makes findDeepestOrRandom compare every free position and return the
                    // one the comparator ranks best.
                    return finder.findDeepestOrRandom(resultPosition, straight, false, probeIndex);
                }
            };

            abstract int findFirstPosition(
                    SpherePolyhedraIntersection resultPosition,
                    StraightLine3D straight,
                    BestTouchingPositionFinder finder,
                    int probeIndex);
        }

        /**
         * Chooses what turning does on meeting an object whose kind id is zero or negative;
         * DEFAULT has no case in the switches, so such an object is handled like any other.
         */
        public enum BehaviourWhenTouchingSystemObject {
            DEFAULT,
            REJECT_AND_TRY_ANOTHER,
            ACCEPT_AND_STOP,
            REJECT_AND_STOP
        }

        /**
         * The default LAST uses the last intersection along the probe straight.
         */
        private FirstPositionStrategy firstPositionStrategy = FirstPositionStrategy.LAST;
        private boolean useGeometry = true;
        /**
         * 0.0 disables turning, because probePosition turns only when the remaining path is
         * positive.
         */
        private double maxSummaryPath = 0.0;
        /**
         * Zero also disables turning; each turn tries up to maxNumberOfAttemptsToTurn random
         * directions.
         */
        private int maxNumberOfTurns = 1;
        private int maxNumberOfAttemptsToTurn = 4;
        /**
         * Angle handed to PreferredDirection for each random turn; its setter accepts any value,
         * including negative ones.
         */
        double turnAngleDeviationInDegrees = 0.0;
        RandomAngleDistribution turnAngleDistribution = RandomAngleDistribution.NORMAL;
        /**
         * With REJECT_AND_TRY_ANOTHER, a move onto such an object is discarded and the next random
         * direction is tried.
         */
        BehaviourWhenTouchingSystemObject behaviourWhenTouchingSystemObjectOrUnknownObjects =
                BehaviourWhenTouchingSystemObject.REJECT_AND_TRY_ANOTHER;

        public FirstPositionStrategy getFirstPositionStrategy() {
            return firstPositionStrategy;
        }

        public Settings setFirstPositionStrategy(FirstPositionStrategy firstPositionStrategy) {
            this.firstPositionStrategy =
                    Objects.requireNonNull(firstPositionStrategy, "Null firstPositionStrategy");
            return this;
        }

        public boolean isUseGeometry() {
            return useGeometry;
        }

        public Settings setUseGeometry(boolean useGeometry) {
            this.useGeometry = useGeometry;
            return this;
        }

        public double getMaxSummaryPath() {
            return maxSummaryPath;
        }

        public Settings setMaxSummaryPath(double maxSummaryPath) {
            if (maxSummaryPath < 0.0) {
                throw new IllegalArgumentException("Negative maxSummaryPath");
            }
            this.maxSummaryPath = maxSummaryPath;
            return this;
        }

        public int getMaxNumberOfTurns() {
            return maxNumberOfTurns;
        }

        public Settings setMaxNumberOfTurns(int maxNumberOfTurns) {
            if (maxNumberOfTurns < 0) {
                throw new IllegalArgumentException("Negative maxNumberOfTurns");
            }
            this.maxNumberOfTurns = maxNumberOfTurns;
            return this;
        }

        public int getMaxNumberOfAttemptsToTurn() {
            return maxNumberOfAttemptsToTurn;
        }

        public Settings setMaxNumberOfAttemptsToTurn(int maxNumberOfAttemptsToTurn) {
            if (maxNumberOfAttemptsToTurn <= 0) {
                throw new IllegalArgumentException("Zero or negative maxNumberOfAttemptsToTurn");
            }
            this.maxNumberOfAttemptsToTurn = maxNumberOfAttemptsToTurn;
            return this;
        }

        public double getTurnAngleDeviationInDegrees() {
            return turnAngleDeviationInDegrees;
        }

        public Settings setTurnAngleDeviationInDegrees(double turnAngleDeviationInDegrees) {
            this.turnAngleDeviationInDegrees = turnAngleDeviationInDegrees;
            return this;
        }

        public RandomAngleDistribution getTurnAngleDistribution() {
            return turnAngleDistribution;
        }

        public Settings setTurnAngleDistribution(RandomAngleDistribution turnAngleDistribution) {
            this.turnAngleDistribution = Objects.requireNonNull(turnAngleDistribution, "Null angles distribution");
            return this;
        }

        public BehaviourWhenTouchingSystemObject getBehaviourWhenTouchingSystemObjectOrUnknownObjects() {
            return behaviourWhenTouchingSystemObjectOrUnknownObjects;
        }

        public Settings setBehaviourWhenTouchingSystemObjectOrUnknownObjects(
                BehaviourWhenTouchingSystemObject behaviourWhenTouchingSystemObjectOrUnknownObjects) {
            this.behaviourWhenTouchingSystemObjectOrUnknownObjects = Objects.requireNonNull(
                    behaviourWhenTouchingSystemObjectOrUnknownObjects,
                    "Null behaviourWhenTouchingSystemOrUnknownObjects");
            return this;
        }
    }

    /**
     * Starts at 0 so that the constructor's call with 1 differs from it and allocates the work
     * arrays.
     */
    private int numberOfCheckedPositions = 0;
    private SpherePolyhedrionModifier modifier = SpherePolyhedrionModifier.EMPTY;
    private Settings settings = new Settings();
    private SpherePolyhedraPackingGeometry geometry = null;
    private PackingRestrictionFactory restrictionFactory = PackingRestrictionFactory.EMPTY;

    /**
     * Result of the last findPosition call: -1 and null until a position has been found.
     */
    private int neighbourIndex = -1;
    private SpherePolyhedrion touching = null;

    /**
     * Work arrays are all numberOfCheckedPositions long and indexed by attempt, so each parallel
     * task touches only its own elements.
     */
    private SpherePolyhedraStraightIntersectionsFinder[] intersectionsFinder = null;
    private PreferredDirection[] straightPreferredDirection = null;
    private StraightLine3D[] probeStraight = null;
    private SpherePolyhedraIntersection[] probePosition = null;
    private SpherePolyhedrion[] workAdded = null;
    private SpherePolyhedrion[] workAddedCopy = null;
    private SpherePolyhedrion[] workDeepest = null;
    private SpherePolyhedraIntersection[] workIntersection = null;
    private StraightLine3D[] workTurnedStraight = null;
    private Random[] randoms = null;

    /**
     * Best result shared across parallel tasks; it is written only inside the lock, but probes
     * read lastMinimizedDistance outside it for pruning.
     */
    private volatile SpherePolyhedrion optimalNeighbour = null;
    private volatile double lastMinimizedDistance = Double.POSITIVE_INFINITY;
    private volatile int optimmalNeighbourIndex = -1;
    private volatile int optimalAttempt = -1;
    private final Object lock = new Object();

    public BestTouchingPositionFinder(
            SpherePolyhedra spherePolyhedra,
            SpherePolyhedrionPositionComparator comparator,
            long randSeed)
    {
        this.spherePolyhedra = Objects.requireNonNull(spherePolyhedra, "Null sphere-polyhedra array");
        this.comparator = Objects.requireNonNull(comparator, "Null comparator");
        this.randSeed = randSeed;
        setNumberOfCheckedPositions(1);
    }

    /**
     * Reallocates only when the count changes; an unchanged count keeps the existing objects and
     * the current state of their Randoms.
     */
    public BestTouchingPositionFinder setNumberOfCheckedPositions(int numberOfCheckedPositions) {
        if (numberOfCheckedPositions <= 0) {
            throw new IllegalArgumentException("Zero or negative numberOfCheckedStraights =" + numberOfCheckedPositions);
        }
        if (numberOfCheckedPositions != this.numberOfCheckedPositions) {
            this.intersectionsFinder = new SpherePolyhedraStraightIntersectionsFinder[numberOfCheckedPositions];
            this.straightPreferredDirection = new PreferredDirection[numberOfCheckedPositions];
            this.probeStraight = new StraightLine3D[numberOfCheckedPositions];
            this.probePosition = new SpherePolyhedraIntersection[numberOfCheckedPositions];
            this.workAdded = new SpherePolyhedrion[numberOfCheckedPositions];
            this.workAddedCopy = new SpherePolyhedrion[numberOfCheckedPositions];
            this.workDeepest = new SpherePolyhedrion[numberOfCheckedPositions];
            this.workIntersection = new SpherePolyhedraIntersection[numberOfCheckedPositions];
            this.workTurnedStraight = new StraightLine3D[numberOfCheckedPositions];
            this.randoms = new Random[numberOfCheckedPositions];
            // Each reallocation reseeds from randSeed, so a given seed and count give each attempt
            // the same random sequence again; for count 3 the master Random yields three longs
            // that seed randoms[0], randoms[1] and randoms[2].
            Random random = new Random(randSeed);
            for (int k = 0; k < numberOfCheckedPositions; k++) {
                this.intersectionsFinder[k] = new SpherePolyhedraStraightIntersectionsFinder(spherePolyhedra);
                this.straightPreferredDirection[k] = new PreferredDirection();
                this.probeStraight[k] = StraightLine3D.newLine();
                this.probePosition[k] = new SpherePolyhedraIntersection();
                this.workAdded[k] = new SpherePolyhedrion();
                this.workAddedCopy[k] = new SpherePolyhedrion();
                this.workDeepest[k] = new SpherePolyhedrion();
                this.workIntersection[k] = new SpherePolyhedraIntersection();
                this.workTurnedStraight[k] = StraightLine3D.newLine();
                this.randoms[k] = new Random(random.nextLong());
            }
        }
        this.numberOfCheckedPositions = numberOfCheckedPositions;
        return this;
    }

    public SpherePolyhedrionModifier getModifier() {
        return modifier;
    }

    public BestTouchingPositionFinder setModifier(SpherePolyhedrionModifier modifier) {
        this.modifier = Objects.requireNonNull(modifier, "Null modifier");
        return this;
    }

    public Settings getSettings() {
        return settings;
    }

    public BestTouchingPositionFinder setSettings(Settings settings) {
        this.settings = Objects.requireNonNull(settings, "Null turning settings");
        return this;
    }

    public SpherePolyhedraPackingGeometry getGeometry() {
        return geometry;
    }

    /**
     * Null is allowed, and then findDeepestOrRandom skips the isPositionAllowed check.
     */
    public BestTouchingPositionFinder setGeometry(SpherePolyhedraPackingGeometry geometry) {
        this.geometry = geometry;
        return this;
    }

    public PackingRestrictionFactory getRestrictionFactory() {
        return restrictionFactory;
    }

    public BestTouchingPositionFinder setRestrictionFactory(PackingRestrictionFactory restrictionFactory) {
        this.restrictionFactory = Objects.requireNonNull(restrictionFactory, "Null restriction factory");
        return this;
    }

    /**
     * Returns true when at least one attempt found an allowed position; the touched index and the
     * placed copy then become available through getNeighbourIndex and getTouching.
     */
    public boolean findPosition(SpherePolyhedrion objectToPack, SpherePolyhedrionStraightChooser straightChooser) {
        Objects.requireNonNull(objectToPack, "Null objectToPack");
        Objects.requireNonNull(straightChooser, "Null straightChooser");
        // One restriction is taken per call and shared by all attempts; it can veto an attempt by
        // the index and kind of the first neighbour found.
        final PackingRestriction packingRestriction = restrictionFactory.getRecommendedPackingRestriction(objectToPack);

        // Clears the previous call's best so it cannot compete, and so getTouching returns an
        // object newly created in this call.
        this.optimalNeighbour = null;
        this.optimmalNeighbourIndex = -1;
        this.optimalAttempt = -1;
        this.lastMinimizedDistance = Double.POSITIVE_INFINITY;

        final IntStream loopStream =
                MULTITHREADING_OPTIMIZATION && numberOfCheckedPositions > 1 && Arrays.SystemSettings.cpuCount() > 1 ?
                        IntStream.range(0, numberOfCheckedPositions).parallel() :
                        IntStream.range(0, numberOfCheckedPositions);
        // Blocks until every attempt has run, so the fields read after it hold the final best.
        loopStream.forEach(attempt -> {
            StraightLine3D probeStraight = this.probeStraight[attempt];
            SpherePolyhedraIntersection probePosition = this.probePosition[attempt];
            SpherePolyhedrion workAdded = this.workAdded[attempt];
            SpherePolyhedrion workAddedCopy = this.workAddedCopy[attempt];
            Random random = randoms[attempt];

            // workAdded receives the modification and is later placed; workAddedCopy keeps the
            // object as passed in, and findDeepestOrRandom places and compares that copy.
            workAdded.setTo(objectToPack);
            workAddedCopy.setTo(objectToPack);
            // The in-place variant writes into workAdded directly; otherwise the returned object
            // is copied back into it.
            if (modifier instanceof AbstractSpherePolyhedrionModifier) {
                ((AbstractSpherePolyhedrionModifier) modifier).modifyInPlace(workAdded, random);
            } else {
                workAdded.setTo(modifier.modify(workAdded, random));
            }
            // probePosition hands workAdded, after setZeroCenter and setToSymmetry, to the
            // intersections finder as the shape to dilate by.
            workAdded.setZeroCenter();
            workAdded.setToSymmetry();
            // The chooser may decline, and the attempt then contributes no candidate.
            if (!straightChooser.chooseStraight(probeStraight, workAdded, random)) {
                return;
            }
            final int index = probePosition(probePosition, probeStraight, attempt);
            if (index == -1) {
                return;
            }
            // The restriction sees the current number of objects, the object being packed, and the
            // index and kind id of the neighbour found.
            if (!packingRestriction.allowFirstNeighbour(
                    this.spherePolyhedra.numberOfSpherePolyhedra(), objectToPack,
                    index, this.spherePolyhedra.getKindId(index)))
            {
                return;
            }

            workAdded.setToSymmetry();
            final double x = probePosition.x();
            final double y = probePosition.y();
            final double z = probePosition.z();
            // The comparator judges the whole object placed at the found point, not the point
            // alone.
            workAdded.setCenter(x, y, z);
            synchronized (lock) {
                // The first candidate always wins because compare is forced to -1 while no best
                // exists.
                int compare = this.optimalNeighbour == null ? -1 :
                        this.comparator.compare(workAdded, this.optimalNeighbour);
                // Ties go to the smaller attempt index, so if attempts 2 and 5 compare equal, 2 is
                // kept whichever finishes first.
                if (compare < 0 || compare == 0 && attempt < this.optimalAttempt) {
                    this.optimmalNeighbourIndex = index;
                    this.optimalAttempt = attempt;
                    if (this.optimalNeighbour == null) {
                        this.optimalNeighbour = new SpherePolyhedrion();
                    }
                    this.optimalNeighbour.setTo(workAdded);
                    // Lets probes that are still running prune turns that cannot beat this
                    // candidate.
                    lastMinimizedDistance = comparator.minimizedDistance(x, y, z);
                }
            }
        });

        this.neighbourIndex = optimmalNeighbourIndex;
        this.touching = optimalNeighbour;
        return optimalNeighbour != null;
    }

    public int getNeighbourIndex() {
        return neighbourIndex;
    }

    public SpherePolyhedrion getTouching() {
        return touching;
    }

    /**
     * Returns the index of the touched object or -1, leaving the touching point in resultPosition.
     * It first applies the chosen strategy, then may make up to maxNumberOfTurns moves within the
     * maxSummaryPath budget.
     */
    private int probePosition(
            SpherePolyhedraIntersection resultPosition,
            StraightLine3D straight,
            int probeIndex)
    {
        final SpherePolyhedraStraightIntersectionsFinder intersectionsFinder =
                this.intersectionsFinder[probeIndex];
        final PreferredDirection straightPreferredDirection =
                this.straightPreferredDirection[probeIndex];
        final SpherePolyhedrion workAddedSymmetry =
                this.workAdded[probeIndex];
        final SpherePolyhedraIntersection workIntersection =
                this.workIntersection[probeIndex];
        final StraightLine3D workTurnedStraight =
                this.workTurnedStraight[probeIndex];
        // Turning draws from a fresh Random seeded from the attempt's own, which advances that
        // Random by one long per call.
        final Random random = new Random(this.randoms[probeIndex].nextLong());

        // Must come before the strategy call, since the intersections it finds are computed for
        // the object dilated by this shape.
        intersectionsFinder.setAddedForDilation(workAddedSymmetry);
        int index = settings.firstPositionStrategy.findFirstPosition(resultPosition, straight, this, probeIndex);
        final int maxNumberOfTurns = settings.getMaxNumberOfTurns();
        double s = settings.getMaxSummaryPath();
        if (index != -1 && !(s <= 0.0) && maxNumberOfTurns > 0) {
            // ACCEPT_AND_STOP keeps a first neighbour with kind id zero or below without turning;
            // every other behaviour goes on to turn from it.
            if (spherePolyhedra.getKindId(index) <= 0L) {
                switch (settings.behaviourWhenTouchingSystemObjectOrUnknownObjects) {
                    case ACCEPT_AND_STOP:
                        return index;
                }
            }
            // Turning starts from the direction opposite to the probe straight. Each attempt
            // deviates from the current direction of workTurnedStraight, which the previous
            // attempt has already changed, so deviations build up across attempts and turns.
            workTurnedStraight.setDirection(-straight.dx(), -straight.dy(), -straight.dz());
            straightPreferredDirection.setAngleDeviationInDegrees(settings.turnAngleDeviationInDegrees);
            straightPreferredDirection.setDistribution(settings.turnAngleDistribution);
            // The tolerance scales with the object's size: a containing radius of 2.0 gives 2e-7.
            final double epsilon = workAddedSymmetry.maxContainingSphereRadius() * 1e-7;
            intersectionsFinder.setMinimalAlmostZeroPositiveT(epsilon);
            // While no candidate is recorded, lastMinimizedDistance is infinite and the gap is
            // negative infinity, so this test never stops a turn.
            double minNecessaryAdditionalMovement = minNecessaryAdditionalMovement(resultPosition, lastMinimizedDistance);

            for (int k = 0; k < maxNumberOfTurns; k++) {
                // Gives up when the remaining path cannot cover the gap to the best known
                // position. For example, a minimized distance of 5.0, a best of 3.0 and s = 1.5
                // need 2.0 > 1.5, so -1 is returned. s can become negative after subtracting a
                // move.
                if (s < 0.0 || s < minNecessaryAdditionalMovement - epsilon) {
                    return -1;
                }
                // Each turn restarts the line at the current position but keeps the direction left
                // by earlier attempts.
                workTurnedStraight.setStart(resultPosition.x(), resultPosition.y(), resultPosition.z());
                int newIndex = -1;
                boolean canMove = false;
                boolean surelyGood = false;
                final int m = settings.getMaxNumberOfAttemptsToTurn();
                // Tries up to m random directions and stops at the first one that allows a move.
                for (int i = 0; i < m && !canMove; i++) {
                    straightPreferredDirection.setDirectionAlongStraight(workTurnedStraight);
                    workTurnedStraight.setDirectionAlongI(straightPreferredDirection.newRandomBasisAlongDirection(random));
                    // When the turned line still meets the current neighbour at t above -epsilon,
                    // the attempt does not move and the next direction is tried.
                    if (intersectionsFinder.findFirstIntersectionWithSingleSpherePolyhedron(workIntersection, workTurnedStraight, index) &&
                            workIntersection.t() > -epsilon) {
                        newIndex = index;
                    } else {
                        newIndex = intersectionsFinder.findFirstPositiveIntersection(
                                workIntersection, workTurnedStraight, index);
                        // A move is accepted only toward a different object at a distance greater
                        // than epsilon.
                        if (newIndex != -1 && newIndex != index && workIntersection.t() > epsilon) {
                            canMove = true;
                            if (spherePolyhedra.getKindId(newIndex) <= 0) {
                                switch (settings.behaviourWhenTouchingSystemObjectOrUnknownObjects) {
                                    case ACCEPT_AND_STOP:
                                        surelyGood = true;
                                        break;
                                    case REJECT_AND_TRY_ANOTHER:
                                        canMove = false;
                                        break;
                                    case REJECT_AND_STOP:
                                        // Abandons the whole probe, so this attempt yields no
                                        // candidate.
                                        return -1;
                                }
                            }
                        }
                    }
                }
                // When no attempt in a turn could move, the position stays put and the next turn
                // tries again from it.
                if (canMove) {
                    // A move longer than the remaining path is not made; the current index is
                    // returned and resultPosition is unchanged.
                    if (workIntersection.t() > s) {
                        return index;
                    }
                    index = newIndex;
                    resultPosition.setTo(workIntersection);
                    minNecessaryAdditionalMovement = minNecessaryAdditionalMovement(resultPosition, lastMinimizedDistance);
                    // The budget shrinks by the move length; for example, s = 1.5 and t = 0.4
                    // leave 1.1 for later turns.
                    s -= resultPosition.t();
                    if (surelyGood) {
                        return index;
                    }
                }
            }
            // After the last turn, the object stays at the last position reached, touching the
            // object of that index.
            return index;
        } else {
            return index;
        }
    }

    /**
     * Returns the index reported by findLastIntersection, with the point in resultPosition.
     */
    private int findLast(SpherePolyhedraIntersection resultPosition, StraightLine3D straight, int probeIndex) {
        final SpherePolyhedraStraightIntersectionsFinder intersectionsFinder =
                this.intersectionsFinder[probeIndex];
        return intersectionsFinder.findLastIntersection(resultPosition, straight);
    }

    /**
     * Lists every intersection of the straight, keeps the positions where the object touches
     * without overlapping, and returns the index at the best or a random one of them, or -1 when
     * none qualify.
     */
    private int findDeepestOrRandom(
            SpherePolyhedraIntersection resultPosition, StraightLine3D straight, boolean randomPosition, int probeIndex)
    {
        final SpherePolyhedraStraightIntersectionsFinder intersectionsFinder = this.intersectionsFinder[probeIndex];
        final SpherePolyhedrion workAddedCopy = this.workAddedCopy[probeIndex];
        final SpherePolyhedrion workDeepest = this.workDeepest[probeIndex];

        intersectionsFinder.findAllIntersections(straight);
        final int n = intersectionsFinder.numberOfPoints();
        // A line that meets nothing gives no position.
        if (n == 0) {
            return -1;
        }
        intersectionsFinder.sortByT();

        // Without a usable geometry, entries into objects of kind id 0 are rejected among the
        // first 2 * numberOfElements - 1 sorted points; three elements give the first five.
        final int numberOfFirstSkippedPositions = 2 * workAddedCopy.numberOfElements() - 1;
        final boolean useGeometry = settings.useGeometry && geometry != null;
        int numberOfValidPositions = 0;
        int nestingLevel = 0;
        // entries and exits act as nested brackets; only positions at zero nesting level are free
        for (int k = 0; k < n; k++) {
            final boolean openingBracket = intersectionsFinder.entryFlags[k];
            final double t = intersectionsFinder.t[k];
            final int spherePolyhedronIndex = intersectionsFinder.spherePolyhedronIndexes[k];
            boolean valid;
            if (openingBracket) {
                // An entry counts only if nothing was entered before it; an exit counts only when
                // it leaves every object.
                valid = nestingLevel == 0;
                if (!useGeometry && k < numberOfFirstSkippedPositions && spherePolyhedra.getKindId(spherePolyhedronIndex) == 0) {
                    valid = false;
                }
                nestingLevel++;
            } else {
                nestingLevel--;
                valid = nestingLevel == 0;
            }
            if (valid) {
                if (useGeometry) {
                    // Puts the unmodified copy at t and lets the geometry reject positions it does
                    // not allow.
                    workAddedCopy.setCenter(straight.x(t), straight.y(t), straight.z(t));
                    if (!geometry.isPositionAllowed(workAddedCopy)) {
                        valid = false;
                    }
                }

            }
            if (valid) {
                // Valid entries are compacted to the front in place; the write index never passes
                // k, so unread entries keep their values, and entryFlags is not compacted.
                intersectionsFinder.t[numberOfValidPositions] = t;
                intersectionsFinder.spherePolyhedronIndexes[numberOfValidPositions] = spherePolyhedronIndex;
                numberOfValidPositions++;
            }
        }
        if (numberOfValidPositions == 0) {
            return -1;
        }
        int from = 0;
        int to = numberOfValidPositions;
        // A random pick narrows the comparison loop to one valid position.
        if (randomPosition) {
            Random random = this.randoms[probeIndex];
            from = random.nextInt(numberOfValidPositions);
            to = from + 1;
        }
        SpherePolyhedrion deepest = null;
        double deepestT = Double.NaN;
        int resultIndex = -1;
        for (int i = from; i < to; i++) {
            final double t = intersectionsFinder.t[i];
            workAddedCopy.setCenter(straight.x(t), straight.y(t), straight.z(t));
            int compare = deepest == null ? -1 : comparator.compare(workAddedCopy, deepest);
            // The strict comparison keeps the earliest of equally ranked positions.
            if (compare < 0) {
                deepestT = t;
                resultIndex = intersectionsFinder.spherePolyhedronIndexes[i];
                if (deepest == null) {
                    deepest = workDeepest;
                }
                deepest.setTo(workAddedCopy);
            }

        }
        // Every entry must have a matching exit, and at least one valid position must have been
        // evaluated.
        if (nestingLevel != 0) {
            throw new AssertionError("Non-balanced brackets: " + nestingLevel);
        }
        if (deepest == null) {
            throw new AssertionError("At least one from " + n + " positions must be closing bracket with zero nesting level");
        }
        // Stores t with surface type COMMON_INTERSECTION and then derives the coordinates from the
        // straight.
        resultPosition.setT(SpherePolyhedraIntersection.SurfaceType.COMMON_INTERSECTION, deepestT);
        resultPosition.setXYZ(straight);
        return resultIndex;
    }

    /**
     * Returns how much further the comparator's minimized distance exceeds the best so far; 7.0
     * against a best of 4.0 gives 3.0. A negative value means this point already beats the best.
     */
    private double minNecessaryAdditionalMovement(
            SpherePolyhedraIntersection probePosition,
            double lastMinimizedDistance)
    {
        if (comparator.isMinimizedDistanceSupported()) {
            return comparator.minimizedDistance(
                    probePosition.x(),
                    probePosition.y(),
                    probePosition.z()) - lastMinimizedDistance;
        } else {
            // Without minimized-distance support, pruning falls back to the path budget alone.
            return 0.0;
        }
    }
}
