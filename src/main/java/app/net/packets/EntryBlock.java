package app.net.packets;

import app.netaddr.BinaryStreams;
import p2p.session.Header;
import p2p.session.Key;

public final class EntryBlock extends Message2
{
  public P2PMessageHeader header;
  public Header payload;
  public Key nonce;
  public AddressedHeader[] entries;
  public int count;

  public EntryBlock(P2PMessageHeader mhdr,Header addr,Key nlt,AddressedHeader[] list)
    {
      count=0;
      entries=null;
      header=mhdr;
      payload=addr;
      nonce=nlt;
      if(list!=null&&list.length>0) entries=list;
    }

  protected final int computeSize()
    {
      int cnt=0;
      cnt+=header.getSize();
      cnt+=payload.getSize();
      cnt+=16;
      if(entries!=null&&entries.length>0)
        {
          cnt+=4;
          cnt+=(entries.length*entries[0].computeSize());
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
      System.arraycopy(nonce.bytes,0,d,b,16);
      b+=16;
      if(entries!=null&&entries.length>0)
        {
          b+=BinaryStreams.putInt(d,b,entries.length);
          for(int i=0;i<entries.length;i++)
            {
              System.arraycopy(entries[i].getBytes(),0,d,b,entries[i].getSize());
              b+=entries[i].getSize();
            }
        }
      return d;
    }
}
