package net.tornetro.executors.modules.model3d.spherepolyhedra.kinds;

import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.read;
import static net.tornetro.executors.modules.model3d.spherepolyhedra.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.tornetro.json.Jsons;

class KindsTest {
    @Test
    void kindIsAddedToTheSetThatTheRunnerReadsFromAFile(@TempDir Path dir) throws Exception {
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
}
