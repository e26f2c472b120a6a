package p2p.session;

import app.log.FrameUtils;
import app.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

public final class Nonce {
    public Nonce() {
        this.bytes = new byte[16];
        this.randomize();
    }

    public final void randomize() {
        Random rand = new SecureRandom();
        byte[] data = new byte[16];

        int i;
        for (i = 0; i < 16; ++i) {
            data[i] = (byte) rand.nextInt(256);
        }

        this.bytes = data;
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < this.bytes.length; ++i) {
            if ((this.bytes[i] & 255) < 16) {
                sb.append('0');
            }

            sb.append(Integer.toHexString(this.bytes[i] & 255) + " ");
        }

        return sb.toString();
    }

    public static Nonce read(DataInputStream dataStream) {
        byte[] data = new byte[16];

        try {
            dataStream.read(data);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }

        Nonce nonce = new Nonce(data);
        return nonce;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Nonce) {
            Nonce otherNonce = (Nonce) obj;
            int i = 0;

            while (i < this.bytes.length) {
                if (this.bytes[i] == otherNonce.bytes[i]) {
                    ++i;
                } else {
                    return false;
                }
            }

            return true;
        } else {
            return super.equals(obj);
        }
    }

    private Nonce(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final Object clone() {
        return new Nonce(FrameUtils.copyBytes(this.bytes));
    }

    public byte[] bytes;
}
