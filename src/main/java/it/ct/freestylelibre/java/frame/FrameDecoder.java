/*
 * The contract for turning a received frame of int values into a decoded byte array.
 */
package it.ct.freestylelibre.java.frame;

public interface FrameDecoder {

    byte[] decode(int[] data);

}
