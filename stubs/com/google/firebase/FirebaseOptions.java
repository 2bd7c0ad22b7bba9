/*
 * Stand-in for com.google.firebase.FirebaseOptions (Firebase core): the settings a FirebaseApp is
 * made with.
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String databaseUrl;
    private final String projectId;

    private FirebaseOptions(Builder builder) {
        databaseUrl = builder.databaseUrl;
        projectId = builder.projectId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public static final class Builder {

        private String databaseUrl;
        private String projectId;

        /** The key and the application id matter to Firebase's servers alone; here they are not kept. */
        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
