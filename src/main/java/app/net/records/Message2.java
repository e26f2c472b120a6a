/*
 * Empty abstract base in this package that extends the packets package's Message2, shared by the
 * record types here.
 */
package app.net.records;

abstract public class Message2 extends app.net.packets.Message2 {
}
