package app.net.packets;

import app.net.records.MicroTime;
import app.netaddr.BinaryStreams;

public final class OffsetRecord extends Message2
{
  public RecordHeader header;
  public long offset;

  public OffsetRecord(MicroTime mc)
    {
      header=new RecordHeader(0);
      header.index=getSize();
      offset=0xFFFFFFFFL&mc.micros;
    }

  public OffsetRecord(long initial)
    {
      header=new RecordHeader(0);
      header.index=getSize();
      offset=0xFFFFFFFFL&initial;
    }

  public OffsetRecord(RecordHeader r,long addr)
    {
      header=r;
      offset=addr;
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
      b+=header.getSize();
      b+=BinaryStreams.putInt(d,b,offset);
      return d;
    }
}
