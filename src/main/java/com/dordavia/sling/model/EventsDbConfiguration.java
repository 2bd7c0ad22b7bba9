package com.dordavia.sling.model;

/** The Firebase project the bot events are written to (the config database's eventsDbConfiguration). */
public class EventsDbConfiguration {

    private String projectId;
    private String apiKey;
    private String appId;
    private String dbUrl;

    public String getProjectId() {
        return projectId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getDbUrl() {
        return dbUrl;
    }
}
