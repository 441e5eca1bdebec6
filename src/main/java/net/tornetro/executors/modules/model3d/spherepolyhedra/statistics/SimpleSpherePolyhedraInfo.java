/*
 * Collects statistics about a deserialized set of sphere polyhedra and writes them to named
 * outputs. The outputs are the object count, an intersection graph with per-object neighbour
 * counts and their average, bounding parallelepipeds with and without objects whose kind id is not
 * positive, and the summary volume. process first deserializes the kind set and the polyhedra. It
 * calls buildObjectGraph only when one of the three graph outputs is needed, then fills the other
 * outputs and logs how long each stage took.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.statistics;

import java.util.Locale;

import net.tornetro.arrays.Arrays;
import net.tornetro.arrays.MutableIntArray;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraProcessor;
import net.tornetro.model3d.spherepolyhedra.objects.IntersectingNeighboursFinder;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;

public final class SimpleSpherePolyhedraInfo extends SpherePolyhedraProcessor {
    public static final String OUTPUT_GRAPH = "graph";
    public static final String OUTPUT_NUMBERS_OF_NEIGHBOURS = "numbers_of_neighbours";
    public static final String OUTPUT_AVERAGE_NUMBER_OF_NEIGHBOURS = "average_number_of_neighbours";
    public static final String OUTPUT_SUMMARY_VOLUME = "summary_volume";

    /**
     * The graph is the default numbers output; the rest are registered by name and filled in
     * process.
     */
    public SimpleSpherePolyhedraInfo() {
        useVisibleResultParameter();
        addOutputScalar("number_of_objects");
        setDefaultOutputNumbers(OUTPUT_GRAPH);
        addOutputNumbers(OUTPUT_NUMBERS_OF_NEIGHBOURS);
        addOutputScalar(OUTPUT_AVERAGE_NUMBER_OF_NEIGHBOURS);
        addOutputNumbers("parallelepiped");
        addOutputNumbers("parallelepiped_without_system");
        addOutputScalar(OUTPUT_SUMMARY_VOLUME);
    }

    @Override
    public void process() {
        long t1 = System.nanoTime();
        deserializeKindSetWithoutProbabilities(true);
        long t2 = System.nanoTime();
        final SpherePolyhedra spherePolyhedra = deserializeSpherePolyhedra(this);
        long t3 = System.nanoTime();
        // The graph, the counts and the average come from one pass, so asking for any of them
        // builds all three; otherwise the average stays NaN and those three outputs are not
        // touched.
        final boolean needGraph = isOutputNecessary(OUTPUT_GRAPH)
                || isOutputNecessary(OUTPUT_NUMBERS_OF_NEIGHBOURS)
                || isOutputNecessary(OUTPUT_AVERAGE_NUMBER_OF_NEIGHBOURS);
        SNumbers graph = null, numbersOfNeighbours = null;
        double averageNumberOfNeighbours = Double.NaN;
        if (needGraph) {
            graph = new SNumbers();
            numbersOfNeighbours = new SNumbers();
            buildObjectGraph(spherePolyhedra, graph, numbersOfNeighbours);
            // graph.n() counts rows, and that includes the extra closing pair, which is not a
            // neighbour. So 10 objects with 20 neighbour rows give 20 / 10 = 2.0. The division is
            // in double, so zero objects gives a non-finite value instead of an exception.
            averageNumberOfNeighbours = (double) (graph.n() - 1) / spherePolyhedra.numberOfObjects();
        }
        long t4 = System.nanoTime();
        getScalar("number_of_objects").setTo(spherePolyhedra.numberOfObjects());
        if (needGraph) {
            getNumbers(OUTPUT_GRAPH).exchange(graph);
            getNumbers(OUTPUT_NUMBERS_OF_NEIGHBOURS).exchange(numbersOfNeighbours);
            getScalar(OUTPUT_AVERAGE_NUMBER_OF_NEIGHBOURS).setTo(averageNumberOfNeighbours);
        }
        if (isOutputNecessary("parallelepiped")) {
            SpherePolyhedraTools.serializeParallelepiped(
                    this,
                    spherePolyhedra.containingAllParallelepiped(),
                    "parallelepiped");
        }
        if (isOutputNecessary("parallelepiped_without_system")) {
            // Objects are removed from a clone so that spherePolyhedra still holds every object
            // for the summary volume below; e.g. objects of kinds 0, 2 and 5 leave only the kind 2
            // and kind 5 objects in this box.
            SpherePolyhedra clone = spherePolyhedra.clone();
            clone.removeObjects(objectIndex -> clone.getObjectKindId(objectIndex) <= 0);
            SpherePolyhedraTools.serializeParallelepiped(
                    this,
                    clone.containingAllParallelepiped(),
                    "parallelepiped_without_system");
        }
        getScalar(OUTPUT_SUMMARY_VOLUME).setTo(spherePolyhedra.summaryVolume());
        long t5 = System.nanoTime();
        // Stages: t1–t2 kind set, t2–t3 polyhedra, t3–t4 graph, t4–t5 outputs; nanoseconds times
        // 1e-6 give milliseconds.
        logDebug(() -> String.format(Locale.US,
                "Analysing %s: %.3f ms = %.3f + %.3f deserializing, %.3f processing graph, %.3f post-processing",
                spherePolyhedra,
                (t5 - t1) * 1e-6,
                (t2 - t1) * 1e-6,
                (t3 - t2) * 1e-6,
                (t4 - t3) * 1e-6,
                (t5 - t4) * 1e-6));
    }

    /**
     * For each object index in turn, the finder collects its intersecting neighbours. Each
     * neighbour becomes a row (objectIndex, neighbour) of resultGraph, and
     * resultNumbersOfNeighbours gets one row with the count. For example, object 0 touching
     * objects 3 and 5 adds rows (0,3) and (0,5) and the count 2.
     */
    public void buildObjectGraph(
            SpherePolyhedra spherePolyhedra,
            SNumbers resultGraph,
            SNumbers resultNumbersOfNeighbours) {
        final IntersectingNeighboursFinder finder = new IntersectingNeighboursFinder(spherePolyhedra, false);
        MutableIntArray pairs = Arrays.SMM.newEmptyIntArray();
        MutableIntArray numbersOfNeighbours = Arrays.SMM.newEmptyIntArray();
        final int n = spherePolyhedra.numberOfObjects();
        for (int objectIndex = 0; objectIndex < n; objectIndex++) {
            // The finder is reused across objects, so numberOfNeighbours and neighbour(i) must be
            // read before the next findNeighboursOfObject call.
            finder.findNeighboursOfObject(objectIndex);
            final int m = finder.numberOfNeighbours();
            for (int i = 0; i < m; i++) {
                pairs.pushInt(objectIndex);
                pairs.pushInt(finder.neighbour(i));
            }
            numbersOfNeighbours.pushInt(m);
        }
        // Extra pair (n-1, n-1): the graph always contains the last object index
        pairs.pushInt(n - 1);
        pairs.pushInt(n - 1);
        // Block length 2 makes each row one pair; the counts use block length 1, one row per
        // object.
        resultGraph.setTo(pairs, 2);
        resultNumbersOfNeighbours.setTo(numbersOfNeighbours, 1);
    }
}
