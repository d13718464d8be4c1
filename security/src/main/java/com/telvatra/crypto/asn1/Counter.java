/*
 * Keeps a per-object debug balance: inc and dec adjust a count per key, and checkAll logs every
 * key whose count is non-zero, which exposes unmatched pairs. LOG is a compile-time false, so all
 * three methods return at once and the map stays empty.
 */
package com.telvatra.crypto.asn1;

import com.telvatra.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class Counter {
    private static final Logger LOGGER = Logger.getLogger(Counter.class);
    public static final Counter INSTANCE = new Counter();
    
    private static final boolean LOG = false;
    
    /**
     * Filled only when LOG is on; entries are never removed, and the plain HashMap is
     * unsynchronized. Keys follow the objects' own equals and hashCode.
     */
    private Map<Object, Long> map = new HashMap<>();
    
    public void inc(Object obj) {
        if (!LOG)
            return;
        long val = get(obj);
        val += 1;
        set(obj, val);
    }

    public void dec(Object obj) {
        if (!LOG)
            return;
        long val = get(obj);
        val -= 1;
        set(obj, val);
    }

    public void checkAll() {
        if (!LOG)
            return;
        for (Map.Entry<Object, Long> entry : map.entrySet()) {
            if (entry.getValue() != 0L) {
                LOGGER.debug(entry.getKey() + "=" + entry.getValue());
            }
        }
    }
    
    /**
     * Absent keys count as 0, so a first dec stores -1.
     */
    private long get(Object obj) {
        Long val = map.get(obj);
        if (null != val)
            return val;
        else
            return 0;
    }

    private void set(Object obj, long val) {
        map.put(obj, val);
    }
}
