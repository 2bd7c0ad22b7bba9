package com.dordavia.sling.livechat;

import android.util.Log;

import com.dordavia.sling.util.FirebaseInitializer;
import com.dordavia.sling.util.JsonMapper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.shared.core.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's remote flags: the values under the config database's "<appId>/production/remoteConfig"
 * node, as fetched by the last refresh. A value that is not a string is given as its JSON.
 */
public class RemoteConfig {

    private static final RemoteConfig instance = new RemoteConfig();
    private volatile Map<String, Object> values = new HashMap<>();

    private RemoteConfig() {
    }

    public static RemoteConfig getInstance() {
        return instance;
    }

    /** The value of key, or "" when the last refresh found none (or none has run yet). */
    public String getString(String key) {
        Object value = values.get(key);
        if (value == null) {
            return "";
        }
        return value instanceof String ? (String) value : JsonMapper.toJson(value);
    }

    public void refresh() {
        FirebaseInitializer.ensureInitialized();
        AppConfigurationController.getInstance().getConfigReference().child("remoteConfig")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object fetched = dataSnapshot.getValue();
                        values = fetched instanceof Map ? (Map<String, Object>) fetched : new HashMap<String, Object>();
                        Logger.log(Log.DEBUG, "RemoteConfig", "refresh : " + values.keySet());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Logger.log(Log.ERROR, "RemoteConfig", "refresh : Error " + databaseError.getMessage());
                    }
                });
    }
}
