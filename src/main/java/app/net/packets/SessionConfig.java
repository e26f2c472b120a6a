package app.net.packets;

import app.netaddr.PeerRecord;

public final class SessionConfig
{
  public String name;
  public String path;
  public int type;
  public PeerRecord key;
  public PeerRecord salt;
  public String tags[];
  public String extras[];
  public int width;
  public int height;
  public int depth;
  public int limit;
  public boolean enabled;
}
