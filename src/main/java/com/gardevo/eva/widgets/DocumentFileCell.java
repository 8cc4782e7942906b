/*
 * A list cell that shows a name and an optional description for one of three item kinds: a
 * database document group, a database document file, or a network document file. setData stores
 * the item and draws it, but drawing only happens once afterViews has marked the views as bound,
 * so setData must run after afterViews for anything to appear. For a network file, the name and
 * description are localized using the app locale plus the fallback and default languages from the
 * first stored location settings row. Every failure while drawing is logged and swallowed instead
 * of thrown.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.documents.DbDocumentGroup;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.network.model.response.documents.NetDocumentFile;
import com.gardevo.eva.utils.LogWrapper;

import java.util.Locale;

public class DocumentFileCell extends RelativeLayout {
    public TextView name;
    public TextView description;

    /**
     * Holds whichever item was last passed to setData; its runtime type picks the drawing branch,
     * and any other type leaves the views as they were.
     */
    public Object object;

    public DocumentFileCell(Context context) {

        super(context);
    }

    public void setData(Object object)
    {
        this.object = object;
        tryApplyDataToUI();
    }

    /**
     * Stays false until name and description are bound, so tryApplyDataToUI returns early instead
     * of touching null views.
     */
    public boolean afterViews = false;

    /**
     * Only marks the views as ready; it does not draw an object stored earlier.
     */
    public void afterViews()
    {
        afterViews = true;
    }

    /**
     * For the two database types, the description view is hidden with GONE when descr is null or
     * empty, so descr "" hides it and "Floor 2" shows it.
     */
    private void tryApplyDataToUI()
    {
        try {
            if (!afterViews || object == null)
                return;

            if (object instanceof DbDocumentGroup) {
                name.setText(((DbDocumentGroup) object).name);
                String eventDescription = ((DbDocumentGroup) object).descr;
                if (!TextUtils.isEmpty(eventDescription)) {
                    description.setText(eventDescription);
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }
            }
            else if (object instanceof DbDocumentFile) {
                name.setText(((DbDocumentFile) object).name);
                String eventDescription = ((DbDocumentFile) object).descr;
                if (!TextUtils.isEmpty(eventDescription)) {
                    description.setText(eventDescription);
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }
            }
            else if(object instanceof NetDocumentFile)
            {
                EVADatabaseHelper databaseHelper =
                        EVApplication.mInstance.getDatabaseHelper();

                Locale languageLocale = EVApplication.mInstance.locale();
                String eventDescription = null;
                DbLocationSettings locationSettings = null;

                // If this query fails, locationSettings stays null and the next block throws. The
                // name is then cleared and the description is hidden.
                try {
                    // ORMLite's queryForFirst yields null for an empty table, which ends in the
                    // same cleared name and hidden description as a failed query.
                    locationSettings = databaseHelper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst();
                } catch (Throwable e) {
                    LogWrapper.e(DocumentFileCell.class.getSimpleName(), "locationSettings", e);
                }

                // Both the name and the description take the same three language inputs, so the
                // app locale is tried alongside the stored fallback and default languages.
                try {
                    name.setText(((NetDocumentFile) object).
                            getLocalName(languageLocale, locationSettings.getFallbackLanguage(), locationSettings.getDefaultLanguage()));
                    eventDescription = ((NetDocumentFile) object).
                            getLocalDescr(languageLocale, locationSettings.getFallbackLanguage(), locationSettings.getDefaultLanguage());

                } catch (Throwable e) {
                    // Reached on any failure here, including a null locationSettings;
                    // eventDescription stays null, so the check below hides the description.
                    LogWrapper.e(DocumentFileCell.class.getSimpleName(), "setName", e);
                    name.setText(null);
                }
                if (!TextUtils.isEmpty(eventDescription))
                {
                    description.setText(eventDescription);
                    description.setVisibility(View.VISIBLE);
                }
                else
                {
                    description.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {
            // Keeps any error from a bad cast or unbound view from reaching the caller of setData.
            LogWrapper.e(getClass().getSimpleName(),"AfterViews",e);
        }
    }
}
