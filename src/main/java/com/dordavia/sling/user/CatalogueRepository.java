/*
 * Reads and writes catalogue rows through Rows, which maps each row to a Catalogue by column name.
 * Every list read orders by sortKey and then catalogueId, so catalogues with equal sortKeys still
 * come back in a fixed order. One shared instance serves every caller.
 */
package com.dordavia.sling.user;

import android.content.ContentValues;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.catalogue.Catalogue;

import java.util.ArrayList;
import java.util.List;

/** The catalogues in the catalogue table, in their sort order. */
public class CatalogueRepository {

    private static final CatalogueRepository instance = new CatalogueRepository();

    public static CatalogueRepository getInstance() {
        return instance;
    }

    public ArrayList<Catalogue> getCatalogues() {
        return Rows.query(Catalogue.class, "SELECT * FROM catalogue ORDER BY sortKey, catalogueId");
    }

    /** The catalogues with at least one product to show. */
    public ArrayList<Catalogue> getVisibleCatalogues() {
        // The inner join keeps only categories that have a product, so a catalogue with no
        // categories, or only empty ones, is left out.
        return Rows.query(Catalogue.class, "SELECT * FROM catalogue WHERE catalogueId IN (SELECT c.catalogueId FROM category c"
                + " JOIN product p ON p.categoryId = c.categoryId) ORDER BY sortKey, catalogueId");
    }

    public Catalogue getCatalogue(int catalogueId) {
        // Null when no row has the id.
        return Rows.first(Catalogue.class, "SELECT * FROM catalogue WHERE catalogueId = ?", catalogueId);
    }

    /** Writes the catalogues over the stored ones with the same ids (their categories are saved apart). */
    public void saveCatalogues(List<Catalogue> catalogues) {
        MasterDatabase.getInstance().beginTransaction();
        try {
            for (Catalogue catalogue : catalogues) {
                // The replace matches on the table's key, so a stored id overwrites its row and a
                // new id adds one; only the model's fields named like catalogue columns are
                // written.
                Rows.replace("catalogue", catalogue);
            }
        } finally {
            MasterDatabase.getInstance().endTransaction();
        }
    }

    public void setBotsFetchListRequired(int catalogueId, boolean isRequired) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, the flag form Rows reads back as a boolean.
        values.put("isBotsFetchListRequired", isRequired ? 1 : 0);
        // Changes only this one column of the matching row; nothing changes if the id is not
        // stored.
        MasterDatabase.getInstance().updateRows("catalogue", values, "catalogueId = ?",
                new String[] {String.valueOf(catalogueId)});
    }
}
