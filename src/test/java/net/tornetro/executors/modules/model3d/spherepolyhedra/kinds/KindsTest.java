/*
 * Tests for the kinds executors, which call them through Host.run with "--input" and "--output"
 * file ports and read the resulting kind sets back as JSON, either from a written file or from the
 * executor's kind_set scalar. Each test builds its set in a chain of runs, where each run reads
 * the previous run's file and writes a new one. The tests check that AddSpherePolyhedronKind
 * appends kinds in call order and leaves the set's fraction mode alone. They check that
 * CreateSpherePolyhedronKindSet replaces the mode while keeping the kinds, that a set holding
 * every standard class round-trips to the same text, and that a system id is refused.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.kinds;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.read;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;

class KindsTest {
    @Test
    void kindIsAddedToTheSetThatTheRunnerReadsFromAFile(@TempDir Path dir) throws Exception {
        // With no input, Create writes a set whose "kinds" array is empty, and the next run takes
        // that set as its input.
        run("kinds.CreateSpherePolyhedronKindSet", "--output", "kind_set=" + dir.resolve("empty.json"));
        assertEquals(0, Jsons.reqJsonObjects(Jsons.toJson(read(dir, "empty.json")), "kinds").size());
        run("kinds.AddSpherePolyhedronKind", "kindClass=SPHERE", "id=S", "r=2",
                "--input", "kind_set=" + dir.resolve("empty.json"),
                "--output", "kind_set=" + dir.resolve("s.json"));
        final List<JsonObject> kinds = Jsons.reqJsonObjects(Jsons.toJson(read(dir, "s.json")), "kinds");
        assertEquals(1, kinds.size());
        assertEquals("sphere", kinds.get(0).getString("kind"));
        assertEquals("S", kinds.get(0).getString("id"));
        assertEquals(2.0, kinds.get(0).getJsonNumber("r").doubleValue());
    }

    @Test
    void chainedRunsKeepTheKindsInOrderAndOnlyCreateChangesTheFractionMode(@TempDir Path dir) throws Exception {
        // With no input kind set, this add starts a new set and its fractionMode becomes the set's
        // mode.
        run("kinds.AddSpherePolyhedronKind", "kindClass=CUBE", "id=C", "fractionMode=NUMBER_OF_OBJECTS",
                "--output", "kind_set=" + dir.resolve("c.json"));
        run("kinds.AddSpherePolyhedronKind", "kindClass=SPHERE", "id=S", "fractionMode=SUMMARY_VOLUME",
                "--input", "kind_set=" + dir.resolve("c.json"), "--output", "kind_set=" + dir.resolve("cs.json"));
        // The second add's fractionMode=SUMMARY_VOLUME was not applied: the set keeps the mode of
        // the first add.
        assertEquals("NUMBER_OF_OBJECTS", fractionMode(read(dir, "cs.json")));
        // With no --output the set is taken from the kind_set scalar, so no file is needed.
        final String created = run("kinds.CreateSpherePolyhedronKindSet", "fractionMode=SUMMARY_VOLUME",
                "--input", "kind_set=" + dir.resolve("cs.json")).getScalar("kind_set").getValue();
        assertEquals("SUMMARY_VOLUME", fractionMode(created));
        final List<JsonObject> kinds = Jsons.reqJsonObjects(Jsons.toJson(created), "kinds");
        assertEquals(List.of("C", "S"), kinds.stream().map(k -> k.getString("id")).toList());
        assertEquals(List.of("cube", "sphere"), kinds.stream().map(k -> k.getString("kind")).toList());
    }

    @Test
    void setWithEveryStandardKindIsParsedAndWrittenBackEqual(@TempDir Path dir) throws Exception {
        String set = "empty.json";
        run("kinds.CreateSpherePolyhedronKindSet", "--output", "kind_set=" + dir.resolve(set));
        // `set` always names the newest file, so the kinds are appended in ordinal order and the
        // final file holds one kind per StandardClass value.
        for (SpherePolyhedronKind.StandardClass kindClass : SpherePolyhedronKind.StandardClass.values()) {
            final String next = kindClass + ".json";
            // The ids run K0, K1 and so on, so the required kinds "K0, K1" name kinds of this same
            // set, while "$W" is allowed as a prohibited kind but refused as an id in
            // systemIdIsRefused.
            run("kinds.AddSpherePolyhedronKind", "kindClass=" + kindClass, "id=K" + kindClass.ordinal(),
                    "label=" + kindClass.ordinal(), "color=#0A0B0C", "fraction=0.25", "distribution=UNIFORM",
                    "r=1.5", "dr=0.1", "a=2", "da=0.2", "b=3", "db=0.3", "rb=0.7", "drb=0.05", "h=0.4", "dh=0.1",
                    "sphereCrossMode=RAW", "sphereCrossInRange=false", "numberOfPreferredDirections=2",
                    "preferredDirection2Y=1", "preferredDirection2AngleDeviationInDegrees=5",
                    "requiredNeighbourKinds=K0, K1", "prohibitedNeighbourKinds=$W", "requiredNeighbourIndex=0",
                    "--input", "kind_set=" + dir.resolve(set), "--output", "kind_set=" + dir.resolve(next));
            set = next;
        }
        final String back = run("kinds.CreateSpherePolyhedronKindSet", "fractionMode=SUMMARY_VOLUME",
                "--input", "kind_set=" + dir.resolve(set)).getScalar("kind_set").getValue();
        // The texts can be equal only if the loop's set already had mode SUMMARY_VOLUME, which
        // Create gave it when run with no fractionMode.
        assertEquals(read(dir, set), back);
        final List<JsonObject> kinds = Jsons.reqJsonObjects(Jsons.toJson(back), "kinds");
        assertEquals(9, kinds.size());
        for (SpherePolyhedronKind.StandardClass kindClass : SpherePolyhedronKind.StandardClass.values()) {
            final JsonObject kind = kinds.get(kindClass.ordinal());
            assertEquals(kindClass.simpleName(), kind.getString("kind"));
            assertEquals("#0A0B0C", kind.getString("color"));
            assertEquals(3, kind.getJsonArray("restrictions").size());
            // prohibited neighbour kinds allow no neighbour of those kinds
            assertEquals(0, kind.getJsonArray("restrictions").getJsonObject(1).getInt("number"));
            // Only the sphere class has no "directions" key; every other class stores the 2
            // preferred directions requested by numberOfPreferredDirections=2.
            assertEquals(kindClass == SpherePolyhedronKind.StandardClass.SPHERE ? null : 2,
                    kind.containsKey("directions") ? kind.getJsonArray("directions").size() : null);
        }
        // Index 8 is the last StandardClass. Its stored fields come straight from the parameters,
        // for example b=3, db=0.3, r=1.5, rb=0.7, drb=0.05, h=0.4 and dh=0.1, and sphereCrossMode
        // and sphereCrossInRange are stored as "mode" and "in-range".
        final JsonObject cross = kinds.get(8);
        assertEquals(List.of(3.0, 0.3, 1.5, 0.7, 0.05, 0.4, 0.1), List.of("b", "db", "r", "rb", "drb", "h", "dh")
                .stream().map(name -> cross.getJsonNumber(name).doubleValue()).toList());
        assertEquals("RAW", cross.getString("mode"));
        assertEquals(false, cross.getBoolean("in-range"));
    }

    @Test
    void systemIdIsRefused() {
        final Exception e = assertThrows(IllegalArgumentException.class,
                () -> run("kinds.AddSpherePolyhedronKind", "id=$W"));
        assertEquals("Invalid id \"$W\": it is system and is not allowed here", e.getMessage());
    }

    /**
     * Reads the mode at settings.fraction.mode of a kind set given as JSON text.
     */
    private static String fractionMode(String kindSet) {
        return Jsons.toJson(kindSet).getJsonObject("settings").getJsonObject("fraction").getString("mode");
    }
}
