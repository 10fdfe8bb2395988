/*
 * Base for the fixed-size records of the text cache: each subclass reports its byte size and reads
 * or writes its fields at the file's current position. The helpers store int and long values as 4
 * and 8 bytes, least significant byte first, and swallow I/O errors by printing them.
 */
package com.evsalio.background.module.localplayer;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class ZDecoderTxtCacheBase {
    /**
     * Must equal the number of bytes that readObject and writeObject move, because record offsets
     * in the cache are computed from it.
     */
    public abstract int sizeof();
    public abstract void readObject(RandomAccessFile raf);
    public abstract void writeObject(RandomAccessFile raf);

    /**
     * The int is boxed to Integer, so i2b returns 4 bytes; writeLong passes a Long and gets 8
     * bytes.
     */
    public void writeInt(RandomAccessFile raf, int v)  {
        try {
            raf.write(i2b(v));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeLong(RandomAccessFile raf, long v)  {
        try {
            raf.write(i2b(v));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the value least significant byte first, so bytes 02 01 00 00 give 0x0102. A short
     * read or an I/O error yields 0.
     */
    public int readInt(RandomAccessFile raf)  {
        int r=0;
        byte bs[]=new byte[Integer.SIZE/Byte.SIZE];
        try {
            if(bs.length==raf.read(bs))
                for(int i=0;i<bs.length;i++)r|=(0xff & bs[i])<<(i*Byte.SIZE);
            else System.out.println("2err");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Same layout as readInt over 8 bytes; each byte is widened to long before shifting so that
     * shifts of 32 and above keep their bits.
     */
    public long readLong(RandomAccessFile raf)  {
        long r=0;
        byte bs[]=new byte[Long.SIZE/Byte.SIZE];
        try {
            if(bs.length==raf.read(bs))
                for(int i=0;i<bs.length;i++)r|=((long)(0xff & bs[i]))<<(i*Byte.SIZE);
            else System.out.println("3err");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return r;
    }

    // little-endian encoding of an Integer or Long
    private byte[] i2b(Number v){
        int vv;
        long vvv;
        byte b[]=null;
        if(v!=null) {
            if (v instanceof Integer){
                vv=v.intValue();
                b = new byte[Integer.SIZE / Byte.SIZE];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) (vv & 0xff);
                    vv >>= Byte.SIZE;
                    // Stopping once the rest is zero leaves the later bytes at their initial zero,
                    // so the full width is still produced. A negative value stays negative under
                    // >>= and fills every byte; for example, -1 gives all 0xff.
                    if (vv == 0) break;
                }
            }
            else if(v instanceof Long){
                vvv=v.longValue();
                b = new byte[Long.SIZE / Byte.SIZE];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) (vvv & 0xff);
                    vvv >>= Byte.SIZE;
                    if (vvv == 0) break;
                }
            }
            else System.out.println("3err");


        }
        return b;
    }


}
