package app.net.packets;

import app.netaddr.BinaryStreams;
import p2p.session.Header;

public final class LinkRecord extends Message2
{
  public P2PMessageHeader header;
  public Header payload;
  public AddressedHeader trailer;
  public AddressedHeader[] entries;
  public long checksum;

  public LinkRecord(P2PMessageHeader mhdr,Header addr,AddressedHeader addr2)
    {
      header=mhdr;
      payload=addr;
      trailer=addr2;
    }

  protected final int computeSize()
    {
      int cnt=0;
      cnt+=header.getSize();
      cnt+=payload.getSize();
      cnt+=trailer.getSize();
      cnt+=4;
      if(entries!=null)
        {
          for(int i=0;i<entries.length;i++) { cnt+=entries[i].getSize(); }
        }
      return cnt;
    }

  protected final byte[] serialize()
    {
      byte d[]=new byte[getSize()];
      int b=0;
      System.arraycopy(header.getBytes(),0,d,b,header.getSize());
      b+=header.getSize();
      System.arraycopy(payload.getBytes(),0,d,b,payload.getSize());
      b+=payload.getSize();
      System.arraycopy(trailer.getBytes(),0,d,b,trailer.getSize());
      b+=trailer.getSize();
      b+=BinaryStreams.putInt(d,b,checksum);
      if(entries!=null)
        {
          for(int i=0;i<entries.length;i++)
            {
              System.arraycopy(entries[i].getBytes(),0,d,b,entries[i].getSize());
              b+=entries[i].getSize();
            }
        }
      return d;
    }
}
