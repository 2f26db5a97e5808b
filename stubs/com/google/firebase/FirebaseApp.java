/* Stand-in for the Firebase SDK's FirebaseApp (the SDK is not served here): the started apps of this process. */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
	private static final List<FirebaseApp> apps = new ArrayList<FirebaseApp>();
	private final FirebaseOptions options;

	private FirebaseApp(FirebaseOptions options) {
		this.options = options;
	}

	public static List<FirebaseApp> getApps(Context context) {
		return new ArrayList<FirebaseApp>(apps);
	}

	/** Starts the default app; there is one at most. */
	public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		if (!apps.isEmpty()) {
			throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
		}
		FirebaseApp app = new FirebaseApp(options);
		apps.add(app);
		return app;
	}
}
