/*
 * Keeps app settings in step with a Firebase Realtime Database tree under <appId>/production and
 * caches each value where the rest of the app reads it. Each sync method marks its node keepSynced
 * and attaches a value listener at most once. A listener field guards that attach, and the
 * listener's own onCancelled clears the field so a later sync call can attach again. The base URL
 * and upgrade data go to PreferenceStore. Live-chat, events-database and storage settings are held
 * in fields whose setters restart chat, re-run the events controller's init or reinitialise
 * TransferManager. Storage settings prefer a per-group node and fall back to a shared default node
 * while the group node is empty.
 */
package com.dordavia.sling.livechat;

import android.util.Log;

import com.dordavia.sling.model.EventsDbConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.util.AppUtils;
import com.dordavia.sling.util.FirebaseInitializer;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.shared.core.logging.Logger;

public class AppConfigurationController {
    /**
     * Created eagerly when the class loads, so the constructor's database setup has run before any
     * caller can reach getInstance.
     */
    private static AppConfigurationController instance = new AppConfigurationController();
    /**
     * Static, yet assigned by the instance constructor; every reference built by
     * getConfigReference comes from this one database.
     */
    private static FirebaseDatabase firebaseDatabase;
    private BaseUrlListener baseUrlListener;
    private LiveChatServerConfigListener liveChatServerListener;
    private EventsDbConfigListener eventsDbListener;
    private AppUpgradeListener appUpgradeListener;
    private DefaultStorageConfigListener defaultStorageListener;
    private GroupIdStorageConfigListener groupIdStorageListener;
    private UtterStorageConfiguration storageConfiguration;
    private LiveChatServerConfigurations liveChatServerConfigurations;
    private EventsDbConfiguration eventsDbConfiguration;

    private AppConfigurationController() {
        FirebaseInitializer.ensureInitialized();
        firebaseDatabase = FirebaseDatabase.getInstance("https://app-config.firebaseio.example/");
        // Persistence has to be switched on before the database instance is used for anything
        // else, which is why it sits in the constructor right after getInstance; cached values
        // then survive restarts and are served while offline.
        firebaseDatabase.setPersistenceEnabled(true);
    }

    public static AppConfigurationController getInstance() {
        return instance;
    }

    DatabaseReference getConfigReference() {
        // Builds <appId>/production, so with an app id of 42 a later child("baseUrl") points at
        // 42/production/baseUrl. The reference is rebuilt on each call, so removal code must
        // rebuild the same path that was used when the listener was added.
        return firebaseDatabase.getReference().child(String.valueOf(AppUtils.getAppId())).child("production");
    }

    public void syncBaseUrl() {
        FirebaseInitializer.ensureInitialized();
        DatabaseReference baseUrlRef = getConfigReference().child("baseUrl");
        // keepSynced runs on every call, even when the listener is already attached; only the null
        // check below stops a second listener from being added to the node.
        baseUrlRef.keepSynced(true);
        if (baseUrlListener == null) {
            baseUrlListener = new BaseUrlListener();
            baseUrlRef.addValueEventListener(baseUrlListener);
        }
    }

    public void syncAppUpgradeInfo() {
        FirebaseInitializer.ensureInitialized();
        DatabaseReference ref = getConfigReference().child("appUpgrade");
        ref.keepSynced(true);
        if (appUpgradeListener == null) {
            appUpgradeListener = new AppUpgradeListener();
            ref.addValueEventListener(appUpgradeListener);
        }
    }

    public LiveChatServerConfigurations getLiveChatServerConfigurations() {
        // The getter only starts the sync, and the listener fills the field asynchronously, so the
        // first call returns null and later calls see the value once onDataChange has run.
        if (liveChatServerConfigurations == null) {
            syncLiveChatServerConfiguration();
        }
        return liveChatServerConfigurations;
    }

    public void setLiveChatServerConfigurations(LiveChatServerConfigurations serverConfigurations) {
        // Stored before the availability check, so the value is cached even when no restart
        // happens.
        liveChatServerConfigurations = serverConfigurations;
        //restart the chat connection if live chat is available
        if (LiveChatController.getInstance().isChatAvailable()) {
            com.dordavia.sling.remote.LiveChatController.getInstance().start();
        }
    }

    public void syncLiveChatServerConfiguration() {
        FirebaseInitializer.ensureInitialized();
        DatabaseReference liveChatServerRef = getConfigReference().child("liveChatServerConfiguration");
        liveChatServerRef.keepSynced(true);
        if (liveChatServerListener == null) {
            liveChatServerListener = new LiveChatServerConfigListener();
            liveChatServerRef.addValueEventListener(liveChatServerListener);
        }
    }

    public void syncEventsDbConfiguration() {
        FirebaseInitializer.ensureInitialized();
        DatabaseReference eventsDbConfigurationRef = getConfigReference().child("eventsDbConfiguration");
        eventsDbConfigurationRef.keepSynced(true);
        if (eventsDbListener == null) {
            eventsDbListener = new EventsDbConfigListener();
            eventsDbConfigurationRef.addValueEventListener(eventsDbListener);
        }
    }

    public void setEventsDbConfiguration(EventsDbConfiguration eventsDbConfig) {
        // Assigned before init because init reads the configuration back through
        // getEventsDbConfiguration to build its Firebase app; reversing the order would let init
        // see the old or null value.
        eventsDbConfiguration = eventsDbConfig;
        //notify the BetterPlaceEventsController
        BetterPlaceEventsController.getInstance().init();
    }

    public EventsDbConfiguration getEventsDbConfiguration() {
        // Same lazy pattern: the getter returns null until EventsDbConfigListener has delivered a
        // value.
        if (eventsDbConfiguration == null) {
            syncEventsDbConfiguration();
        }
        return eventsDbConfiguration;
    }

    public UtterStorageConfiguration getStorageConfiguration() {
        if (storageConfiguration == null) {
            syncStorageConfiguration();
        }
        return storageConfiguration;
    }

    public void setStorageConfiguration(UtterStorageConfiguration config) {
        // Every accepted storage configuration, whether it comes from the group node or the
        // default node, reinitialises TransferManager after being stored.
        storageConfiguration = config;
        TransferManager.getInstance().reinitialize();
    }

    public void syncStorageConfiguration() {
        FirebaseInitializer.ensureInitialized();
        // A missing GROUP_ID reads as -1 and maps to the key "default". A stored 7 watches
        // storageConfiguration/groupId/7, while -1 watches storageConfiguration/groupId/default,
        // not the defaultStorageConfiguration node.
        int groupId = PreferenceStore.getInstance().getInt("GROUP_ID", -1);
        final String groupIdKey = groupId != -1 ? String.valueOf(groupId) : "default";

        // When the group id has changed since the listener was attached, the old listener is
        // removed from its own path, rebuilt from the id it stored, and then cleared so the block
        // below attaches one for the new key. An unchanged key leaves the existing listener alone.
        if (groupIdStorageListener != null && !groupIdStorageListener.getGroupId().equals(groupIdKey)) {
            getConfigReference().child("storageConfiguration").child("groupId").child(groupIdStorageListener.getGroupId())
                    .removeEventListener(groupIdStorageListener);
            groupIdStorageListener = null;
        }

        if (groupIdStorageListener == null) {
            DatabaseReference valRef = getConfigReference().child("storageConfiguration").child("groupId").child(groupIdKey);
            groupIdStorageListener = new GroupIdStorageConfigListener(groupIdKey);
            valRef.addValueEventListener(groupIdStorageListener);
        }
    }

    private class AppUpgradeListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The whole snapshot value, whatever its shape, is serialised to JSON and cached as a
            // single string.
            String appUpgradeRes = JsonMapper.toJson(dataSnapshot.getValue());
            PreferenceStore.getInstance().putString("KEY_APP_UPGRADE_RESPONSE", appUpgradeRes);
            Logger.log(Log.DEBUG, "AppConfigurationController", "syncAppUpgradeInfo : " + appUpgradeRes);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Logger.log(Log.ERROR, "AppConfigurationController", "syncAppUpgradeInfo : Error " +
                    databaseError.getMessage());

            // Removing the listener and clearing the field lets the next syncAppUpgradeInfo call
            // attach a fresh one after a cancellation.
            if (appUpgradeListener != null) {
                getConfigReference().child("appUpgrade").removeEventListener(appUpgradeListener);
                appUpgradeListener = null;
            }
        }
    }

    private class BaseUrlListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String baseUrl = dataSnapshot.getValue(String.class);
            // Null or empty values are skipped, so the base URL cached earlier stays in place.
            if (StringUtils.isNotEmpty(baseUrl)) {
                PreferenceStore.getInstance().putString("BASE_URL", baseUrl);
            }
            Logger.log(Log.DEBUG, "AppConfigurationController", "syncBaseUrl : " + baseUrl);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Logger.log(Log.ERROR, "AppConfigurationController", "syncBaseUrl : Error " +
                    databaseError.getMessage());

            if (baseUrlListener != null) {
                getConfigReference().child("baseUrl").removeEventListener(baseUrlListener);
                baseUrlListener = null;
            }
        }
    }

    private class LiveChatServerConfigListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            LiveChatServerConfigurations liveChatServerConfigs = dataSnapshot.getValue(LiveChatServerConfigurations.class);
            // A missing node yields null here and keeps the previous configuration; only a
            // non-null value reaches the setter and its chat restart.
            if (liveChatServerConfigs != null) {
                setLiveChatServerConfigurations(liveChatServerConfigs);
            } else {
                Logger.log(Log.DEBUG, "AppConfigurationController", "syncLiveChatServerConfiguration Failed");
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Cancellation is not logged here; the listener is only detached, so a later sync or
            // getter call can attach it again.
            if (liveChatServerListener != null) {
                getConfigReference().child("liveChatServerConfiguration").removeEventListener(liveChatServerListener);
                liveChatServerListener = null;
            }
        }
    }

    private class EventsDbConfigListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            EventsDbConfiguration eventsDbConfiguration = dataSnapshot.getValue(EventsDbConfiguration.class);
            if (eventsDbConfiguration != null) {
                setEventsDbConfiguration(eventsDbConfiguration);
            } else {
                Logger.log(Log.DEBUG, "AppConfigurationController", "syncEventsDbConfiguration Failed");
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if (eventsDbListener != null) {
                getConfigReference().child("eventsDbConfiguration").removeEventListener(eventsDbListener);
                eventsDbListener = null;
            }
        }
    }

    /**
     * Watches the storage node for one group key and chooses between that group's settings and the
     * shared default node. syncStorageConfiguration compares its getGroupId with the current key.
     */
    public class GroupIdStorageConfigListener implements ValueEventListener {
        private final String groupId;

        GroupIdStorageConfigListener(String groupIdKey) {
            groupId = groupIdKey;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // keepSynced is set on the default node on every change, whether or not the fallback
            // is used afterwards.
            DatabaseReference defaultStorageRef = getConfigReference().child("storageConfiguration")
                    .child("defaultStorageConfiguration");
            defaultStorageRef.keepSynced(true);
            UtterStorageConfiguration configuration = dataSnapshot.getValue(UtterStorageConfiguration.class);
            // A group-specific configuration wins: it is applied and any default listener is
            // detached, so a later change to the default node cannot overwrite it.
            if (configuration != null) {
                setStorageConfiguration(configuration);
                if (defaultStorageListener != null) {
                    defaultStorageRef.removeEventListener(defaultStorageListener);
                    defaultStorageListener = null;
                }
                Logger.log(Log.DEBUG, "AppConfigurationController", "GroupIDStorageConfgValListener : syncStorageConfiguration on groupId : " + groupId + " - " + configuration.getStorageBucket());
            } else {
                Logger.log(Log.DEBUG, "AppConfigurationController", "GroupIDStorageConfgValListener :syncStorageConfiguration Failed, switching to default");
                // While the group node has no value, one default listener is attached; the null
                // check keeps repeated empty snapshots from stacking listeners.
                if (defaultStorageListener == null) {
                    defaultStorageListener = new DefaultStorageConfigListener();
                    defaultStorageRef.addValueEventListener(defaultStorageListener);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            Logger.log(Log.ERROR, "AppConfigurationController", "GroupIDStorageConfgValListener :Error "
                    + firebaseError.getMessage());
            //delete groupId listener
            if (groupIdStorageListener != null) {
                getConfigReference().child("storageConfiguration").child("groupId")
                        .child(groupId).removeEventListener(groupIdStorageListener);
                groupIdStorageListener = null;
            }

            // delete default listener
            if (defaultStorageListener != null) {
                getConfigReference().child("storageConfiguration").child("defaultStorageConfiguration")
                        .removeEventListener(defaultStorageListener);
                defaultStorageListener = null;
            }

        }

        public String getGroupId() {
            return groupId;
        }
    }

    public class DefaultStorageConfigListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            UtterStorageConfiguration configuration = dataSnapshot.getValue(UtterStorageConfiguration.class);
            // A null default value is only logged, keeping whatever storage configuration was set
            // before.
            if (configuration != null) {
                setStorageConfiguration(configuration);
                Logger.log(Log.DEBUG, "AppConfigurationController", "DefaultStorageConfgValListener " +
                        ":syncStorageConfiguration default : " + configuration.getStorageBucket());
            } else {
                Logger.log(Log.DEBUG, "AppConfigurationController", "DefaultStorageConfgValListener " +
                        ":syncStorageConfiguration Failed");
            }
        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            Logger.log(Log.ERROR, "AppConfigurationController", "DefaultStorageConfgValListener :syncStorageConfiguration" +
                    " : Error " + firebaseError.getMessage());
            //delete groupId listener
            if (groupIdStorageListener != null) {
                getConfigReference().child("storageConfiguration").child("groupId")
                        .child(groupIdStorageListener.getGroupId()).removeEventListener(groupIdStorageListener);
                groupIdStorageListener = null;
            }

            // delete default listener
            if (defaultStorageListener != null) {
                getConfigReference().child("storageConfiguration").child("defaultStorageConfiguration")
                        .removeEventListener(defaultStorageListener);
                defaultStorageListener = null;
            }
        }
    }
}
