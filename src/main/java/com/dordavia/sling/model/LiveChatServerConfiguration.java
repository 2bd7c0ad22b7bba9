package com.dordavia.sling.model;

/** One live-chat server: the Firebase project holding its chats, and the chat server's API key. */
public class LiveChatServerConfiguration {

    private String projectId;
    private String apiKey;
    private String appId;
    private String dbUrl;
    private String xApiKey;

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

    public String getxApiKey() {
        return xApiKey;
    }
}
