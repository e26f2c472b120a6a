package app.net.packets;

import app.netaddr.BinaryStreams;

public final class CounterRecord extends Message2
{
  public P2PMessageHeader header;
  public long value;

  public CounterRecord(P2PMessageHeader mh,long mc)
    {
      header=mh;
      value=mc;
    }

  protected final int computeSize()
    {
      int cnt=0;
      cnt+=header.getSize();
      cnt+=4;
      return cnt;
    }

  protected final byte[] serialize()
    {
      byte d[]=new byte[getSize()];
      int b=0;
      System.arraycopy(header.getBytes(),0,d,b,header.getSize());
      BinaryStreams.putInt(d,b+header.getSize(),value);
      return d;
    }
}
