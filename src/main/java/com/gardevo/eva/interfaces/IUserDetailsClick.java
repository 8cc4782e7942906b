/*
 * Click callback carrying a contact's photo path and display name.
 */
package com.gardevo.eva.interfaces;

public interface IUserDetailsClick {
    void onContactDetailsClick(String photoPath, String displayName);
}
