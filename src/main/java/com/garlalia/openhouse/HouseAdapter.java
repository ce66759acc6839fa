/*
 * Binds a list of Property rows to cells. Callers fill the public properties list, and getView
 * reuses cells, writing the address, city, saved toggle, price, open-house time and a cropped
 * photo into each one. Each field is written on each bind, including empty values, so a recycled
 * cell keeps nothing from the property it showed before. Photos load through Picasso with a crop
 * transformation.
 */
package com.garlalia.openhouse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class HouseAdapter extends BaseAdapter {
    private final Context mContext;
    private LayoutInflater mInflater;

    /**
     * Public so callers can fill it and HousesGridClickListener can read it; positions index
     * straight into it.
     */
    public List<Property> properties;

    public HouseAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        properties = new ArrayList<Property>();
    }

    @Override
    public int getCount() {
        return properties.size();
    }

    @Override
    public Object getItem(int position) {
        return properties.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the MLS id parsed as a long, so mlsid must be numeric text: "123456" gives
        // 123456L, and non-numeric text throws NumberFormatException.
        return Long.parseLong(properties.get(position).mlsid);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Typeface tf = TypeFaceProvider.getTypeFace(mContext, "OpenSans-Regular");

        // Positions past the list return null instead of throwing.
        if (position >= properties.size()) return null;

        final Property viewProperty = properties.get(position);

        // Inflates only when no recycled view is offered; otherwise the old cell is rebound below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_house, parent, false);
        }

        TextView streetAddress = (TextView) convertView
                .findViewById(R.id.streetAddress);
        streetAddress.setText(Utils.toTitleCase(viewProperty.street_address));
        streetAddress.setTypeface(tf);

        TextView cityState = (TextView) convertView.findViewById(R.id.cityState);
        cityState.setText(viewProperty.city_name + ", " + viewProperty.state_code);
        cityState.setTypeface(tf);

        TextView savedToggle = (TextView) convertView.findViewById(R.id.savedToggle);

        // A fresh listener replaces any left from a recycled row, so a click acts on this row's
        // MLS id.
        SavedToggleListener stl = new SavedToggleListener(viewProperty.mlsid);
        savedToggle.setOnClickListener(stl);

        if (viewProperty.saved) {
            if (Build.VERSION.SDK_INT > 10) {
                savedToggle.setRotation(45.0f);
            }
            savedToggle.setBackgroundResource(R.drawable.saved_toggle_on);
        } else {
            if (Build.VERSION.SDK_INT > 10) {
                savedToggle.setRotation(0.0f);
            }
            savedToggle.setBackgroundResource(R.drawable.saved_toggle_off);
        }

        TextView priceTextView = (TextView) convertView.findViewById(R.id.price);
        priceTextView.setTypeface(tf);
        if (viewProperty.price != null) {
            DecimalFormat dec = new DecimalFormat("$###,###,###");
            String formattedPrice = dec.format(viewProperty.price);
            priceTextView.setText(formattedPrice);
        } else {
            // Clearing the text keeps a recycled cell from showing the previous row's price.
            priceTextView.setText("");
        }

        SimpleDateFormat openhouse_date_format = new SimpleDateFormat("MMM d");
        SimpleDateFormat openhouse_time_format = new SimpleDateFormat("h:mm a");

        TextView openDate = (TextView) convertView.findViewById(R.id.openDate);
        openDate.setTypeface(tf);

        // Shorter than the detail screen's form, with a space instead of " | ", for example "...
        // 1:00 PM-4:00 PM". An epoch end time again means no end time.
        String open_house_date_string  = openhouse_date_format.format(viewProperty.openhouse_date) +  " " + openhouse_time_format.format(viewProperty.starttime);
        if(!viewProperty.endtime.equals(new Date(0))) {
            open_house_date_string += ("-" + openhouse_time_format.format(viewProperty.endtime));
        }
        openDate.setText(open_house_date_string);

        if (viewProperty.picture_url != null) {
            // Crops each downloaded bitmap. The key "crop" keeps the cached result separate from
            // the uncropped image. The source is recycled when a different bitmap is returned.
            Transformation transformation = new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    Bitmap finalBitmap = Utils.getCroppedImage(source);

                    if (finalBitmap != source) source.recycle();

                    return finalBitmap;
                }

                @Override
                public String key() {
                    return "crop";
                }
            };
            // The placeholder shows while the photo loads, and loading into the recycled ImageView
            // replaces any earlier request for it.
            Picasso.with(mContext).load(viewProperty.picture_url)
                    .placeholder(R.drawable.house_loading)
                    .transform(transformation)
                    .into((ImageView) convertView.findViewById(R.id.imageView));
        } else {
            // A recycled row drops the previous property's pending load and photo.
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            Picasso.with(mContext).cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }

        return convertView;
    }
}
