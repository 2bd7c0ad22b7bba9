package com.dordavia.sling.livechat;

import android.content.Context;
import android.database.Cursor;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.user.UserSession;

import java.util.ArrayList;

/**
 * The courses the signed-in user has started: the products with progress in user_product_progress,
 * last worked on first. The list is read once and kept until {@link #clear()}, which whoever
 * changes the catalogue or the progress calls.
 */
public class CourseRepository {

    private static final CourseRepository instance = new CourseRepository();

    private ArrayList<CourseViewModel> courses;

    public static CourseRepository getInstance() {
        return instance;
    }

    public synchronized ArrayList<CourseViewModel> getCourses(Context context) {
        if (courses == null) {
            courses = readCourses();
        }
        return new ArrayList<>(courses);
    }

    public synchronized void clear() {
        courses = null;
    }

    private ArrayList<CourseViewModel> readCourses() {
        ArrayList<CourseViewModel> list = new ArrayList<>();
        Cursor cursor = MasterDatabase.getInstance().rawQuery(
                "SELECT p.productId, p.productName, p.imageURL, u.progress FROM user_product_progress u"
                        + " JOIN product p ON p.productId = u.productId"
                        + " WHERE u.userName = ? AND u.progress > 0 ORDER BY u.timeStamp DESC",
                new String[] {String.valueOf(UserSession.getInstance().getUserName())});
        try {
            while (cursor.moveToNext()) {
                list.add(new CourseViewModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
