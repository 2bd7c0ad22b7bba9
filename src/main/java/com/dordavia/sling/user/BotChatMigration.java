package com.dordavia.sling.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordavia.sling.data.ScriptStore;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.util.BotPaths;

import java.io.File;

/** Brings the bot chats (bot_chat_conversation) and their sessions up to date. */
public final class BotChatMigration {

    private BotChatMigration() {
    }

    /** Version 2: chats are kept per session; a chat saved without one gets its script's latest session. */
    public static void migrate(SQLiteDatabase db) {
        db.execSQL("UPDATE bot_chat_conversation SET sessionId = (SELECT MAX(s.sessionId) FROM user_bot_script s"
                + " WHERE s.scriptName = bot_chat_conversation.fileId)"
                + " WHERE IFNULL(sessionId, 0) = 0 AND fileId IN (SELECT scriptName FROM user_bot_script)");
    }

    /**
     * Version 2, run after the upgrade: each session's chat score is summed into bot_script_scores
     * for the sessions that have no score yet.
     */
    public static void migrateDeferred(SQLiteDatabase db) {
        db.execSQL("INSERT INTO bot_script_scores (sessionId, score) SELECT sessionId, SUM(IFNULL(score, 0))"
                + " FROM bot_chat_conversation WHERE IFNULL(sessionId, 0) != 0"
                + " AND sessionId NOT IN (SELECT sessionId FROM bot_script_scores WHERE sessionId IS NOT NULL)"
                + " GROUP BY sessionId");
    }

    /**
     * Version 15 moved the scripts into the bots directory: the scripts of the user's bot chats that
     * are not there are marked to be downloaded again.
     */
    public static void refreshBotChats() {
        Cursor cursor = MasterDatabase.getInstance().rawQuery(
                "SELECT DISTINCT scriptName FROM user_bot_script WHERE scriptName IS NOT NULL", null);
        try {
            while (cursor.moveToNext()) {
                String scriptName = cursor.getString(0);
                if (!new File(BotPaths.getBotPath(scriptName)).exists()) {
                    ScriptStore.getInstance().requireRedownload(scriptName);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
