package com.albedor.android.girders.core.cache;

import com.google.common.cache.Cache;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache helpers.
 */
public final class CacheUtil {
	private static final Logger logger = LoggerFactory.getLogger(CacheUtil.class);

	private CacheUtil() {
	}

	/**
	 * Closes the cache if it can be closed. Errors are logged, never thrown.
	 */
	public static void tryCloseCache(Cache<?, ?> cache) {
		try {
			if (cache instanceof ClosableCache) {
				((ClosableCache<?, ?>) cache).close();
			} else if (cache instanceof Closeable) {
				((Closeable) cache).close();
			}
		} catch (Exception e) {
			logger.warn("Problem closing cache", e);
		}
	}
}
