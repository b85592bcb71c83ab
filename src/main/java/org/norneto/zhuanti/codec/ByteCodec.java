package org.norneto.zhuanti.codec;

import android.util.Base64;

/**
 * The encoding of the dictionary's detail blobs: Base64 text of the UTF-8 JSON.
 */
public class ByteCodec {

    public static byte[] decode(byte[] data, int offset, int length) {
        return Base64.decode(data, offset, length, Base64.DEFAULT);
    }
}
