/*
 * InputStream that copies every byte it reads from is into os, so anything reading it also records
 * or forwards the data; end of stream (-1) writes nothing, and close closes both through
 * FileUtils.safeClose.
 */
package com.telvatra.crypto.asn1;

import com.telvatra.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultiInputStream extends InputStream {
    InputStream is;
    OutputStream os;

    public MultiInputStream(InputStream is, OutputStream os) {
        this.os = os;
        this.is = is;
    }

    @Override
    public int read() throws IOException {
        int val = is.read();
        if (val != -1)
            os.write(val);
        return val;
    }
    @Override
    public int read(byte[] buf) throws IOException {
        int res = is.read(buf);
        if (res != -1)
        os.write(buf, 0, res);
        return res;
    }
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Only the res bytes actually read, starting at off, are copied.
        int res = is.read(b, off, len);
        if (res != -1)
        os.write(b, off, res);
        return res;
    }

    @Override
    public void close() throws IOException {
        super.close();
        FileUtils.safeClose(is, "is");
        FileUtils.safeClose(os, "os");
    }
}
