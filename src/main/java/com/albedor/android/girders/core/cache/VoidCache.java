/*
 * Stands in for a Guava cache when nothing should be kept. Reads always miss, writes and
 * invalidations do nothing, and size and stats stay at zero. get always runs the loader, so each
 * call pays the full loading cost.
 */
package com.albedor.android.girders.core.cache;

import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * A cache that keeps nothing: lookups miss, writes are dropped and get loads the value every time.
 */
public class VoidCache<K, V> implements ClosableCache<K, V> {

	@Override
	public V getIfPresent(Object key) {
		return null;
	}

	@Override
	public V get(K key, Callable<? extends V> loader) throws ExecutionException {
		try {
			// The loader runs on every call because no value is ever kept. Any exception it
			// throws, checked or unchecked, comes back wrapped in an ExecutionException.
			return loader.call();
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
	}

	@Override
	public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
		return ImmutableMap.of();
	}

	@Override
	public void put(K key, V value) {
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
	}

	@Override
	public void invalidate(Object key) {
	}

	@Override
	public void invalidateAll(Iterable<?> keys) {
	}

	@Override
	public void invalidateAll() {
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public CacheStats stats() {
		return new CacheStats(0, 0, 0, 0, 0, 0);
	}

	@Override
	public ConcurrentMap<K, V> asMap() {
		// A new empty map on each call, so entries put into it never reach the cache or a later
		// call.
		return new ConcurrentHashMap<K, V>();
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void close() {
	}
}
