package com.albedor.android.girders.core.cache;

import com.google.common.cache.Cache;

/**
 * A cache that holds resources to release when it is no longer used.
 */
public interface ClosableCache<K, V> extends Cache<K, V> {

	void close();
}
