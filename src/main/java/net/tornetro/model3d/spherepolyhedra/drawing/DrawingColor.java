/*
 * Holds an RGB color twice, as 0..255 doubles and as bytes, and converts it to 0..1 components, a
 * packed int and java.awt.Color. The 0..1 factory scales each component by 255 after RANGE_01.cut.
 * The packed-int path stores the 8-bit channels exactly. Getters divide by 255 on demand instead
 * of storing 0..1 values. Package code can overwrite an instance through setTo and setPackedRGB,
 * and equals and hashCode look only at the three doubles.
 */
package net.tornetro.model3d.spherepolyhedra.drawing;

import java.awt.Color;

import net.tornetro.math.Range;

public final class DrawingColor {
    // - Like java.awt.Color, but also provides access to 0..1 color component values

    private static final Range RANGE_01 = Range.valueOf(0.0, 1.0);
    private static final double INV_255 = 1.0 / 255.0;

    public static final DrawingColor BLACK = new DrawingColor(0.0, 0.0, 0.0);
    public static final DrawingColor WHITE = new DrawingColor(1.0, 1.0, 1.0);

    private double r255;
    private double g255;
    private double b255;
    /**
     * Java bytes are signed, so a channel of 200 is stored as -56; read it as 0..255 by masking
     * with 0xFF, as toIntColor does.
     */
    private byte byteR;
    private byte byteG;
    private byte byteB;

    private DrawingColor(double r, double g, double b) {
        setAll(r, g, b);
    }

    private DrawingColor(int rgb) {
        setPackedRGB(rgb);
    }

    DrawingColor(DrawingColor that) {
        setTo(that);
    }

    public static DrawingColor valueOf(double r, double g, double b) {
        return new DrawingColor(r, g, b);
    }

    public static DrawingColor valueOfPackedRGB(int color) {
        return new DrawingColor(color);
    }

    /**
     * The alpha in getRGB is lost, because setPackedRGB keeps only the low 24 bits.
     */
    public static DrawingColor valueOf(Color color) {
        return valueOfPackedRGB(color.getRGB());
    }

    public double r() {
        return r255 * INV_255;
    }

    public double g() {
        return g255 * INV_255;
    }

    public double b() {
        return b255 * INV_255;
    }

    public double r255() {
        return r255;
    }

    public double g255() {
        return g255;
    }

    public double b255() {
        return b255;
    }

    public byte byteR() {
        return byteR;
    }

    public byte byteG() {
        return byteG;
    }

    public byte byteB() {
        return byteB;
    }

    /**
     * Packs 0xRRGGBB with a zero top byte; for example, stored bytes -56, 0, -1 give 0xC800FF.
     */
    public int toIntColor() {
        return ((byteR & 0xFF) << 16)
                | ((byteG & 0xFF) << 8)
                | (byteB & 0xFF);
    }

    /**
     * java.awt.Color(int) makes an opaque color from the low 24 bits, so any alpha is not carried
     * over.
     */
    public Color toColor() {
        return new Color(toIntColor());
    }

    @Override
    public String toString() {
        return "Color [r=" + r() + ",g=" + g() + ",b=" + b() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrawingColor that = (DrawingColor) o;
        // Colors with equal bytes can still differ here: 127.2 and 127.7 both truncate to byte 127
        // but are not equal.
        return Double.compare(that.r255, r255) == 0 &&
                Double.compare(that.g255, g255) == 0 &&
                Double.compare(that.b255, b255) == 0;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(r255);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(g255);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(b255);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    void setTo(DrawingColor color) {
        this.r255 = color.r255;
        this.g255 = color.g255;
        this.b255 = color.b255;
        this.byteR = color.byteR;
        this.byteG = color.byteG;
        this.byteB = color.byteB;
    }

    void setPackedRGB(int color) {
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        this.byteR = (byte) r;
        this.byteG = (byte) g;
        this.byteB = (byte) b;
        this.r255 = r;
        this.g255 = g;
        this.b255 = b;
    }

    private void setAll(double r, double g, double b) {
        this.r255 = 255.0 * RANGE_01.cut(r);
        this.g255 = 255.0 * RANGE_01.cut(g);
        this.b255 = 255.0 * RANGE_01.cut(b);
        // The (int) cast truncates toward zero before the byte cast, so 127.9 becomes 127 and
        // 255.0 becomes the byte -1.
        this.byteR = (byte) (int) this.r255;
        this.byteG = (byte) (int) this.g255;
        this.byteB = (byte) (int) this.b255;
    }
}
