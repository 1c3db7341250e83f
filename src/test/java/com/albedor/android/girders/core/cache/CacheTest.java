/*
 * Tests TwoLevelCache, which puts one cache in front of another, and LocalBundleCache, which
 * answers URL keys from files in a folder. Each test gets fresh Guava caches as the two levels, so
 * after going through the combined cache it can inspect each level directly.
 */
package com.albedor.android.girders.core.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.albedor.android.girders.core.io.file.FsFileStorage;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stats are recorded so that the combined stats can be checked; without recordStats Guava
     * counts nothing.
     */
    private final Cache<String, String> level1 = CacheBuilder.newBuilder().recordStats().build();
    private final Cache<String, String> level2 = CacheBuilder.newBuilder().recordStats().build();
    private final TwoLevelCache<String, String> cache = new TwoLevelCache<>(level1, level2);

    @Test
    public void twoLevelCacheWritesBothAndCopiesLevel2HitsUp() throws Exception {
        // put writes through to both levels. A level-2 hit is copied into level 1, both for single
        // gets and for getAllPresent, which leaves out keys that neither level has.
        cache.put("a", "A");
        assertEquals("A", level1.getIfPresent("a"));
        assertEquals("A", level2.getIfPresent("a"));

        level2.put("b", "B");
        assertEquals("B", cache.getIfPresent("b"));
        assertEquals("B", level1.getIfPresent("b"));

        level2.put("c", "C");
        assertEquals(Map.of("a", "A", "c", "C"), cache.getAllPresent(List.of("a", "c", "x")));
        assertEquals("C", level1.getIfPresent("c"));

        // The loader counts its calls. The second get returns D1 again, so the loaded value was
        // stored and the loader ran only once.
        AtomicInteger loads = new AtomicInteger();
        Callable<String> loader = () -> "D" + loads.incrementAndGet();
        assertEquals("D1", cache.get("d", loader));
        assertEquals("D1", cache.get("d", loader));
        assertEquals("D1", level1.getIfPresent("d"));
        assertEquals("D1", level2.getIfPresent("d"));

        // invalidate removes the key from both levels, leaving b, c and d, hence a size of 3.
        cache.invalidate("a");
        assertNull(level1.getIfPresent("a"));
        assertNull(level2.getIfPresent("a"));
        assertEquals(3, cache.size());
    }

    @Test
    public void twoLevelCacheRules() throws Exception {
        // stats: hits of both levels, the rest from level 2
        level1.put("a", "A");
        level1.getIfPresent("a");
        level2.getIfPresent("x");
        // Level 1's hit on "a" and level 2's miss on "x" count as one each.
        assertEquals(1, cache.stats().hitCount());
        assertEquals(1, cache.stats().missCount());

        // a failing loader's exception reaches the caller
        assertEquals(IOException.class, assertThrows(ExecutionException.class, () -> cache.get("e", () -> {
            throw new IOException();
        })).getCause().getClass());

        // closing closes a closable level
        AtomicInteger closed = new AtomicInteger();
        // With a VoidCache as its only level nothing is kept: get still returns the loader's
        // value, yet getIfPresent afterwards finds nothing.
        TwoLevelCache<String, String> single = new TwoLevelCache<>(new VoidCache<String, String>() {
            @Override
            public void close() {
                closed.incrementAndGet();
            }
        });
        assertEquals("v", single.get("k", () -> "v"));
        assertNull(single.getIfPresent("k"));
        single.close();
        assertEquals(1, closed.get());
    }

    @Test
    public void localBundleCacheServesBundledFilesByUrl() throws Exception {
        // The mapping turns a path into a file name, and a URL on the configured host is first cut
        // down to its path. Unmapped URLs fall back to a name built from path and query, so
        // /lines?id=1&x=2 reads the file lines_id=1_x=2.
        File dir = temp.newFolder("bundle");
        Files.write(new File(dir, "stations.json").toPath(), "[]".getBytes(UTF_8));
        Files.write(new File(dir, "lines_id=1_x=2").toPath(), "{}".getBytes(UTF_8));
        Map<String, String> mapping = new HashMap<>();
        mapping.put("/v2/stations", "stations.json");
        LocalBundleCache<String> bundle = new LocalBundleCache<>(dir.getPath(), "http://host", mapping, new FsFileStorage());

        assertArrayEquals("[]".getBytes(UTF_8), bundle.getIfPresent("/v2/stations"));
        assertArrayEquals("[]".getBytes(UTF_8), bundle.getIfPresent("http://host/v2/stations"));
        assertArrayEquals("{}".getBytes(UTF_8), bundle.getIfPresent("http://host/lines?id=1&x=2"));
        // The bundle is read-only: put is ignored, while get on a missing key still returns the
        // loader's value.
        assertNull(bundle.getIfPresent("http://host/missing"));
        bundle.put("http://host/missing", new byte[1]);
        assertNull(bundle.getIfPresent("http://host/missing"));
        assertArrayEquals(new byte[2], bundle.get("http://host/missing", () -> new byte[2]));
        // A key that is not a string is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> bundle.getIfPresent(1));
    }
}
