/* Stand-in for the Firebase SDK's DatabaseReference (the SDK is not served here): writes at one path of the in-memory database. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	DatabaseReference(FirebaseDatabase database, List<String> path) {
		super(database, path);
	}

	public void setValue(Object value, CompletionListener listener) {
		database.write(path, value);
		database.changed();
		database.completed(this, listener);
	}

	/** Sets each listed child, whose key may be a path, and leaves the others as they are. */
	public void updateChildren(Map<String, Object> update, CompletionListener listener) {
		for (Map.Entry<String, Object> child : update.entrySet()) {
			List<String> childPath = new ArrayList<String>(path);
			childPath.addAll(Arrays.asList(child.getKey().split("/")));
			childPath.removeIf(String::isEmpty);
			database.write(childPath, child.getValue());
		}
		database.changed();
		database.completed(this, listener);
	}

	public void removeValue(CompletionListener listener) {
		setValue(null, listener);
	}
}
