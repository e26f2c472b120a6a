/*
 * Mutable microsecond timestamp with differences, offsets and copying.
 */
package app.net.records;

public final class MicroTime {
    public long micros;

    public MicroTime() {
        this.micros = 0;
    }

    private MicroTime(long micros) {
    	this.micros = micros;
    }

    public final void setNow() {
    	// Takes the wall clock in microseconds and keeps only the low 32 bits, so the value lies
    	// in 0 to 4294967295.
    	this.micros = (System.currentTimeMillis() * 1000) & 0xFFFFFFFFL;
    }

    public final long microsSince(MicroTime time) {
    	return this.micros - time.micros;
    }

    /**
     * Integer division truncates, so a difference of 1999 microseconds gives 1 ms.
     */
    public final long millisSince(MicroTime time) {
    	return (this.micros - time.micros) / 1000L;
    }

    public final void addMicros(long micros) {
    	this.micros += micros;
    }

    public final Object clone() {
        return new MicroTime(this.micros);
    }
}
