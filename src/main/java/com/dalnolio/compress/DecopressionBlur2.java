/*
 * Turns a compressed byte stream into three integer series stored in the static arrays rawX, rawY
 * and rawPre, with their count in xypLen. Bytes 0-5 hold three little-endian 16-bit start values.
 * Each block after them holds one width byte and ten records of three signed deltas, which
 * Decompress adds to running totals. Get and GetValue read those deltas bit by bit through now and
 * bitIndex, and the static buffer and arrays are shared by every instance.
 */
package com.dalnolio.compress;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class DecopressionBlur2 {
    int[]values=new int[23];
    int countPt =0;
    int compressBufLen =22;
    static int xypLen =0;
    /**
     * A capacity of 500000 bounds how many records one Decompress can store; a later run
     * overwrites from index 0 and leaves older entries beyond xypLen in place.
     */
    static int[]rawX=new int[500000];
    static int[]rawY=new int[500000];
    static int[]rawPre=new int[500000];

    int now =6;
    static char[] compressBuf;
    /**
     * Counts down from 7, so the bits of each byte are read most significant first.
     */
    int bitIndex =7;

    public DecopressionBlur2(byte[] thebyte) {

        compressBufLen = thebyte.length;
        // ISO-8859-1 turns each byte into the char of the same unsigned value, so byte 0xC8
        // becomes char 200 for the later bit tests.
        compressBuf = getChars(thebyte);

    }

    private byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("ISO-8859-1");
        CharBuffer cb = CharBuffer.allocate(chars.length+1);
        cb.put(chars);
        cb.flip();
        ByteBuffer bb = cs.encode(cb);
        return bb.array();
    }
    private char[] getChars(byte[] bytes)
    {
        Charset cs = Charset.forName("ISO-8859-1");

        ByteBuffer bb = ByteBuffer.allocate( bytes.length );
        bb.put( bytes );
        bb.flip();

        CharBuffer cb = cs.decode( bb );
        return  cb.array();
    }
    private String toHexadecimal(byte[] digest){

        String hash = "";
        for(byte aux : digest) {
            int b = aux & 0xff;
            if (Integer.toHexString(b).length() == 1) hash += "0";
            hash += Integer.toHexString(b);
        }
        return hash;

    }

    private int bufAt(int index)
    {
        return (index>=0&&index<compressBuf.length)?compressBuf[index]:0;
    }

    int GetValue(int mNow,int mT)
    {

        // Out-of-range positions read as 0, so a block cut off at the end of the data still yields
        // all ten records.
        if(mNow<0||mNow>=compressBufLen||mNow>=compressBuf.length)return 0;
        if( (compressBuf[mNow]&(1<<mT))!=0)
            return 1;
        else
            return 0;
    }
    public static int[] getRawX()
    {
        return rawX;
    }

    public static int[] getRawY()
    {
        return rawY;
    }
    public static int[] getRawPre()
    {

        return  rawPre;
    }
    public static int getXYP_len()
    {

        return xypLen;
    }

    // Reads a sign bit followed by len magnitude bits
    int Get(int len)
    {

        // Moves to the next byte only when a bit is needed, so after a full byte now stays on it.
        // With len 2 and bits 1,1,0 the sign is -1 and the magnitude is 10 binary, returning -2.
        if(bitIndex<0)
        {
            now++;
            bitIndex=7;
        }
        int sign=0;
        int ret=0;
        if(GetValue(now,bitIndex)==0)  sign=1;
        else   sign=-1;
        bitIndex--;
        for (int i=0;i<len;i++)
        {
            if(bitIndex<0)
            {
                now++;
                bitIndex=7;
            }
            ret=(ret<<1)+GetValue(now,bitIndex);
            bitIndex--;
        }

        return ret*sign;
    }
    public void Decompress()
    {
        xypLen =0;
        for (int i=0;i<3;++i)
        {
            // Bytes 0x10 and 0x27 give 0x2710 = 10000; any missing header byte counts as 0 through
            // bufAt.
            values[i]=bufAt(i*2)+(bufAt(i*2+1)<<8);
        }

        while(true)
        {

            if(now>= compressBufLen)
            {

                // These resets make a repeated Decompress on this instance return immediately,
                // with xypLen at 0.
                countPt =0;
                compressBufLen =0;
                return;
            }
            else
            {
                int len=compressBuf[now];

                now++;
                bitIndex=7;
                for(int i=0;i<10;++i)
                {
                    if(countPt>=rawX.length)
                    {
                        now=compressBufLen;
                        break;
                    }
                    values[0]+=Get(len);
                    values[1]+=Get(len);
                    values[2]+=Get(len);
                    countPt++;
                    xypLen++;
                    for(int j=0;j<3;j++)
                    {
                        // Rebuilding the value from its low and high bytes keeps the total mod
                        // 65536, so -1 is stored as 65535 and 70000 as 4464.
                        char x=(char)(values[j]&0xff);
                        char y=(char)((values[j]>>8)&0xff);
                        if(j==0)
                            rawX[countPt-1] = (x+(y<<8));
                        if(j==1)
                            rawY[countPt-1] = (x+(y<<8));
                        if(j==2)
                            rawPre[countPt-1] = (x+(y<<8));
                    }
                }
                // Moves past the byte holding the last bit used. Each block spends 30*(len+1)
                // bits, so len 3 ends on a byte edge after 15 bytes, while len 4 leaves 2 bits of
                // its 19th byte unused.
                now++;
            }
        }

    }
}
