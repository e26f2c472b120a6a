package app.net.packets;

public final class RecordGroup
{
  public P2PMessageHeader header;
  public Message2[] records;

  public RecordGroup(P2PMessageHeader mhdr,Message2[] items)
    {
      header=mhdr;
      records=items;
    }
}
