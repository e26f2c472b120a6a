package app.net.packets;

import app.log.Logger;
import app.netaddr.BinaryStreams;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecordHeader extends Message2
{
  public int type;
  public int flags;
  public int index;

  public RecordHeader(int addr)
    {
      type=addr;
    }

  public final int computeSize()
    {
      return(4);
    }

  public final byte[] serialize()
    {
      byte d[]=new byte[computeSize()];
      BinaryStreams.putUnsignedByte(d,0,(short)type);
      BinaryStreams.putUnsignedByte(d,1,(short)flags);
      BinaryStreams.putChar(d,2,(char)index);
      return d;
    }

  public static Message2[] readAll(DataInputStream in)
    {
      Vector items=new Vector();
      try
        {
          while(in.available()>0)
            {
              short type;
              short flags;
              char index;
              RecordHeader r;
              type=BinaryStreams.readUnsignedByte(in);
              flags=BinaryStreams.readUnsignedByte(in);
              index=BinaryStreams.readChar(in);
              r=new RecordHeader((int)type);
              r.flags=(int)flags;
              r.index=(int)index;
              Message2 result=null;
              switch(r.type)
                {
                  case 0:
                    {
                      long value;
                      value=BinaryStreams.readInt(in);
                      result=new OffsetRecord(r,value);
                      break;
                    }
                  case 1:
                    {
                      result=HashedRecord.readFrom(in,r);
                      break;
                    }
                  case 2:
                    {
                      result=RawRecord.readFrom(in,r);
                      break;
                    }
                  case 3:
                    {
                      long begin,end;
                      begin=BinaryStreams.readInt(in);
                      end=BinaryStreams.readInt(in);
                      result=new RangeRecord(r,begin,end);
                      break;
                    }
                }
              items.addElement(result);
            }
        }
      catch(IOException e) { Logger.logException(e);}
      if(items.size()>0)
      {
        Message2 array[]=new Message2[items.size()];
        for(int i=0;i<items.size();i++) array[i]=(Message2)items.elementAt(i);
        return array;
      }
      return null;
    }

  public static Message2 findById(Message2 records[],int id)
    {
      if(records!=null)
        {
          for(int i=0;i<records.length;i++)
            {
              if(records[i] instanceof OffsetRecord)
                {
                  if((((OffsetRecord)records[i]).header.type)==id) return records[i];
                }
              else if(records[i] instanceof RangeRecord)
                {
                  if((((RangeRecord)records[i]).header.type)==id) return records[i];
                }
              else if(records[i] instanceof HashedRecord)
                {
                  if((((HashedRecord)records[i]).header.type)==id) return records[i];
                }
              else if(records[i] instanceof RawRecord)
                {
                  if((((RawRecord)records[i]).header.type)==id) return records[i];
                }
            }
        }
      return null;
    }
}
