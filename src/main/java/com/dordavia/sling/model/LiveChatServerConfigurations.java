package com.dordavia.sling.model;

/** The live-chat servers, as the config database's liveChatServerConfiguration node holds them. */
public class LiveChatServerConfigurations {

    private LiveChatServerConfiguration live;
    private LiveChatServerConfiguration archive;

    public LiveChatServerConfiguration getLive() {
        return live;
    }

    public LiveChatServerConfiguration getArchive() {
        return archive;
    }
}
