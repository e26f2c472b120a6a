package app.net.packets;

import p2p.session.Header;

public final class EntryGroup
{
  public P2PMessageHeader header;
  public Header body;
  public AddressedHeader footer;
  public Message2[] records;
    
  public EntryGroup(P2PMessageHeader mhdr,Header addr,AddressedHeader addr2,Message2 list[])
    {
      header=mhdr;
      body=addr;
      footer=addr2;
      records=list;
    }
}
