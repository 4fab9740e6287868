package com.dorrevik.android.base.data;

/**
 * 以字符串为键的原始数据缓存
 */
public interface Cache {

    /** @return the entry, or null when there is none */
    Entry get(String key);

    void put(String key, Entry entry);

    void remove(String key);

    /** Prepares the cache for use; called once before the first get or put. */
    void initialize();

    class Entry {
        public byte[] data;
        public String etag;
        /** Date of the response, epoch millis */
        public long serverDate;
        /** Expiry, epoch millis */
        public long ttl;
        /** Time after which a refresh is wanted, epoch millis */
        public long softTtl;

        public boolean isExpired() {
            // Only ttl counts here; softTtl is not checked. A ttl of 0 is always expired.
            return ttl < System.currentTimeMillis();
        }
    }
}
