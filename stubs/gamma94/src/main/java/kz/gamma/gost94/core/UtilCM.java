/*
 * Part of the GAMMA94 stand-in: byte helpers of the binary key store.
 */
package kz.gamma.gost94.core;

public final class UtilCM {

    private UtilCM() {
    }

    /** Copies len bytes of data from off in reverse order. */
    public static byte[] inverseCopyByte(byte[] data, int off, int len) {
        byte[] res = new byte[len];
        for (int i = 0; i < len; i++) {
            res[i] = data[off + len - 1 - i];
        }
        return res;
    }
}
