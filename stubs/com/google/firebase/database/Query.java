/*
 * Stand-in for the Firebase SDK's Query (the SDK is not served here): orders the children of its node
 * of the in-memory database, keeps those within its bounds, then the first or last n of them.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

public class Query {
	private static final String BY_PRIORITY = ".priority", BY_KEY = ".key", BY_VALUE = ".value";

	/** A value that the children are compared with in the query's order, and which results of that comparison keep a child. */
	private record Bound(Object value, IntPredicate keep) {}

	final FirebaseDatabase database;
	final List<String> path;
	private String order = BY_PRIORITY;
	private final List<Bound> bounds = new ArrayList<Bound>();
	private int first = -1, last = -1;

	Query(FirebaseDatabase database, List<String> path) {
		this.database = database;
		this.path = path;
	}

	private Query copy() {
		Query query = new Query(database, path);
		query.order = order;
		query.bounds.addAll(bounds);
		query.first = first;
		query.last = last;
		return query;
	}

	/**
	 * A later order call replaces the earlier one here, whereas the Firebase SDK throws
	 * IllegalArgumentException when a second order is set on a query.
	 */
	private Query orderBy(String order) {
		Query query = copy();
		query.order = order;
		return query;
	}

	/**
	 * Bounds pile up here and a child must pass all of them, so two start bounds narrow to the
	 * tighter one; the Firebase SDK throws on a second start, end or equalTo.
	 */
	private Query bound(Object value, IntPredicate keep) {
		Query query = copy();
		query.bounds.add(new Bound(value, keep));
		return query;
	}

	public Query orderByKey() { return orderBy(BY_KEY); }
	public Query orderByValue() { return orderBy(BY_VALUE); }
	public Query orderByChild(String path) { return orderBy(path); }
	public Query orderByPriority() { return orderBy(BY_PRIORITY); }

	/**
	 * Any limit is taken here: 0 keeps no child, a negative value means no limit, and both limits
	 * may be set, first applied before last. The Firebase SDK throws IllegalArgumentException for
	 * a limit below 1 or for a second limit.
	 */
	public Query limitToFirst(int limit) {
		Query query = copy();
		query.first = limit;
		return query;
	}

	public Query limitToLast(int limit) {
		Query query = copy();
		query.last = limit;
		return query;
	}

	public Query startAt(boolean value) { return bound(value, c -> c >= 0); }
	public Query startAt(String value) { return bound(value, c -> c >= 0); }
	public Query startAt(double value) { return bound(value, c -> c >= 0); }
	public Query startAfter(boolean value) { return bound(value, c -> c > 0); }
	public Query startAfter(String value) { return bound(value, c -> c > 0); }
	public Query startAfter(double value) { return bound(value, c -> c > 0); }
	public Query endAt(boolean value) { return bound(value, c -> c <= 0); }
	public Query endAt(String value) { return bound(value, c -> c <= 0); }
	public Query endAt(double value) { return bound(value, c -> c <= 0); }
	public Query endBefore(boolean value) { return bound(value, c -> c < 0); }
	public Query endBefore(String value) { return bound(value, c -> c < 0); }
	public Query endBefore(double value) { return bound(value, c -> c < 0); }
	public Query equalTo(boolean value) { return bound(value, c -> c == 0); }
	public Query equalTo(String value) { return bound(value, c -> c == 0); }
	public Query equalTo(double value) { return bound(value, c -> c == 0); }

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		listener.onDataChange(new DataSnapshot(result()));
	}

	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		database.listen(this, listener);
		return listener;
	}

	public void removeEventListener(ValueEventListener listener) {
		database.stopListening(listener);
	}

	/** The node at the path, or where it has children, just the children that the query keeps, in its order. */
	Object result() {
		Object node = database.read(path);
		if (!(node instanceof Map)) {
			return node;
		}
		List<Map.Entry<String, Object>> children = new ArrayList<Map.Entry<String, Object>>();
		for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
			children.add(Map.entry((String) child.getKey(), child.getValue()));
		}
		children.sort((a, b) -> {
			int c = order.equals(BY_KEY) ? 0 : compareValues(sortValue(a), sortValue(b));
			return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
		});
		for (Bound bound : bounds) {
			children.removeIf(child -> !bound.keep.test(order.equals(BY_KEY)
					? compareKeys(child.getKey(), String.valueOf(bound.value)) : compareValues(sortValue(child), bound.value)));
		}
		if (first >= 0) {
			children = children.subList(0, Math.min(first, children.size()));
		}
		if (last >= 0) {
			children = children.subList(Math.max(0, children.size() - last), children.size());
		}
		Map<String, Object> kept = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> child : children) {
			kept.put(child.getKey(), child.getValue());
		}
		return kept.isEmpty() ? null : kept;
	}

	/** No child has a priority here, so priority order is key order. */
	private Object sortValue(Map.Entry<String, Object> child) {
		if (order.equals(BY_PRIORITY)) {
			return null;
		}
		Object value = child.getValue();
		if (!order.equals(BY_VALUE)) {
			for (String key : order.split("/")) {
				value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
			}
		}
		return value;
	}

	/** Null first, then false, true, numbers ascending, strings as text, objects last. */
	private static int compareValues(Object a, Object b) {
		int c = Integer.compare(rank(a), rank(b));
		if (c != 0) {
			return c;
		}
		if (a instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a instanceof String ? ((String) a).compareTo((String) b) : 0;
	}

	private static int rank(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 2 : 1;
		}
		return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
	}

	/** Keys that read as 32-bit integers first, by number, then the others as text. */
	private static int compareKeys(String a, String b) {
		Integer x = asInteger(a), y = asInteger(b);
		if (x != null && y != null) {
			return Integer.compare(x, y);
		}
		if (x != null || y != null) {
			return x != null ? -1 : 1;
		}
		return a.compareTo(b);
	}

	static Integer asInteger(String key) {
		try {
			return key.matches("-?(0|[1-9][0-9]*)") ? Integer.valueOf(key) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
