/*
 * Holds a single shared, zero-length byte array.
 */
package uk.co.galnorio.thermalib;

class Constants {
    static final byte[] emptyBytes = new byte[0];
}
