/*
 * Parent actions for logout, with a flag named ignoreUserDataPolicy, and for starting document
 * loading.
 */
package com.gardevo.eva.interfaces;

public interface IHomeParent {
    void onLogoutClick(boolean ignoreUserDataPolicy);

    void startAsyncDocumentLoading();
}
