/*
 * Holder of eight public int fields, rateA to rateH, each starting at zero.
 */
package app.remote.protocol;

public final class Rates {

    public int rateH = 0;
    public int rateG = 0;
    public int rateF = 0;
    public int rateE = 0;
    public int rateD = 0;
    public int rateC = 0;
    public int rateB = 0;
    public int rateA = 0;
}
