/*
 * Stand-in for the Firebase SDK's FirebaseDatabase and its Realtime Database server (neither can be had
 * here): one in-memory tree of nodes, where a node is a map of keys to nodes and a leaf is a String,
 * Boolean, Long or Double. It applies writes, tells value listeners of changes, and holds completion
 * listeners while offline. Callbacks run at once, on the caller's thread.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
	private static final Map<FirebaseApp, FirebaseDatabase> instances = new HashMap<FirebaseApp, FirebaseDatabase>();

	private Object root;
	private boolean online = true, used;
	private final List<Runnable> waitingCompletions = new ArrayList<Runnable>();
	private final Map<ValueEventListener, Query> listeners = new LinkedHashMap<ValueEventListener, Query>();
	private final Map<ValueEventListener, Object> heard = new HashMap<ValueEventListener, Object>();

	public static FirebaseDatabase getInstance() {
		List<FirebaseApp> apps = FirebaseApp.getApps(null);
		if (apps.isEmpty()) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
		}
		return instances.computeIfAbsent(apps.get(0), app -> new FirebaseDatabase());
	}

	public DatabaseReference getReference(String path) {
		used = true;
		// Any text becomes keys here, whereas the Firebase SDK throws DatabaseException for a path
		// holding '.', '#', '$', '[' or ']'.
		return new DatabaseReference(this, keys(new ArrayList<String>(), path));
	}

	/** Adds the keys of a path, which are joined by '/', to the list. */
	static List<String> keys(List<String> list, String path) {
		list.addAll(Arrays.asList(path.split("/")));
		list.removeIf(String::isEmpty);
		return list;
	}

	public void goOnline() {
		used = true;
		online = true;
		List<Runnable> completions = new ArrayList<Runnable>(waitingCompletions);
		waitingCompletions.clear();
		completions.forEach(Runnable::run);
	}

	public void goOffline() {
		used = true;
		online = false;
	}

	/**
	 * isEnabled is ignored in this stub, so nothing is kept on disk or restored later, unlike the
	 * Firebase SDK with persistence on.
	 */
	public void setPersistenceEnabled(boolean isEnabled) {
		if (used) {
			throw new IllegalStateException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
		}
	}

	Object read(List<String> path) {
		Object node = root;
		for (String key : path) {
			node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
		}
		return node;
	}

	/** Puts the value at the path; null, an empty map or an empty list removes the node, and a parent left empty goes too. */
	void write(List<String> path, Object value) {
		root = put(root, path, 0, normalize(value));
	}

	private static Object put(Object node, List<String> path, int depth, Object value) {
		if (depth == path.size()) {
			return value;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		if (node instanceof Map) {
			for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
				map.put((String) child.getKey(), child.getValue());
			}
		}
		String key = path.get(depth);
		Object child = put(map.get(key), path, depth + 1, value);
		if (child == null) {
			map.remove(key);
		} else {
			map.put(key, child);
		}
		return map.isEmpty() ? null : map;
	}

	private static Object normalize(Object value) {
		if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
		}
		if (!(value instanceof Map || value instanceof List)) {
			return value;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				map.put(String.valueOf(i), normalize(list.get(i)));
			}
		} else {
			for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(child.getKey()), normalize(child.getValue()));
			}
		}
		map.values().removeIf(Objects::isNull);
		return map.isEmpty() ? null : map;
	}

	/** Tells each value listener whose query's result the last writes changed. */
	void changed() {
		for (Map.Entry<ValueEventListener, Query> listener : new ArrayList<Map.Entry<ValueEventListener, Query>>(listeners.entrySet())) {
			Object result = listener.getValue().result();
			if (!Objects.equals(result, heard.get(listener.getKey()))) {
				heard.put(listener.getKey(), result);
				listener.getKey().onDataChange(new DataSnapshot(result));
			}
		}
	}

	void listen(Query query, ValueEventListener listener) {
		listeners.put(listener, query);
		Object result = query.result();
		heard.put(listener, result);
		listener.onDataChange(new DataSnapshot(result));
	}

	void stopListening(ValueEventListener listener) {
		listeners.remove(listener);
	}

	/** A write's completion listener hears of it at once while online, and on goOnline otherwise. */
	void completed(final DatabaseReference reference, final DatabaseReference.CompletionListener listener) {
		if (listener == null) {
			return;
		}
		Runnable completion = () -> listener.onComplete(null, reference);
		if (online) {
			completion.run();
		} else {
			waitingCompletions.add(completion);
		}
	}
}
