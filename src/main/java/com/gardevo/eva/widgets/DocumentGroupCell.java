/*
 * A cell that shows a document group's name and icon on a background drawable set at construction.
 * The group and the view-ready flag can arrive in either order, because setData and initViews both
 * call trySetData, which draws only once both are present.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.documents.DbDocumentGroup;
import com.gardevo.eva.utils.AlarmUtils;

public class DocumentGroupCell extends RelativeLayout{
    public ImageView groupIcon;
    public TextView groupName;

    public DbDocumentGroup documentGroup;

    public DocumentGroupCell(Context context) {
        super(context);
        init();
    }

    private void init(){
        setBackgroundResource(R.drawable.alarm_type_cell);
    }

    public void setData(DbDocumentGroup group){
        this.documentGroup = group;
        trySetData();
    }

    public boolean afterViews = false;

    public void initViews(){
        afterViews = true;
        trySetData();
    }

    private void trySetData(){
        if (!afterViews || documentGroup == null)
            return;

        groupName.setText(documentGroup.name);
        // An empty or null icon falls back to a built-in drawable: groupType "maps" gets the map
        // tab image and any other type gets the white document image. Otherwise the icon string is
        // resolved by AlarmUtils.getAlarmIcon.
        if(documentGroup.icon==null || documentGroup.icon.isEmpty()){
            if("maps".equals(documentGroup.groupType)){
                groupIcon.setImageResource(R.drawable.tab_map_normal);
            }
            else{
                groupIcon.setImageResource(R.drawable.document_white);
            }
        }
        else{
            groupIcon.setImageDrawable(AlarmUtils.getAlarmIcon(getContext(), documentGroup.icon));
        }
    }
}
