// Stand-in for the maker's class Jsons: only the members that this project calls, over jakarta.json.
package net.tornetro.json;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Jsons {
    private Jsons() {
    }

    public static JsonObject toJson(String s) {
        try (JsonReader reader = Json.createReader(new StringReader(s))) {
            return reader.readObject();
        }
    }

    public static String toPrettyString(JsonObject json) {
        final StringWriter result = new StringWriter();
        try (JsonWriter writer = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true))
                .createWriter(result)) {
            writer.writeObject(json);
        }
        return result.toString().trim();
    }

    public static double getDouble(JsonObject json, String name, double defaultValue) {
        final JsonValue value = json.get(name);
        return value == null || value == JsonValue.NULL ? defaultValue : toDouble(json, name, value);
    }

    public static double reqDouble(JsonObject json, String name) {
        return toDouble(json, name, reqValue(json, name));
    }

    public static String reqString(JsonObject json, String name) {
        final JsonValue value = reqValue(json, name);
        if (!(value instanceof JsonString)) {
            throw invalid(json, name, "is not a string");
        }
        return ((JsonString) value).getString();
    }

    public static List<JsonObject> reqJsonObjects(JsonObject json, String name) {
        final JsonValue value = reqValue(json, name);
        if (!(value instanceof JsonArray)) {
            throw invalid(json, name, "is not an array");
        }
        return toJsonObjects((JsonArray) value);
    }

    public static List<JsonObject> getJsonObjectsOrEmptyList(JsonObject json, String name) {
        final JsonValue value = json.get(name);
        return value instanceof JsonArray ? toJsonObjects((JsonArray) value) : new ArrayList<>();
    }

    public static List<JsonObject> toJsonObjects(JsonArray array) {
        final List<JsonObject> result = new ArrayList<>();
        for (JsonValue value : array) {
            if (!(value instanceof JsonObject)) {
                throw new JsonException("Invalid JSON: array element is not an object <<<" + array + ">>>");
            }
            result.add((JsonObject) value);
        }
        return result;
    }

    public static <T> T requireNonNull(T value, JsonObject json, String name, String message, String context) {
        if (value == null) {
            throw invalid(json, name, message + (context == null ? "" : " " + context));
        }
        return value;
    }

    public static Color toColor(String s) {
        try {
            return Color.decode(s.trim());
        } catch (NumberFormatException e) {
            throw new JsonException("Invalid color \"" + s + "\"");
        }
    }

    public static String toString(Color color) {
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }

    private static JsonValue reqValue(JsonObject json, String name) {
        final JsonValue value = json.get(name);
        if (value == null) {
            throw invalid(json, name, "is required");
        }
        return value;
    }

    private static double toDouble(JsonObject json, String name, JsonValue value) {
        if (!(value instanceof JsonNumber)) {
            throw invalid(json, name, "is not a number");
        }
        return ((JsonNumber) value).doubleValue();
    }

    private static JsonException invalid(JsonObject json, String name, String message) {
        return new JsonException("Invalid JSON: \"" + name + "\" " + message + " <<<" + json + ">>>");
    }
}
