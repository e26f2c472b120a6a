/*
 * Holds session-wide objects and creates BoosterControllers. openRequest numbers each new
 * controller by how many were created before it, starting at 0, gives it the Transport and keeps
 * it in pending. The other fields start null except stats.
 */
package device.booster;

import app.hava.Transport;
import app.soltetia.Sentinel;
import app.soltetia.SlaveRequest;
import app.netaddr.LockHolder;

import java.util.Vector;

public final class SessionState
{

    Vector pending;
    public LockHolder stats;
    public Object lock;
    public SlaveRequest listener;
    public Sentinel handler;
    public Object owner;

    public SessionState()
    {
        pending = new Vector(0);
        stats = new LockHolder();
        lock = null;
        listener = null;
        handler = null;
        owner = null;
    }

    public final BoosterController openRequest(Transport transport)
    {
        BoosterController boostercontroller = new BoosterController(pending.size(), transport);
        pending.addElement(boostercontroller);
        return boostercontroller;
    }
}
