package com.dordavia.sling.user;

import com.dordavia.sling.model.UserProductProgress;

/**
 * The signed-in user's progress: topics worked on per product in device_progress_tracker_response,
 * and the progress of each product in user_product_progress.
 */
public class ProgressRepository {

    private static final ProgressRepository instance = new ProgressRepository();

    public static ProgressRepository getInstance() {
        return instance;
    }

    /** Topics of every product the user has worked on. */
    public int getTotalProgressCount() {
        return Rows.count("SELECT COUNT(*) FROM device_progress_tracker_response WHERE userName = ?",
                UserSession.getInstance().getUserName());
    }

    /** Topics of the product the user has worked on. */
    public int getProgressCount(int catalogueId, int categoryId, int productId) {
        return Rows.count("SELECT COUNT(*) FROM device_progress_tracker_response WHERE userName = ?"
                + " AND catalogueId = ? AND categoryId = ? AND productId = ?",
                UserSession.getInstance().getUserName(), catalogueId, categoryId, productId);
    }

    public UserProductProgress getProductProgress(int catalogueId, int categoryId, int productId) {
        return Rows.first(UserProductProgress.class, "SELECT * FROM user_product_progress WHERE userName = ?"
                + " AND catalogueId = ? AND categoryId = ? AND productId = ?",
                UserSession.getInstance().getUserName(), catalogueId, categoryId, productId);
    }
}
