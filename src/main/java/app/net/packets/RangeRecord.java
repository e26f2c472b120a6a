package app.net.packets;

import app.netaddr.BinaryStreams;

public final class RangeRecord extends Message2
{
  public RecordHeader header;
  public long start;
  public long end;

  public RangeRecord(RecordHeader mc,long s,long e)
    {
      header=mc;
      start=s;
      end=e;
    }

  protected final int computeSize()
    {
      int cnt=0;
      cnt+=header.getSize();
      cnt+=4;
      cnt+=4;
      return cnt;
    }

  protected final byte[] serialize()
    {
      byte d[]=new byte[getSize()];
      int b=0;
      System.arraycopy(header.getBytes(),0,d,b,header.getSize());
      b+=header.getSize();
      b+=BinaryStreams.putInt(d,b,start);
      b+=BinaryStreams.putInt(d,b,end);
      return d;
    }
}
