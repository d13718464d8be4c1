/*
 * Fans every write and close out to a list of registered streams, in the order they were added.
 * Writes go through an array snapshot of that list, built on first use and discarded by any add or
 * remove, so repeated writes do not copy the list.
 */
package com.telvatra.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MultiOutputStream extends OutputStream {
    private final List<OutputStream> list = new ArrayList<OutputStream>();
    /**
     * Array copy of list used by the write and close methods; null means it must be rebuilt from
     * list on next use.
     */
    private OutputStream[] listCache = null;

    private OutputStream[] getList() {
        if (listCache == null) {
            listCache = new OutputStream[list.size()];
            listCache = list.toArray(listCache);
        }
        return listCache;
    }

    @Override
    public void write(int b) throws IOException {
        OutputStream[] eh = getList();
        for (int i = 0; i < eh.length; i++)
            eh[i].write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        OutputStream[] eh = getList();
        for (int i = 0; i < eh.length; i++)
            eh[i].write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        OutputStream[] eh = getList();
        for (int i = 0; i < eh.length; i++)
            eh[i].write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        for (OutputStream stream : getList())
            stream.close();
        super.close();
    }

    public boolean addStream(OutputStream stream) {
        // Duplicates are judged with equals, so adding the same stream twice returns false and
        // leaves the list unchanged.
        if (!list.contains(stream)) {
            listCache = null;
            list.add(stream);
            return true;
        }
        return false;
    }

    /**
     * Only the first equal entry is removed; with no match nothing changes and false is returned.
     */
    public boolean removeStream(OutputStream stream) {
        int index = list.indexOf(stream);
        if (index != -1) {
            listCache = null;
            list.remove(index);
            return true;
        } else
            return false;
    }
}
