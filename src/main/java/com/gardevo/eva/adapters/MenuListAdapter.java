/*
 * Displays MenuItem rows in a list, each showing an optional icon, a text and an optional divider.
 * Every getView call inflates the resource passed to the constructor. That layout must contain
 * views with the ids icon, text1, divider and selectable_container, since all four are used
 * without null checks.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;

import java.util.List;

public class MenuListAdapter extends ArrayAdapter {
      public LayoutInflater mInflater;
      public int mViewResourceId;

      public MenuListAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mViewResourceId = textViewResourceId;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call; convertView is never reused.
            View v = mInflater.inflate(mViewResourceId, null);

            ImageView imageView = (ImageView) v.findViewById(R.id.icon);
            TextView textView = (TextView) v.findViewById(R.id.text1);
            View divider = v.findViewById(R.id.divider);
            // A position outside the item range leaves the freshly inflated row with its layout
            // defaults.
            if (position >= 0 && position < getCount()) {

                  MenuItem menuItem = (MenuItem) this.getItem(position);

                  if (menuItem != null) {
                        int icon = menuItem.getIconResId();
                        // -1 marks an item with no icon; GONE hides the ImageView so it takes no
                        // space.
                        if (icon != -1) {
                              imageView.setImageResource(icon);
                              imageView.setVisibility(View.VISIBLE);
                        } else {
                              imageView.setVisibility(View.GONE);
                        }

                        textView.setText(menuItem.getText());
                        
                        // Rows are inflated fresh, but visibility is still set explicitly both
                        // ways, so the layout's default never decides.
                        if (menuItem.hasDivider){
                      	  divider.setVisibility(View.VISIBLE);
                        }else{
                      	  divider.setVisibility(View.GONE);
                        }
                  }
            }

            View selectableView = v.findViewById(R.id.selectable_container);
            // Every row's container is activated and selected, whatever its position.
            selectableView.setActivated(true);
            selectableView.setSelected(true);

            return v;
      }

      /**
       * Plain data holder for one menu row; getView casts each adapter element to this type.
       */
      public static class MenuItem {
            public int iconResId;
            public String text;
            /**
             * Starts false; setHasDivider turns it on after construction.
             */
            public boolean hasDivider = false;

            public MenuItem(int iconResId, String text) {
                  this.iconResId = iconResId;
                  this.text = text;
            }

            public int getIconResId() {
                  return iconResId;
            }

            public String getText() {
                  return text;
            }
            
            public void setHasDivider(boolean hasDivider){
            	this.hasDivider = hasDivider;
            }
      }
}
