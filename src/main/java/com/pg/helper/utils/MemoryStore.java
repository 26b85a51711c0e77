/*
 * One static ConcurrentHashMap, so the threads of every job see each other's values; callers must
 * cast what get returns.
 */
package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key/value store shared by the whole process, such as the "isJobRunning" flag that the upload
 * loops read.
 */
public final class MemoryStore {

	private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static Object get(String key) {
		return STORE.get(key);
	}

	/**
	 * ConcurrentHashMap accepts no null key or value, so putting null throws.
	 */
	public static void put(String key, Object value) {
		STORE.put(key, value);
	}
}
