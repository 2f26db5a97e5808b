/* Stand-in for the Firebase SDK's DatabaseReference (the SDK is not served here): writes at one path of the in-memory database. */
package com.google.firebase.database;

import java.util.ArrayList;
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
			database.write(FirebaseDatabase.keys(new ArrayList<String>(path), child.getKey()), child.getValue());
		}
		database.changed();
		database.completed(this, listener);
	}

	public void removeValue(CompletionListener listener) {
		setValue(null, listener);
	}
}
