package com.gardevo.eva.interfaces;

import com.gardevo.eva.database.model.DbUser;

/**
 * Menu screen host: received extras, current user, logout and visitor scan menu.
 */
public interface IMenuParent {

    /**
     * @return extra String to check which extra was received
     */
    String getExtras();

    /**
     * get if a current activity is a Menu activity
     * @return boolean
     */
    boolean isMenuActivity();

    /**
     * sets the user object used in other views
     * @param user current user logged in
     */
    void setUserObject(DbUser user);

    void doLogout();

    void openVisitorScanMenu();
}
