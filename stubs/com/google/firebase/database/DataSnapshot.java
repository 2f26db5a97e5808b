/*
 * Stand-in for the Firebase SDK's DataSnapshot (the SDK is not served here): a node of the in-memory
 * database as Java values. A node whose keys are all whole numbers from 0 up and fill more than half
 * of 0..the largest comes back as an ArrayList, any other node as a HashMap.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {
	private final Object node;

	DataSnapshot(Object node) {
		this.node = node;
	}

	public Object getValue() {
		return value(node);
	}

	/** No priorities are set here, so the export format is the plain value. */
	public Object getValue(boolean useExportFormat) {
		return value(node);
	}

	private static Object value(Object node) {
		if (!(node instanceof Map)) {
			return node;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		boolean wholeNumberKeys = true;
		int largest = -1;
		for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
			String key = (String) child.getKey();
			map.put(key, value(child.getValue()));
			Integer index = Query.asInteger(key);
			if (index == null || index < 0) {
				wholeNumberKeys = false;
			} else {
				largest = Math.max(largest, index);
			}
		}
		if (!wholeNumberKeys || 2 * map.size() <= largest + 1) {
			return map;
		}
		ArrayList<Object> list = new ArrayList<Object>(Collections.nCopies(largest + 1, null));
		for (Map.Entry<String, Object> child : map.entrySet()) {
			list.set(Integer.parseInt(child.getKey()), child.getValue());
		}
		return list;
	}
}
