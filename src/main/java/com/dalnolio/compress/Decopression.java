/*
 * Decodes a byte stream of three-channel integer samples into the shared static arrays rawX, rawY
 * and rawPre. The first six bytes seed three running totals. The rest is blocks, each a bit-width
 * byte followed by up to ten triples of sign-and-magnitude deltas that are added to those totals.
 * Construct with the data, call Decompress, then read results through the static getters; a later
 * instance overwrites them.
 */
package com.dalnolio.compress;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class Decopression {
    /*
        * Decopression constuctor takesa the compress data
        * decompression of compress data is by the given methood Decompress
        * @param compressData
        * */
    static char Compress_buf[];
    /**
     * Running totals for the three channels, seeded from the header and advanced by each decoded
     * delta.
     */
    int accum[] = new int[3];
    int countPt = 0;
    int Compress_buf_len = 0;
    static  int XYP_len = 0;
    /**
     * Capacity is 500000 points, and decoding stops once it is reached.
     */
    static int rawX[] = new int[500000], rawY[] = new int[500000], rawPre[] = new int[500000];
    /**
     * Read cursor: now is the byte index, and t is the bit within that byte, counting from 7 (most
     * significant) down to 0. Starting at byte 6 skips the header.
     */
    int now = 6, t = 7;
    public Decopression(byte []compressData){
        Compress_buf_len = compressData.length;
        // ISO-8859-1 maps each byte to the char of the same unsigned value 0–255.
        Compress_buf = getChars(compressData);
    }
    // getters
    public  static  int[] getRawX(){return rawX;}
    public  static  int[] getRawY(){return rawY;}
    public  static  int[] getRawPre(){return rawPre;}
    public  static  int getXYP_len(){return  XYP_len;}
    // To convert compress data into byte
    private byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("ISO-8859-1");
        CharBuffer cb = CharBuffer.allocate(chars.length + 1);
        cb.put(chars);
        cb.flip();
        ByteBuffer bb = cs.encode(cb);
        return bb.array();
    }

    // To change the data into char
    private char[] getChars(byte[] bytes) {
        Charset cs = Charset.forName("ISO-8859-1");
        ByteBuffer bb = ByteBuffer.allocate(bytes.length);
        bb.put(bytes);
        bb.flip();
        CharBuffer cb = cs.decode(bb);
        return cb.array();
    }
    //hexadecimal data
    private String toHexadecimal(byte[] digest){
        String hash = "";
        for(byte aux: digest) {
            int b = aux & 0xff;
            if (Integer.toHexString(b).length() == 1) hash += "0";
            hash += Integer.toHexString(b);
        }
        return hash;
    }
    int GetValue(int mNow, int mT) {
        // Bits past the end read as zero, so a truncated last block still yields points with zero
        // deltas.
        if (mNow >= Compress_buf_len){
            return 0;}
        if ((Compress_buf[mNow] & (1 << mT)) != 0){
            return 1;}
        else{
            return 0;}
    }

    // read one signed difference: a sign bit followed by len value bits
    int Get(int len)
    {
        if (t < 0) {
            now++;
            t = 7;
        }
        int sign=0,ret=0;
        // Sign bit 0 means positive and 1 means negative, then len magnitude bits follow, most
        // significant first; with len 3, bits 1,1,0,1 give -5.
        if (GetValue(now,t)==0) sign = 1;
        else sign = -1;
        t--;
        for (int i = 0; i < len; i++) {
            if (t < 0) {
                now++;
                t = 7;
            }
            ret = (ret << 1) + GetValue(now, t);
            t--;
        }

        return ret*(sign);
    }

    /**
     * Decodes the compressed data into the rawX, rawY and rawPre arrays
     */
    public void Decompress()
    {
        XYP_len = 0;
        // Fewer than the six header bytes yields no points.
        if (Compress_buf_len < 6) {
            countPt = 0;
            Compress_buf_len = 0;
            return;
        }
        //header, to separate xyp, needed, because everyone started from different number
        for (int i = 0; i < 3; i++) {
            // Little-endian 16-bit seed: bytes 0x10,0x02 give 0x0210 = 528.
            accum[i] = Compress_buf[i * 2] + (Compress_buf[i * 2 + 1] << 8);
        }
        //body
        while (now < Compress_buf_len && countPt < rawX.length) {
            int len = Compress_buf [now];
            now++;
            t = 7;

            // Each point consumes 3*(len+1) bits.
            for (int i = 0; i < 10 && countPt < rawX.length; i++) {
                accum[0] = accum[0] + Get(len);
                accum[1] = accum[1] + Get(len);
                accum[2] = accum[2] + Get(len);
                countPt++;
                ++XYP_len;
                for (int j = 0; j < 3; j++) {
                    char x = (char)(accum[j]&0xFF);
                    char y = (char)((accum[j]>>8)&0xFF);
                    // x + (y<<8) equals accum & 0xFFFF, so a negative total wraps: -1 is stored as
                    // 65535.
                    if (j == 0) rawX[countPt - 1] = x + (y<<8);
                    if (j == 1) rawY[countPt - 1] = x + (y<<8);
                    if (j == 2) rawPre[countPt - 1] = x + (y<<8);
                }
            }
            // Skips the unused low bits of the block's last byte, so the next length byte is read
            // byte-aligned.
            now++;
        }
        countPt=0;
        // With the length zeroed, calling Decompress again on this instance returns early and sets
        // XYP_len to 0.
        Compress_buf_len=0;
    }

}
