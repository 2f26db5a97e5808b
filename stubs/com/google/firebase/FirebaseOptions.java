/* Stand-in for the Firebase SDK's FirebaseOptions (the SDK is not served here): the app's Firebase settings. */
package com.google.firebase;

public final class FirebaseOptions {
	private final String apiKey, applicationId, storageBucket, projectId, databaseUrl;

	private FirebaseOptions(Builder b) {
		apiKey = b.apiKey;
		applicationId = b.applicationId;
		storageBucket = b.storageBucket;
		projectId = b.projectId;
		databaseUrl = b.databaseUrl;
	}

	public static final class Builder {
		private String apiKey, applicationId, storageBucket, projectId, databaseUrl;

		public Builder setApiKey(String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setStorageBucket(String storageBucket) {
			this.storageBucket = storageBucket;
			return this;
		}

		public Builder setProjectId(String projectId) {
			this.projectId = projectId;
			return this;
		}

		public Builder setDatabaseUrl(String databaseUrl) {
			this.databaseUrl = databaseUrl;
			return this;
		}

		/**
		 * build accepts missing settings here, while the Firebase SDK's build throws when the
		 * application ID is not set.
		 */
		public FirebaseOptions build() {
			return new FirebaseOptions(this);
		}
	}
}
