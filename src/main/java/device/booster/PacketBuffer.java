/*
 * Holds a name, a label, sixteen string slots prefilled with empty strings, head and tail indices
 * starting at zero, and five PeerRecord slots left null.
 */
package device.booster;

import app.netaddr.PeerRecord;

public final class PacketBuffer
{

    public String name;
    public String label;
    public String values[];
    public int head;
    public int tail;
    public PeerRecord buffers[];

    public PacketBuffer()
    {
        name = "";
        label = "";
        values = new String[16];
        for(int i = 0; i < 16; i++)
            values[i] = new String("");

        head = 0;
        tail = 0;
        buffers = new PeerRecord[5];
    }
}
