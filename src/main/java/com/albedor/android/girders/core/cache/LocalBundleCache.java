package com.albedor.android.girders.core.cache;

import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.io.file.AssetStorage;
import com.albedor.android.girders.core.io.file.ReadFileStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache that uses local file storage (file system or asset). The URLs that
 * should be loaded using local files are defined with a local mapping of URLs
 * to file names.
 */

public class LocalBundleCache<K> extends VoidCache<K, byte[]> {
	private static final Logger logger = LoggerFactory.getLogger(LocalBundleCache.class);

	private final String assetsDir;
	private final String baseUrl;
	private Map<String, String> localMapping;
	private ReadFileStorage localStorage;

	/**
	 * Instantiates a new LocalBundleCache.
	 * 
	 * @param assetsDir
	 *            location within assets folder where files should be loaded
	 * @param baseUrl
	 *            first part of the URL that will be replaced by the assetsDir
	 * @param localMapping
	 *            the mapping from GET parameter or URL to local file name
	 * @param localStorage
	 *            an implementation of ReadFileStorage interface
	 */
	public LocalBundleCache(String assetsDir, String baseUrl, Map<String, String> localMapping, ReadFileStorage localStorage) {
		this.assetsDir = assetsDir;
		this.baseUrl = baseUrl;
		this.localMapping = localMapping;
		this.localStorage = localStorage;
	}

	/**
	 * Instantiates a new LocalBundleCache.
	 * 
	 * @param assetsDir
	 *            location within assets folder where files should be loaded
	 * @param baseUrl
	 *            first part of the URL that will be replaced by the assetsDir
	 * @param localMappingFile
	 *            a file with the mapping from GET parameter or URL to local
	 *            file name
	 * @param assetStorage
	 *            an implementation of ReadFileStorage interface. This storage
	 *            is used to load the mapping file and the cached files
	 */
	public LocalBundleCache(String assetsDir, String baseUrl, String localMappingFile, AssetStorage assetStorage) throws IOException {
		// The mapping file is read through the same AssetStorage that later serves the bundled
		// files.
		this(assetsDir, baseUrl, loadLocalMapping(assetsDir, localMappingFile, assetStorage), assetStorage);
	}

	/**
	 * Reads the mapping file
	 * 
	 * @param assetsDir
	 *            the directory name of all files
	 * @param localMappingFile
	 *            the name of the file containing the list of &lt;url&gt; =
	 *            &lt;local_file_name&gt;
	 * @param assetStorage
	 *            the implementation of the ReadFileStorage interface used to
	 *            load the mapping
	 * @return the mapping from URL to local file name
	 * @throws IOException
	 *             if the mapping file can not be read
	 */
	public static Map<String, String> loadLocalMapping(String assetsDir, String localMappingFile, AssetStorage assetStorage) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		// With a null or empty file name the mapping stays empty, and lookups rely only on the
		// base-URL rewrite and escaping.
		if (!StringUtils.isEmpty(localMappingFile)) {
			String localMappingContent = IOUtils.readString(assetStorage.openFileInput(assetsDir + "/" + localMappingFile), "UTF-8");
			String[] lines = localMappingContent.split(System.getProperty("line.separator"));
			for (String line : lines) {
				// Splitting at the last '=' lets the URL part hold '=' from query strings, but the
				// file name cannot contain one. Example: "list?a=1 = list.json" maps "list?a=1" to
				// "list.json".
				int pos = line.lastIndexOf('=');
				// Lines without '=' or starting with it are skipped silently.
				if (pos > 0) {
					String url = line.substring(0, pos);
					String filename = line.substring(pos + 1);
					result.put(url.trim(), filename.trim());
				}
			}
		}
		return result;
	}

	@Override
	public byte[] getIfPresent(Object key) {
		// Only String keys are supported; any other key type fails fast instead of returning a
		// miss.
		if (!(key instanceof String)) {
			throw new IllegalArgumentException("The key must be String");
		}
		String path = (String) key;

		String localPath = localMapping.get(path);
		if (localPath == null) {
			// the key hasn't been found, so try the transformation
			String filenameFromUrl = path.replace(baseUrl, "");
			localPath = localMapping.get(filenameFromUrl);
			if (localPath == null) {
				localPath = escapeUrlForFilename(filenameFromUrl);
			}
		}
		// Ensures exactly one separator where neither side provides it. Example: assetsDir
		// "bundle" and "x.json" give "bundle/x.json".
		if (!assetsDir.endsWith("/") && !localPath.startsWith("/")) {
			localPath = "/" + localPath;
		}
		String fullLocalPath = assetsDir + localPath;
		return loadFromAssets(fullLocalPath);
	}

	/**
	 * Returns null when the file is missing or cannot be read, which the caller sees as a cache
	 * miss.
	 */
	private byte[] loadFromAssets(String localPath) {
		byte[] data = null;
		if (localPath != null) {
			try {
				InputStream is = localStorage.openFileInput(localPath);
				data = IOUtils.readByteArray(is);
				logger.info("File '" + localPath + "' loaded from assets");
			} catch (FileNotFoundException e) {
				logger.warn("File '" + localPath + "' not found in assets");
			} catch (IOException ioe) {
				logger.warn("Error loading file '" + localPath + "' from assets", ioe);
			}
		}
		return data;
	}

	/**
	 * Read-only cache: values come only from bundled files, so writes are dropped.
	 */
	@Override
	public void put(K key, byte[] value) {
		// you are not allowed to put stuff into a local-mapping cache
	}
	
	@Override
	public void invalidate(Object key) {
		// actually there are no data in the cache so just ignore this
	}
	
	/**
	 * Escapes an url in a way that is safe to be used as a filename.
	 * 
	 * Currently this only escape the characters '?' and '&'.
	 * 
	 * @param filename
	 *            the url part to escape
	 * @return the escaped filename
	 */
	private String escapeUrlForFilename(String filename) {
		// Each '?' and '&' becomes '_'; every other character is kept.
		return filename.replaceAll("[\\?\\&]", "_");
	}

	/**
	 * Add a mapping to the cache.
	 * 
	 * @param url
	 *            the URL used as key in the cache
	 * @param filename
	 *            the filename used
	 */
	public void addLocalMapping(String url, String filename) {
		logger.debug(String.format("Added file [%s] as pre-bundled file for URL [%s].", filename, url));
		// Trimmed like the mapping file entries. The map given to the first constructor must
		// accept put, or this call fails.
		this.localMapping.put(url.trim(), filename.trim());
	}
}
