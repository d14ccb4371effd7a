/*
 * Immutable fact for the example rules, holding one whole-number temperature that is fixed at
 * construction and read back through its getter.
 */
package org.ow2.jasmine.rules.example;

/**
 * A fact for the example rules: a temperature reading.
 */
public class Temperature {
    /** The degrees. */
    private final int degrees;

    /**
     * Constructor.
     * @param degrees The degrees.
     */
    public Temperature(final int degrees) {
        this.degrees = degrees;
    }

    /**
     * @return The degrees.
     */
    public int getDegrees() {
        return this.degrees;
    }
}
