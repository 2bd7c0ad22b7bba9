package com.dordavia.sling.database;

import android.content.Context;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.livechat.CourseRepository;
import com.dordavia.sling.user.Rows;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Points the MasterDatabase singleton at the running test's own, fresh database. Test classes
 * share one Robolectric sandbox, so the singleton may still hold the database of a test before
 * (MasterDatabaseTest leaves it on an upgraded old one), Rows its tables' columns and
 * CourseRepository the courses it read.
 */
public final class OwnDatabase {

    private OwnDatabase() {
    }

    public static void open() throws Exception {
        Method init = MasterDatabase.class.getDeclaredMethod("init", Context.class);
        init.setAccessible(true);
        MasterDatabase.getInstance().getDatabase().close();
        init.invoke(MasterDatabase.getInstance(), UtterApp.appContext);
        Field columns = Rows.class.getDeclaredField("columns");
        columns.setAccessible(true);
        ((Map<?, ?>) columns.get(null)).clear();
        CourseRepository.getInstance().clear();
    }
}
