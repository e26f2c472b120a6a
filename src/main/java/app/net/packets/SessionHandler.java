package app.net.packets;

import app.net.records.AbstractTransport;
import p2p.session.CipherCore;
import p2p.session.Packet;
import p2p.session.PacketListener;

import java.io.DataInputStream;

public final class SessionHandler extends AbstractTransport implements PacketListener
{
  public CipherCore engine;

  public SessionHandler(SessionConfig config)
    {
      engine=new CipherCore(config.salt,config.name,config.path,this);
      engine.context=this;
      if(config.key!=null&&config.key.address.numericValue!=0) engine.options.secondaryPeer=config.key;
      if(config.width!=0) engine.setAddresses(config.tags,config.extras,config.width);
      engine.options.portNumber=config.height;
      engine.options.sessionId=config.depth;
      if(config.limit!=0)
        {
          engine.options.flags=config.limit;
        }
      if(config.type==0) engine.startListen();
      else
        {
          engine.options.connected=config.enabled;
          engine.startSession(1);
        }
      type=1;
    }

  public final boolean isReady()
    {
      if(engine.getStatus()[0]==4) return(true);
      return(false);
    }

  public final void start()
    {
      engine.close();
      if(engine.options.connected) engine.startSession(1);
    }

  public final void stop()
    {
    }

  public final void close() { }

  public final void flush()
    {
      engine.close();
      engine.release();
    }

  public final int process(Packet data,int options)
    {
      engine.sendPacket(data);
      return 0;
    }

  public final void onSessionEvent() { }

  public final void onPayload(DataInputStream in,Packet p)
    {
      if(listener!=null&&payload!=null) listener.onPacket(p,payload,in);
    }
  
  public final int[] getSlots()
    {
      return engine.getStatus();
    }
  
  public final int getStatus()
    {
      return (engine.peerPort!=null) ? engine.peerPort.peers[0].port : 0;
    }
  
  public final int getBufferSize()
    {
      return 1024;
    }
  
  public final void onConnected(boolean tag)
    {
      enabled=tag;
    }
}
