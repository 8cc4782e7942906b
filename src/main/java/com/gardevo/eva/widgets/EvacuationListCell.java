/*
 * A list row for one evacuation entry showing a person's name, a subtitle, a state label and a
 * self-evacuated marker, with its look driven by a State value through StatefulView. setData fills
 * the name, subtitle and marker, but only after afterViews has marked the views ready. setState
 * recolors the row and rewrites the subtitle for each state. setState uses the bound views and,
 * for the subtitle and COMPLETED, dbEvacuation, so both need to be in place before it is called.
 * Text pieces are joined by joinTwoStringsWithComma, which drops empty and "undefined" parts.
 */
package com.gardevo.eva.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.checkable.StatefulView;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.utils.LogWrapper;

public class EvacuationListCell extends RelativeLayout implements StatefulView<EvacuationListCell.State> {

    /**
     * CHECKED_NFC and CHECKED share one branch in setState and look the same.
     */
    public static enum State {
        CHECKED_NFC,
        CHECKED,
        IN_PROGRESS,
        COMPLETED,
        OFFLINE_PENDING,
    }
    public TextView title;
    public TextView text;
    public TextView stateChange;
    public View selfEvacuated;
    public DbEvacuation  dbEvacuation;
    public State state;
    public boolean afterViews = false;

    public EvacuationListCell(Context context) {
        super(context);
        setBackgroundResource(R.drawable.sector_list_background);
    }


    public void setData(DbEvacuation evacuation){
        this.dbEvacuation = evacuation;
        tryApplyDataToUI();
    }

    @Override
    public State getState() {
        return state;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setState(State state) {
        this.state = state;
        // A null state resets the default look: not activated, state label hidden, dark grey
        // normal-weight text, and the subtitle rebuilt from the data.
        if (state == null) {
            setActivated(false);
            if (stateChange.getVisibility() == View.VISIBLE){
                stateChange.setVisibility(View.GONE);
            }else {
                stateChange.setVisibility(View.GONE);
            }
            setBackgroundResource(R.drawable.sector_list_background);
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
            text.setText(getSubText());
            text.setTypeface(null, Typeface.NORMAL);
            title.setTypeface(null, Typeface.NORMAL);
            return;
        }
        // The checked and reset looks use a background drawable, while the other states use a flat
        // color, so each branch sets its own background.
        switch (state) {
            case CHECKED_NFC:
            case CHECKED: {
                setActivated(true);
                stateChange.setVisibility(GONE);
                setBackgroundResource(R.drawable.sector_list_background);
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
                text.setText(getSubText());
                text.setTypeface(null, Typeface.BOLD);
                title.setTypeface(null, Typeface.BOLD);
            }
            break;
            case IN_PROGRESS: {
                setActivated(false);
                stateChange.setVisibility(View.VISIBLE);
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.holo_blue_dark));
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                text.setText(getResources().getString(R.string.evacuation_process));
                text.setTypeface(null, Typeface.NORMAL);
                title.setTypeface(null, Typeface.NORMAL);
            }
            break;
            // COMPLETED keeps the previous subtitle text; the background is green when
            // isEvacuated() is true and the possible_result_points color otherwise.
            case COMPLETED:{
                setActivated(false);
                stateChange.setVisibility(View.VISIBLE);
                setBackgroundColor(dbEvacuation.isEvacuated()?
                        ContextCompat.getColor(getContext(), R.color.holo_green_dark):
                        ContextCompat.getColor(getContext(), R.color.possible_result_points));
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                text.setTypeface(null, Typeface.NORMAL);
                title.setTypeface(null, Typeface.NORMAL);
            }
            break;
            // OFFLINE_PENDING shows a red row with the offline text and hides the state label.
            case OFFLINE_PENDING :{
                setActivated(false);
                stateChange.setVisibility(View.GONE);
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fire_engine_red));
                text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                text.setText(getResources().getString(R.string.offline_pending));
                text.setTypeface(null, Typeface.NORMAL);
                title.setTypeface(null, Typeface.NORMAL);
            }
            break;
        }
    }

    /**
     * Visitors get only the localized visitor word; everyone else gets position and department, so
     * "Engineer" and "R&D" become "Engineer, R&D". originKind must be non-null, since equals is
     * called on it.
     */
    private String getSubText(){
        StringBuilder subText;
        if (dbEvacuation.originKind.equals("visitor")) {
            subText = joinTwoStringsWithComma(getResources().getString(R.string.visitor), null);
        }else {
            subText = joinTwoStringsWithComma(dbEvacuation.position, dbEvacuation.department);
        }
        return subText.toString();
    }

    /**
     * Marks the views ready and resets the background but does not draw stored data, so setData
     * must follow for the row to fill.
     */
    public void afterViews() {
        afterViews = true;
        try {
            setBackgroundResource(R.drawable.sector_list_background);
        } catch (Throwable e) {
            LogWrapper.e(getClass().getSimpleName(),"AfterViews",e);
        }
    }

    private void tryApplyDataToUI(){
        if (!afterViews || dbEvacuation == null){
            return;
        }
        try {
            // The title is built as last name then first name, so "Doe" and "John" show as "Doe,
            // John".
            StringBuilder fullname = joinTwoStringsWithComma(dbEvacuation.lastName, dbEvacuation.firstName);
            title.setText(fullname.toString());
            text.setText(getSubText());

            boolean isStateChangePending = dbEvacuation.isStateChangePending;
            // Only SELF_EVACUATED shows the marker; INVISIBLE rather than GONE keeps its space, so
            // the text layout does not shift between rows.
            final int visibility = dbEvacuation.evacuationStatus == DbEvacuation.EvacuationStatus.SELF_EVACUATED ? View.VISIBLE : View.INVISIBLE;
            selfEvacuated.setVisibility(visibility);

        } catch (Throwable e) {
            LogWrapper.e(getClass().getSimpleName(),"AfterViews", e);
        }
    }

    /**
     * Each part is kept only if it is non-empty and not the literal "undefined", and the comma is
     * added only when both parts are kept. For example, ("Doe","John") gives "Doe, John",
     * ("undefined","John") gives "John", and (null,null) gives an empty builder.
     */
    public final StringBuilder joinTwoStringsWithComma(String first, String second){
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(first) && !first.equals("undefined")){
            result.append(first);
        }
        if (!TextUtils.isEmpty(second) && !second.equals("undefined")){
            if (result.length() > 0){
                result.append(", ");
            }
            result.append(second);
        }
        return result;
    }


}
