package app.net.packets;

import p2p.session.Header;
import p2p.session.Nonce;

public final class FileSection
{
  public P2PMessageHeader header;
  public Header body;
  public Nonce salt;
  public AddressedHeader trailer;
  public Message2 records[];
    
  public FileSection(P2PMessageHeader mhdr,Header addr,Nonce key,AddressedHeader addr2,Message2 list[])
    {
      header=mhdr;
      body=addr;
      salt=key;
      trailer=addr2;
      records=list;
    }
}
