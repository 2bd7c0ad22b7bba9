package com.dordavia.sling.user;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.catalogue.UserCatalogue;

/** Which catalogues are locked for the signed-in user, in the user_catalogue table. */
public class UserCatalogueRepository {

    private static final UserCatalogueRepository instance = new UserCatalogueRepository();

    public static UserCatalogueRepository getInstance() {
        return instance;
    }

    public UserCatalogue getUserCatalogue(int catalogueId) {
        return Rows.first(UserCatalogue.class, "SELECT * FROM user_catalogue WHERE userName = ? AND catalogueId = ?",
                UserSession.getInstance().getUserName(), catalogueId);
    }

    public void saveUserCatalogue(UserCatalogue userCatalogue) {
        Rows.replace("user_catalogue", userCatalogue);
    }

    /** Removes the entries of users other than the signed-in one. */
    public void clear() {
        MasterDatabase.getInstance().delete("user_catalogue", "userName != ?",
                new String[] {UserSession.getInstance().getUserName()});
    }
}
