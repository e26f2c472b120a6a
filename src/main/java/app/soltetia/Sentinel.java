/*
 * Declares no fields or methods, so instances carry no state.
 */
package app.soltetia;

public final class Sentinel {
}
