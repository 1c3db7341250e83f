/*
 * Puts a required first-level cache and an optional second-level cache behind one Guava Cache
 * interface. Every operation is wrapped in a Function and handed to a Protector whose protectee is
 * the pair of caches, so the caches are touched only inside those functions. Reads check level 1
 * first and copy level-2 hits into level 1. Writes go to level 1 and then level 2, while
 * invalidation, cleanup and closing handle level 2 before level 1. Most methods wait on the
 * returned future and turn any failure into a log entry plus null, zero or no effect; get instead
 * rethrows loader failures, and getAsync returns the future without waiting.
 */
package com.albedor.android.girders.core.cache;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.albedor.android.girders.core.concurrent.dispatch.Function;
import com.albedor.android.girders.core.concurrent.dispatch.GirdersFuture;
import com.albedor.android.girders.core.concurrent.dispatch.Protector;
import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two level cache implementation. The larger cache (lvl2) is used to store and
 * return data.
 * <ul>
 * <li>At first, the smaller cache (lvl1) is requested. If the request fails, then the larger cache is
 * requested</li>
 * <li>If the larger cache returns a result, then result is stored in the first level cache</li>
 * </ul>
 * <p>
 * When closing this cache, a tryClose is performed on both caches
 * 
 * @see CacheUtil#tryCloseCache
 * 
 * @param <K>
 *            the type of keys maintained by this cache
 * @param <V>
 *            the type of mapped values
 */
public class TwoLevelCache<K, V> implements ClosableCache<K, V>, ThreadSafe{
	private static final Logger logger = LoggerFactory.getLogger(TwoLevelCache.class);
	
	/**
	 * Cache instances, protected within a inner class and set into the {@link #protector}
	 */
	private class ProtectedCaches {
		/**
		 * Null-checked only by the two-cache constructor; the single-cache constructor passes it
		 * through unchecked, and tryClose is the only code that tests it for null.
		 */
		private Cache<K, V> level1Cache;
		/**
		 * Null means single-level mode; each function tests it before use and then works on level
		 * 1 alone.
		 */
		private Cache<K, V> level2Cache;

		public ProtectedCaches(Cache<K, V> level1Cache, Cache<K, V> level2Cache) {
			this.level1Cache = level1Cache;
			this.level2Cache = level2Cache;
		}
	}

	/**
	 * The protector that holds the ProtectedCaches and performs otherwise dangerous method calls like the methods
	 * of this class.
	 */
	private Protector<ProtectedCaches> protector;
	
	
	/**
	 * Constructor: for smaller memory cached and a persistence layer.
	 * 
	 * @param level1Cache
	 *            first level cache
	 * @param level2Cache optional
	 *            second level persistence layer
	 */
	public TwoLevelCache(Cache<K, V> level1Cache, Cache<K, V> level2Cache) {
		// Only level 1 is checked, because a null level 2 is a valid choice that selects
		// single-level behaviour.
		Preconditions.checkNotNull(level1Cache);
		final ProtectedCaches protectedCaches = new ProtectedCaches(level1Cache, level2Cache);
		
		// The protectee is captured once at construction, so every later call works on this same
		// ProtectedCaches instance.
		this.protector = new Protector<ProtectedCaches>(){

			@Override
			protected ProtectedCaches getProtectee() {
				return protectedCaches;
			}
			
		};
	}
	
	/**
	 * Optional constructor: for only smaller memory cache.
	 * 
	 * @param level1Cache
	 *            first level cache
	 */
	public TwoLevelCache(ClosableCache<K, V> level1Cache) {
		// Unlike the two-cache constructor, level 1 is not null-checked here and level 2 is fixed
		// to null.
		final ProtectedCaches protectedCaches = new ProtectedCaches(level1Cache, null);
		
		this.protector = new Protector<ProtectedCaches>(){

			@Override
			protected ProtectedCaches getProtectee() {
				return protectedCaches;
			}
			
		};
	}

	/**
	 * Reads level 1 first; on a miss with a level 2 present, a level-2 hit is also put into level
	 * 1, so the next lookup of that key is served by level 1.
	 */
	@Override
	public V getIfPresent(final Object key) {
		V result = null;
		
		try{
			GirdersFuture<V> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, V>(){

				@Override
				public V call(ProtectedCaches input) {
					V val = input.level1Cache.getIfPresent(key);
					if (val == null && input.level2Cache != null) {
						val = input.level2Cache.getIfPresent(key);
						if (val != null) {
							// The cast is unchecked because getIfPresent accepts any Object while
							// put requires K.
							input.level1Cache.put((K)key, val);
						}
					}
					return val;
				}
			});
			
			// Interruption or any failure is logged and reported as null, which callers cannot
			// tell apart from a plain miss.
			result = future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing getIfPresent", e);
		}
		
		return result;
	}

	@Override
	public V get(final K key, final Callable<? extends V> valueLoader) throws ExecutionException {
		V result = null;
		
		try{
			// Loader failures reach the caller as the level caches throw them: ExecutionException
			// for a checked exception, UncheckedExecutionException for an unchecked one.
			result = protector.call(new Function<TwoLevelCache<K,V>.ProtectedCaches, V>() {

				@Override
				public V call(TwoLevelCache<K, V>.ProtectedCaches input) throws ExecutionException {
					// Uses protector.call, which hands back the value itself rather than a future,
					// so get blocks until the load finishes.
					return loadValueWithLoader(key, valueLoader, input);
				}
			});
		}catch(ExecutionException e){
			// An ExecutionException cause is rethrown as it is, then any unchecked cause; only
			// when the cause is neither is the outer exception rethrown.
			Throwables.throwIfInstanceOf(e.getCause(), ExecutionException.class);
			Throwables.throwIfUnchecked(e.getCause());
			throw e;
		}catch(Exception e){
			// Any other exception from protector.call is logged, and null is returned instead of
			// being thrown.
			logger.warn("Problem executing get", e);
		}
		return result;
	}
	
	/**
	 * Always loads the value asynchronously
	 * 
	 * @param key
	 *            the key of the value
	 * @param valueLoader
	 *            the loader used if the value is not cached
	 * @return the future of the value, or null if the call could not be started
	 * @throws ExecutionException
	 */
	public GirdersFuture<V> getAsync(final K key, final Callable<? extends V> valueLoader) throws ExecutionException {
		GirdersFuture<V> future = null;
		
		try{
			// Unlike get, the future is returned without waiting, so only a RuntimeException
			// raised by protector.execute itself is caught here.
			future = protector.execute(new Function<TwoLevelCache<K,V>.ProtectedCaches, V>() {

				@Override
				public V call(TwoLevelCache<K, V>.ProtectedCaches input) throws ExecutionException {
					return loadValueWithLoader(key, valueLoader, input);
				}
			});
		}catch(RuntimeException e){
			logger.warn("Problem executing getAsync", e);
		}
		
		return future;
	}
	
	/**
	 * Method to load a value using the given loader.
	 * 
	 * @param key
	 *            the key of the value
	 * @param valueLoader
	 *            the loader used if the value is not cached
	 * @param input
	 *            the protected caches
	 * @return the value
	 * @throws ExecutionException
	 */
	private static <K,V> V loadValueWithLoader(K key, Callable<? extends V> valueLoader, TwoLevelCache<K, V>.ProtectedCaches input) throws ExecutionException{
		// With two levels the loader goes to level 2, so a new value is stored there first and
		// then copied into level 1; with one level, level 1 runs the loader and stores the value
		// itself. Example: a key missing from both levels is loaded by level2Cache.get and then
		// put into level 1.
		V result = input.level1Cache.getIfPresent(key);
		if (result == null) {
			if (input.level2Cache != null) {
				result = input.level2Cache.getIfPresent(key);
				if (result == null) {
					result = input.level2Cache.get(key, valueLoader);
				}
				// Runs after both a level-2 hit and a fresh load, so level 1 always ends up
				// holding the value that level 2 returned.
				input.level1Cache.put(key, result);
			} else {
				result = input.level1Cache.get(key, valueLoader);
			}
		}
		return result;
	}

	@Override
	public ImmutableMap<K, V> getAllPresent(final Iterable<?> keys) {
		ImmutableMap<K, V> result = null;
		
		try{
			GirdersFuture<ImmutableMap<K, V>> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, ImmutableMap<K, V>>(){
				@Override
				public ImmutableMap<K, V> call(ProtectedCaches input) {
					// When level 1 found some keys, level 2 is asked only for the remaining ones,
					// and its hits are copied into level 1 and merged in. Example: for keys a, b
					// and c, with a in level 1 and b in level 2, notFoundInLvl1 is [b, c], level 2
					// returns {b}, and the result is {a, b}.
					ImmutableMap<K, V> result = input.level1Cache.getAllPresent(keys);
					if (input.level2Cache != null) {
						if (result != null && !result.isEmpty()) {
							List<Object> notFoundInLvl1 = Lists.<Object>newArrayList(keys);
							Iterables.removeAll(notFoundInLvl1, result.keySet());
							ImmutableMap<K, V> resultFromLvl2 = input.level2Cache.getAllPresent(notFoundInLvl1);
							input.level1Cache.putAll(resultFromLvl2);
							// The builder rejects duplicate keys; removing the level-1 keys first
							// keeps the two maps disjoint as long as level 2 returns only keys it
							// was asked for.
							result = ImmutableMap.<K, V>builder().putAll(result).putAll(resultFromLvl2).build();
						} else {
							// When level 1 found nothing, level 2 is asked for every key, and its
							// hits are returned without being copied into level 1.
							result = input.level2Cache.getAllPresent(keys);
						}
					}
					return result;
				}
			});
			// On failure the method returns null, not an empty map.
			result = future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing getAllPresent", e);
		}
		
		return result;
	}

	@Override
	public void put(final K key, final V value) {
		try{
			GirdersFuture<Void> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Void>(){

				@Override
				public Void call(ProtectedCaches input) {
					// Level 1 is written first; if it throws, the level-2 write is skipped and the
					// error is only logged.
					input.level1Cache.put(key, value);
					if (input.level2Cache != null) {
						input.level2Cache.put(key, value);
					}
					return null;
				}
				
			});
			// Waiting on the result makes put return only after the function has run.
			future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing put", e);
		}
	}

	@Override
	public void putAll(final Map<? extends K, ? extends V> m) {
		try{
			GirdersFuture<Void> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Void>(){

				@Override
				public Void call(ProtectedCaches input) {
					// Same order and failure handling as put: level 1 first, then level 2.
					input.level1Cache.putAll(m);
					if (input.level2Cache != null) {
						input.level2Cache.putAll(m);
					}
					return null;
				}
				
			});
			future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing put", e);
		}
	}

	@Override
	public void invalidate(final Object key) {
		try{
			GirdersFuture<Void> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Void>(){

				@Override
				public Void call(ProtectedCaches input) {
					// Level 2 is invalidated before level 1, the reverse of the write order.
					if (input.level2Cache != null) {
						input.level2Cache.invalidate(key);
					}
					input.level1Cache.invalidate(key);
					return null;
				}
				
			});
			future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing invalidate", e);
		}
	}

	@Override
	public void invalidateAll(final Iterable<?> keys) {
		try{
			GirdersFuture<Void> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Void>(){

				@Override
				public Void call(ProtectedCaches input) {
					if (input.level2Cache != null) {
						input.level2Cache.invalidateAll(keys);
					}
					input.level1Cache.invalidateAll(keys);
					return null;
				}
				
			});
			future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing invalidateAll", e);
		}
	}

	@Override
	public void invalidateAll() {
		try{
			GirdersFuture<Void> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Void>(){

				@Override
				public Void call(ProtectedCaches input) {
					if (input.level2Cache != null) {
						input.level2Cache.invalidateAll();
					}
					input.level1Cache.invalidateAll();
					return null;
				}
				
			});
			future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing invalidateAll", e);
		}
	}

	@Override
	public long size() {
		long result = 0;
		
		try{
			GirdersFuture<Long> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Long>(){

				@Override
				public Long call(ProtectedCaches input) {
					// Level 1 is not added in, so a two-level cache reports the count of level 2
					// alone.
					return input.level2Cache != null ? input.level2Cache.size() : input.level1Cache.size();
				}	
			});
			result =future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing size", e);
		}
		
		// Stays 0 when the call fails.
		return result;
	}

	@Override
	public CacheStats stats() {
		CacheStats result = null;
		
		try{
			GirdersFuture<CacheStats> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, CacheStats>(){

				@Override
				public CacheStats call(ProtectedCaches input) {
					// With two levels, hits are summed from both caches while misses, loads, load
					// time and evictions come from level 2 alone. Example: level 1 with 5 hits,
					// and level 2 with 3 hits and 2 misses, give 8 hits and 2 misses.
					CacheStats result = null;
					if (input.level2Cache != null) {
						CacheStats lvl1Stats = null;
						CacheStats lvl2Stats = null;

						try {
							lvl1Stats = input.level1Cache.stats();
						} catch (RuntimeException e) {
							logger.warn("Level 1 cache did not provide stats", e);
						}
						try {
							lvl2Stats = input.level2Cache.stats();
						} catch (RuntimeException e) {
							// A failure in one level still yields the other level's stats; only
							// when both fail is the exception rethrown, caught outside, logged,
							// and turned into a null result.
							if (lvl1Stats != null) {
								logger.warn("Level 2 cache did not provide stats", e);
							} else {
								logger.error("Both caches did not provide stats.", e);
								throw e;
							}
						}

						if (lvl1Stats != null && lvl2Stats != null) {
							return new CacheStats(lvl1Stats.hitCount() + lvl2Stats.hitCount(),
									lvl2Stats.missCount(),
									lvl2Stats.loadSuccessCount(),
									lvl2Stats.loadExceptionCount(),
									lvl2Stats.totalLoadTime(),
									lvl2Stats.evictionCount());
						} else if (lvl1Stats != null) {
							return lvl1Stats;
						} else if (lvl2Stats != null) {
							return lvl2Stats;
						}
					}
					// Reached when there is no level 2, and also when both levels returned null
					// stats without throwing.
					result =input.level1Cache.stats();
					return result;
				}	
			});
			result =future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing stats", e);
		}
		
		return result;
	}

	@Override
	public ConcurrentMap<K, V> asMap() {
		ConcurrentMap<K, V> result = null;
		
		try{
			GirdersFuture<ConcurrentMap<K, V>> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, ConcurrentMap<K, V>>(){

				@Override
				public ConcurrentMap<K, V> call(ProtectedCaches input) {
					ConcurrentMap<K, V> result = null;
					if (input.level2Cache != null) {
						ConcurrentMap<K, V> lvl2Map = null;
						ConcurrentMap<K, V> lvl1Map = null;

						try {
							// Level 2 is read first so that level 1, read second, can decide
							// whether a failure is fatal.
							lvl2Map = input.level2Cache.asMap();
						} catch (RuntimeException e) {
							logger.warn("Level 2 cache can not be converted to map", e);
						}
						try {
							lvl1Map = input.level1Cache.asMap();
						} catch (RuntimeException e) {
							// A level-1 failure is tolerated when level 2 gave a map; if both
							// fail, the exception is rethrown and asMap returns null.
							if (lvl2Map != null) {
								logger.warn("Level 1 cache can not be converted to map", e);
							} else {
								logger.error("Both caches can not be converted to maps.", e);
								throw e;
							}
						}

						// Level 1 entries are written over level 2 entries with the same key in
						// the returned map, a copy, so the level 2 cache itself is not changed.
						if (lvl2Map != null) {
							if (lvl1Map != null) {
								lvl2Map = new ConcurrentHashMap<K, V>(lvl2Map);
								lvl2Map.putAll(lvl1Map);
							}
							// When level 1 gave no map, the level-2 map is returned as level 2
							// provided it, without copying.
							result = lvl2Map;
						} else {
							result =  lvl1Map;
						}
					}else{
						// With no level 2, level 1's own map is returned directly.
						result = input.level1Cache.asMap();
					}
					
					return result;
				}	
			});
			result =future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing asMap", e);
		}
		
		return result;
	}

	@Override
	public void cleanUp() {
		try{
			GirdersFuture<Void> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Void>(){

				@Override
				public Void call(ProtectedCaches input) {
					// Level 2 is cleaned before level 1, the same order as invalidation.
					if (input.level2Cache != null) {
						input.level2Cache.cleanUp();
					}
					input.level1Cache.cleanUp();
					return null;
				}
				
			});
			future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			logger.warn("Problem executing cleanUp", e);
		}
	}
	
	@Override
	public void close() {
		// Closing goes through tryClose, so a close failure is logged rather than thrown.
		tryClose();
	}
	
	public void tryClose(){
		try{
			GirdersFuture<Void> future = protector.execute(new Function<TwoLevelCache<K, V>.ProtectedCaches, Void>(){

				@Override
				public Void call(ProtectedCaches input) {
					// Level 2 is closed before level 1, and a null level is skipped.
					if (input.level2Cache != null) {
						CacheUtil.tryCloseCache(input.level2Cache);
					}
					if (input.level1Cache != null) {
						CacheUtil.tryCloseCache(input.level1Cache);
					}
					return null;
				}
				
			});
			future.getResult();
		}catch(RuntimeException | InterruptedException | ExecutionException e){
			// Logged at error level, unlike the warnings in the other operations, and not
			// rethrown.
			logger.error("Problem executing tryClose", e);
		}
		
		
	}
}
