package com.dordavia.sling.livechat;

import android.util.Log;

import com.dordavia.sling.data.ScriptStore;
import com.dordavia.sling.util.BotPaths;
import com.google.gson.JsonParser;
import com.shared.core.logging.Logger;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/** Loads the bot scripts that downloads bring. */
public class ScriptController {

    private static final ScriptController INSTANCE = new ScriptController();

    private ScriptController() {
    }

    public static ScriptController getInstance() {
        return INSTANCE;
    }

    /** Reads an unpacked script; one that is missing or isn't JSON is marked to be downloaded again. */
    public void loadScript(String scriptName) {
        try (Reader reader = new FileReader(BotPaths.getBotPath(scriptName))) {
            JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            Logger.log(Log.ERROR, "ScriptController", "loadScript " + scriptName + " : " + e.getMessage());
            ScriptStore.getInstance().requireRedownload(scriptName);
        }
    }
}
