// Stands in for okhttputils' cache mode enum (com.lzy.okhttputils.cache.CacheMode).
package com.lzy.okhttputils.cache;

public enum CacheMode {
    /** Network first; on failure the last good body of the cache key is delivered. */
    REQUEST_FAILED_READ_CACHE,
    /** The cached body (if any) is delivered first, then the network answer. */
    FIRST_CACHE_THEN_REQUEST
}
