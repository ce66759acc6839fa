package com.garlalia.openhouse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row i shows menu_items[i] with icon menu_icons[i], so menu_icons needs at least as many entries
 * as menu_items.
 */
class DrawerListAdapter extends BaseAdapter {
    private final TypedArray imgs;
    private final String[] items;
    private final Context mContext;
    private LayoutInflater mInflater = null;
    private ArrayList<View> views;

    public DrawerListAdapter(Context context) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        items = context.getResources().getStringArray(R.array.menu_items);
        imgs = context.getResources().obtainTypedArray(R.array.menu_icons);
        views = new ArrayList<View>();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getItem(int position) {
        // views lists rows in the order they were first inflated. An index not inflated yet throws
        // IndexOutOfBoundsException.
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Each position is its own view type, so a list only hands back a row made for that position.
    @Override
    public int getViewTypeCount() {
        return items.length;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Label, font, colour and icon are set only on first inflation; a passed-in convertView is
        // this position's own row and is returned as is.
        if (convertView == null) {
            final Typeface font = TypeFaceProvider.getTypeFace(mContext, "OpenSans-Bold");
            convertView = mInflater.inflate(R.layout.drawer_list_item,
                    parent, false);

            TextView menuLabel = (TextView) convertView
                    .findViewById(R.id.menu_label);
            menuLabel.setText(items[position]);
            menuLabel.setTypeface(font);

            // The Near Me entry, the starting screen, is drawn in revised_primary.
            if(position == Utils.FRAGMENT_NEARME) {
                menuLabel.setTextColor(mContext.getResources().getColor(R.color.revised_primary));
            }

            ImageView imageView = (ImageView)convertView
                    .findViewById(R.id.shadow);

            // A missing icon resource gives -1.
            imageView.setImageResource(imgs.getResourceId(position, -1));
            // The row's view id equals its position.
            convertView.setId(position);
            views.add(convertView);
        }

        return convertView;
    }
}
