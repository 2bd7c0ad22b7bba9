package com.dordavia.sling.user;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.catalogue.Chapter;

/** The chapters of the products, in the chapter table. */
public class ChapterRepository {

    private static final ChapterRepository instance = new ChapterRepository();

    public static ChapterRepository getInstance() {
        return instance;
    }

    public void saveChapter(Chapter chapter) {
        Rows.replace("chapter", chapter);
    }

    /** Drops the chapters of products that are no longer stored. */
    public void refresh() {
        MasterDatabase.getInstance().delete("chapter", "productId NOT IN (SELECT productId FROM product)", null);
    }
}
