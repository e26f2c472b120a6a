package app.net.packets;

import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public final class RawRecord extends Message2
{
  public RecordHeader header;
  public byte data[];

  private RawRecord(RecordHeader r,byte initial[])
    {
      data=initial;
      header=r;
    }

  public static RawRecord readFrom(DataInputStream in,RecordHeader r)
    {
      byte buffer[];
      buffer=new byte[16];
      try
        {
          in.read(buffer);
        }
      catch(IOException e) { buffer=null; Logger.logException(e);}
      return(new RawRecord(r,buffer));
    }

  protected final int computeSize()
    {
      return 0;
    }

  protected final byte[] serialize()
    {
      return null;
    }
}
