/*
 * Holds sphere-polyhedra in flat array form and moves them to and from a ZIP archive. Coordinates
 * are kept either as xyzr blocks of 4 doubles or as xyz blocks of 3. Serialized generatrix sets
 * are an int array that starts with a signature word and is read record by record, and kind ids
 * are a long array. write stores each non-null array as a byte entry under one folder, plus
 * optional JSON strings. read restores them by entry-name suffix and fails when no coordinates
 * entry was found.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.tornetro.arrays.TooLargeArrayException;
import net.tornetro.executors.api.data.SNumbers;

public final class SerializedSpherePolyhedra {
    /**
     * Every entry written goes into this folder inside the archive; read ignores the folder and
     * matches only the end of each entry name.
     */
    public static final String ENTRY_FOLDER = "spherepolyhedra";
    public static final String XYZR_ENTRY = "xyzr.dat";
    public static final String XYZ_ENTRY = "xyz.dat";
    public static final String GENERATRIX_SETS_ENTRY = "generatrix_sets.dat";
    public static final String KINDS_ENTRY = "kinds.dat";
    public static final String KIND_SET_ENTRY = "kind_set.json";
    public static final String PACKING_GEOMETRY_ENTRY = "packing_geometry.json";
    /**
     * Doubles per polyhedron in the xyzr form; the xyz form uses 3.
     */
    public static final int XYZR_BLOCK_LENGTH = 4;
    // Number of ints (4 bytes) in 1 block of a serialized data (see GeneratrixSet fields)
    private static final int RECOMMENDED_SERIALIZED_BLOCK_LENGTH = 3;

    /**
     * When both coordinate arrays are set, xyzr is used for counting and writing and xyz is
     * ignored.
     */
    double[] xyzr = null;
    double[] xyz = null;
    /**
     * An empty array passes the signature check below and is treated as having no generatrix data.
     */
    int[] serializedGeneratrixSets = null;
    long[] kindIds = null;

    /**
     * Returns the stored array itself, so changes made by the caller are seen by this object.
     */
    public double[] getXyzr() {
        return xyzr;
    }

    /**
     * null is allowed and clears the xyzr form; an array of 10 doubles is rejected because 10 is
     * not a multiple of 4. The xyz field is left untouched.
     */
    public SerializedSpherePolyhedra setXyzr(double[] xyzr) {
        if (xyzr != null && xyzr.length % XYZR_BLOCK_LENGTH != 0) {
            throw new IllegalArgumentException("xyzr array must contain " +
                    XYZR_BLOCK_LENGTH + "*n elements, but its length is " + xyzr.length);
        }
        this.xyzr = xyzr;
        return this;
    }

    public SerializedSpherePolyhedra setXyz(double[] xyz) {
        if (xyz != null && xyz.length % 3 != 0) {
            throw new IllegalArgumentException(
                    "xyz array must contain 3*n elements, but its length is " + xyz.length);
        }
        this.xyz = xyz;
        return this;
    }

    /**
     * Stores coordinates in one form and clears the other, so after this call at most one of xyzr
     * and xyz is non-null; when an archive holds both entries, read keeps the one it met last.
     */
    public SerializedSpherePolyhedra setCoordinates(double[] coordinates, int numbersPerElement) {
        if (coordinates == null) {
            return setXyzr(null).setXyz(null);
        }
        if (numbersPerElement == XYZR_BLOCK_LENGTH) {
            return setXyzr(coordinates).setXyz(null);
        } else if (numbersPerElement == 3) {
            return setXyz(coordinates).setXyzr(null);
        }
        throw new IllegalArgumentException("Only XYZR (4 numbers per element) "
                + "or XYZ (3 numbers per element) serialized forms are allowed, but "
                + numbersPerElement + " numbers per element passed");
    }

    public int[] getSerializedGeneratrixSets() {
        return serializedGeneratrixSets;
    }

    /**
     * Validates before storing, so an array with a wrong signature or length leaves the previous
     * value in place.
     */
    public SerializedSpherePolyhedra setSerializedGeneratrixSets(int[] serializedGeneratrixSets) {
        checkSerializedGeneratrixSets(serializedGeneratrixSets);
        this.serializedGeneratrixSets = serializedGeneratrixSets;
        return this;
    }

    public long[] getKindIds() {
        return kindIds;
    }

    /**
     * Kind ids are stored without any length or content check.
     */
    public SerializedSpherePolyhedra setKindIds(long[] kindIds) {
        this.kindIds = kindIds;
        return this;
    }

    public int serializedGeneratrixSetsBlockLength() {
        return RECOMMENDED_SERIALIZED_BLOCK_LENGTH;
    }

    /**
     * Counts polyhedra from whichever coordinate array is set, xyzr first: 12 xyzr doubles give 3,
     * 12 xyz doubles give 4, and no coordinates give 0. The length is checked again because the
     * fields are package-visible and may be assigned without the setters. The count is also capped
     * by the maximum allowed number of sphere-polyhedra.
     */
    public int numberOfSpherePolyhedra() {
        final int n;
        if (xyzr != null) {
            n = xyzr.length / XYZR_BLOCK_LENGTH;
            if (xyzr.length != XYZR_BLOCK_LENGTH * n) {
                throw new IllegalArgumentException("xyzr array must contain "
                        + XYZR_BLOCK_LENGTH + "*n elements, but its length is " + xyzr.length);
            }
        } else if (xyz != null) {
            n = xyz.length / 3;
            if (xyz.length != 3 * n) {
                throw new IllegalArgumentException("xyz array must contain 3*n elements, " +
                        "but its length is " + xyz.length);
            }
        } else {
            n = 0;
        }
        if (n > SpherePolyhedra.MAX_NUMBER_OF_SPHERE_POLYHEDRA) {
            throw new TooLargeArrayException("Too large serialized array of "
                    + n + " sphere-polyhedra");
        }
        return n;
    }

    /**
     * Walks the generatrix records in order, one record per polyhedron, starting after the header.
     * A record without the continuation flag begins a new object, and each polyhedron past the end
     * of the data counts as one object. For example, 5 polyhedra whose records are flagged no,
     * yes, no before the data ends give 2 plus the remaining 2, that is 4.
     */
    public int numberOfObjects() {
        final int n = numberOfSpherePolyhedra();
        final int generatrixSetsLength = serializedGeneratrixSets != null && serializedGeneratrixSets.length > 0 ?
                serializedGeneratrixSets.length :
                0;
        int numberOfObjects = 0;
        int offset = SpherePolyhedra.SERIALIZED_STARTING_DATA_OFFSET;
        for (int k = 0; k < n; k++) {
            if (offset >= generatrixSetsLength) {
                numberOfObjects += n - k;
                break;
            }
            // Returns the offset where the next record starts, which becomes the offset for the
            // next polyhedron.
            final int newOffset = GeneratrixSet.checkSerializedData(serializedGeneratrixSets, offset, true);
            if (!GeneratrixSet.deserializeContinuationFlag(serializedGeneratrixSets, offset)) { // first object
                numberOfObjects++;
            }
            offset = newOffset;
        }
        // Note: it is possible that offset < serializedGeneratrixSets.length: this usually means an error,
        // but we prefer not to check this and not to throw an exception
        return numberOfObjects;
    }

    /**
     * Runs the generatrix-array check first, then the coordinate checks inside
     * numberOfSpherePolyhedra, whose count is discarded; problems surface as exceptions.
     */
    public void checkIntegrity() {
        checkSerializedGeneratrixSets(serializedGeneratrixSets);
        numberOfSpherePolyhedra();
    }

    public void write(Path file, String optionalKindSetJson, String optionalPackingGeometryJson)
            throws IOException {
        // try-with-resources closes the archive, and with it the file stream, even when writing an
        // entry fails.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
            zip.setMethod(ZipOutputStream.DEFLATED);
            zip.setLevel(Deflater.BEST_SPEED);
            // Only one coordinate entry is written, xyzr taking priority over xyz; arrays are
            // written as they are, without the setters' checks.
            if (xyzr != null) {
                addToZip(zip, XYZR_ENTRY, SNumbers.doublesToBytes(xyzr));
            } else if (xyz != null) {
                addToZip(zip, XYZ_ENTRY, SNumbers.doublesToBytes(xyz));
            }
            if (serializedGeneratrixSets != null) {
                addToZip(zip, GENERATRIX_SETS_ENTRY, SNumbers.intsToBytes(serializedGeneratrixSets));
            }
            if (kindIds != null) {
                addToZip(zip, KINDS_ENTRY, SNumbers.longsToBytes(kindIds));
            }
            // Each JSON string becomes a UTF-8 entry only when given; null omits it.
            if (optionalKindSetJson != null) {
                addToZip(zip, KIND_SET_ENTRY, optionalKindSetJson.getBytes(StandardCharsets.UTF_8));
            }
            if (optionalPackingGeometryJson != null) {
                addToZip(zip, PACKING_GEOMETRY_ENTRY, optionalPackingGeometryJson.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Does not extract the JSON entries; the file stream is closed together with the ZIP stream
     * inside the general read.
     */
    public static SerializedSpherePolyhedra read(Path file) throws IOException {
        return read(new FileInputStream(file.toFile()), null, null);
    }

    public static SerializedSpherePolyhedra read(
            Path file,
            AtomicReference<String> optionalKindSetJson,
            AtomicReference<String> optionalPackingGeometryJson)
            throws IOException {
        return read(new FileInputStream(file.toFile()), optionalKindSetJson, optionalPackingGeometryJson);
    }

    /**
     * Entries may come in any order, and unknown names are skipped. Setters validate each array as
     * it is decoded, so a malformed array throws IllegalArgumentException rather than IOException.
     * JSON entries are decoded only when a holder was passed for them.
     */
    public static SerializedSpherePolyhedra read(
            InputStream stream,
            AtomicReference<String> optionalKindSetJson,
            AtomicReference<String> optionalPackingGeometryJson)
            throws IOException {
        final SerializedSpherePolyhedra result = new SerializedSpherePolyhedra();
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            for (ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null; zipEntry = zip.getNextEntry()) {
                final String name = zipEntry.getName();
                if (name.endsWith(XYZR_ENTRY)) {
                    // readFully stops at the end of the current entry, because ZipInputStream.read
                    // returns -1 there.
                    result.setCoordinates(SNumbers.bytesToDoubles(readFully(zip)), XYZR_BLOCK_LENGTH);
                } else if (name.endsWith(XYZ_ENTRY)) {
                    result.setCoordinates(SNumbers.bytesToDoubles(readFully(zip)), 3);
                } else if (name.endsWith(GENERATRIX_SETS_ENTRY)) {
                    result.setSerializedGeneratrixSets(SNumbers.bytesToInts(readFully(zip)));
                } else if (name.endsWith(KINDS_ENTRY)) {
                    result.setKindIds(SNumbers.bytesToLongs(readFully(zip)));
                } else if (name.endsWith(KIND_SET_ENTRY)) {
                    if (optionalKindSetJson != null) {
                        optionalKindSetJson.set(new String(readFully(zip), StandardCharsets.UTF_8));
                    }
                } else if (name.endsWith(PACKING_GEOMETRY_ENTRY)) {
                    if (optionalPackingGeometryJson != null) {
                        optionalPackingGeometryJson.set(new String(readFully(zip), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        // Generatrix sets and kind ids are optional, but an archive without coordinates is
        // rejected.
        if (result.getXyzr() == null && result.xyz == null) {
            throw new IOException("Invalid format: ZIP archive does not contain "
                    + XYZR_ENTRY + " or " + XYZ_ENTRY + " file");
        }
        return result;
    }

    /**
     * A null or empty array is accepted. Otherwise element 0 must equal the signature word and the
     * length must be a multiple of 3, so a 7-element array with a correct signature is still
     * rejected.
     */
    public static void checkSerializedGeneratrixSets(int[] serializedGeneratrixSets) {
        if (serializedGeneratrixSets != null && serializedGeneratrixSets.length > 0) {
            if (serializedGeneratrixSets[0] != SpherePolyhedra.SERIALIZED_MAGIC_WORD) {
                throw new IllegalArgumentException("Unsupported version of serialized generatrix sets array: signature 0x"
                        + Integer.toHexString(serializedGeneratrixSets[0]) + " instead of 0x"
                        + Integer.toHexString(SpherePolyhedra.SERIALIZED_MAGIC_WORD));
            }
            if (serializedGeneratrixSets.length % RECOMMENDED_SERIALIZED_BLOCK_LENGTH != 0) {
                throw new IllegalArgumentException("Serialized generatrix sets array " +
                        "must contain 3*k elements, but its length is " + serializedGeneratrixSets.length);
            }
        }
    }

    // Note: does not close the stream!
    private static void addToZip(ZipOutputStream zipOutputStream, String fileName, byte[] data)
            throws IOException {
        // The entry name is the folder, a slash and the file name, for example
        // spherepolyhedra/xyz.dat.
        ZipEntry zipEntry = new ZipEntry(ENTRY_FOLDER + "/" + fileName);
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write(data);
        zipOutputStream.closeEntry();
    }

    // Note: does not close the stream!
    private static byte[] readFully(InputStream inputStream) throws IOException {
        // The 32 KB buffer also sets the starting size of the output buffer; the loop copies
        // chunks until read reports -1.
        byte[] buffer = new byte[32768];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(buffer.length);
        int len;
        while ((len = inputStream.read(buffer, 0, buffer.length)) > -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }

}
