/*
 * Reads and writes topic rows as Trend objects through one shared instance. The per-product
 * queries join topic to chapter on chapterId, so they leave out topics whose chapter is gone, and
 * refresh deletes those topics.
 */
package com.dordavia.sling.user;

import android.content.ContentValues;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.Trend;

import java.util.ArrayList;

/** The topics of the chapters, in the topic table. */
public class TrendRepository {

    /**
     * Shared by getTrendsByProduct and getTrendCount; it ends inside a WHERE clause so
     * getTrendCount can append an AND condition.
     */
    private static final String BY_PRODUCT = "SELECT t.* FROM topic t JOIN chapter c ON c.chapterId = t.chapterId"
            + " WHERE c.productId = ?";

    private static final TrendRepository instance = new TrendRepository();

    public static TrendRepository getInstance() {
        return instance;
    }

    public Trend getTrend(int trendId) {
        return Rows.first(Trend.class, "SELECT * FROM topic WHERE trendId = ?", trendId);
    }

    public ArrayList<Trend> getTrendsByChapter(long chapterId) {
        // trendId breaks ties between equal sortKeys, so the order is the same on every read.
        return Rows.query(Trend.class, "SELECT * FROM topic WHERE chapterId = ? ORDER BY sortKey, trendId", chapterId);
    }

    public ArrayList<Trend> getTrendsByProduct(int productId) {
        return Rows.query(Trend.class, BY_PRODUCT + " ORDER BY c.sortKey, t.sortKey, t.trendId", productId);
    }

    /** The product's topics, separators not counted. */
    public int getTrendCount(int productId) {
        // The count wraps the join in a subquery, so a product with no topics gives 0.
        return Rows.count("SELECT COUNT(*) FROM (" + BY_PRODUCT + " AND t.isSeparator = 0)", productId);
    }

    public void saveTrend(int chapterId, Trend trend) {
        ContentValues values = Rows.values("topic", trend);
        // Set after Rows.values so this chapterId overrides any the trend itself carries.
        values.put("chapterId", chapterId);
        MasterDatabase.getInstance().replace("topic", null, values);
    }

    /** Drops the topics of chapters that are no longer stored. */
    public void refresh() {
        MasterDatabase.getInstance().delete("topic", "chapterId NOT IN (SELECT chapterId FROM chapter)", null);
    }
}
