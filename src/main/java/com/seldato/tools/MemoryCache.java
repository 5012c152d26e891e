package com.seldato.tools;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The image loader's in-memory bitmap cache: bitmaps by URL, the least recently used dropped once
 * the bitmaps held pass a quarter of the heap the VM allows.
 */
public class MemoryCache {

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true));
	private long size = 0;
	private final long limit = Runtime.getRuntime().maxMemory() / 4;

	public Bitmap get(String id) {
		return cache.get(id);
	}

	public void put(String id, Bitmap bitmap) {
		synchronized (cache) {
			Bitmap old = cache.put(id, bitmap);
			if (old != null)
				size -= old.getByteCount();
			size += bitmap.getByteCount();
			java.util.Iterator<Map.Entry<String, Bitmap>> entries = cache.entrySet().iterator();
			while (size > limit && entries.hasNext()) {
				size -= entries.next().getValue().getByteCount();
				entries.remove();
			}
		}
	}

	public void clear() {
		synchronized (cache) {
			cache.clear();
			size = 0;
		}
	}
}
