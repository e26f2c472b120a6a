/*
 * Maps a long to a channel from its bits above the low twelve: 0 to 10 and 20 pass through, so
 * 0x3005 gives 3. An input of 0, a value of 15 and anything else give -1.
 */
package app.remote.protocol;

public final class ChannelMapper {

    public static int toChannel(long l) {

        long triple = l;

        long lowTriple = (triple & ~0xfffL) >> 12;

        if (triple == 0 || lowTriple == 0xf) {
            return -1;
        }


        if (lowTriple >= 0 && lowTriple < 11) {
            return (int) lowTriple;
        } else if (lowTriple == 20) {
            return 20;
        } else {
            return -1;
        }
    }
}
