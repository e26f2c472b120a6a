package app.net.packets;

import app.log.Logger;
import app.log.Md5Digest;
import p2p.session.PeerKey;
import p2p.session.Key;
import p2p.session.Nonce;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class HashedRecord extends Message2
{
  public RecordHeader header;
  public Key salt;
  public Nonce firstKey;
  public Nonce secondKey;
  public byte digest[];

  public HashedRecord(Key hash,Nonce n1,Nonce n2,byte input[])
    {
      header=new RecordHeader(1);
      salt=hash;
      firstKey=n1;
      secondKey=n2;
      header.index=getSize();
      digest=computeDigest(input);
    }

  private HashedRecord(RecordHeader r,Key hash,Nonce n1,Nonce n2,byte salt[])
    {
      header=r;
      this.salt=hash;
      firstKey=n1;
      secondKey=n2;
      header.index=getSize();
      digest=salt;
    }

  private byte[] computeDigest(byte input[])
    {
      // the record's own 16 digest bytes are left out of the hashed data
      byte digest[]=new byte[getSize()+input.length-16];
      int b=0;
      byte subset[]=header.getBytes();
      System.arraycopy(subset,0,digest,b,subset.length);
      b+=subset.length;
      System.arraycopy(salt.bytes,0,digest,b,salt.bytes.length);
      b+=salt.bytes.length;
      System.arraycopy(firstKey.bytes,0,digest,b,firstKey.bytes.length);
      b+=firstKey.bytes.length;
      System.arraycopy(secondKey.bytes,0,digest,b,secondKey.bytes.length);
      b+=secondKey.bytes.length;
      System.arraycopy(input,0,digest,b,input.length);
      return Md5Digest.md5Bytes(digest);
    }

  public final int computeSize()
    {
      int cnt=0;
      cnt+=header.getSize();
      cnt+=16;
      cnt+=16;
      cnt+=16;
      cnt+=16;
      return cnt;
    }

  public final byte[] serialize()
    {
      byte d[]=new byte[computeSize()];
      int b=0;
      byte subset[]=header.getBytes();
      System.arraycopy(subset,0,d,b,subset.length);
      b+=subset.length;
      System.arraycopy(salt.bytes,0,d,b,salt.bytes.length);
      b+=salt.bytes.length;
      System.arraycopy(firstKey.bytes,0,d,b,firstKey.bytes.length);
      b+=firstKey.bytes.length;
      System.arraycopy(secondKey.bytes,0,d,b,secondKey.bytes.length);
      b+=secondKey.bytes.length;
      System.arraycopy(digest,0,d,b,digest.length);
      return d;
    }

  public static HashedRecord readFrom(DataInputStream in,RecordHeader r)
    {
      Key hash;
      Nonce n1;
      Nonce n2;
      byte digest[];
      hash=Key.read(in);
      n1=Nonce.read(in);
      n2=Nonce.read(in);
      digest=new byte[16];
      try
        {
          in.read(digest);
        }
      catch(IOException e) { digest=null; Logger.logException(e);}
      return(new HashedRecord(r,hash,n1,n2,digest));
    }

  public final int findMatch(PeerKey[] candidates)
    {
      byte buffer[]=new byte[16];
      System.arraycopy(digest,0,buffer,0,digest.length);
      for(int i=0;i<candidates.length;i++)
        {
          if(!salt.equals(candidates[i].key))
            {
              if(Arrays.equals(buffer,computeDigest(candidates[i].value)))
                return(i);
            }
        }
      return(-1);
    }
}
