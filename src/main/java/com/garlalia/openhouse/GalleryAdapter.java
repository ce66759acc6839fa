package com.garlalia.openhouse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Picture pager on the property screen. images may be null, which shows zero pages.
 */
class GalleryAdapter extends PagerAdapter {
    public String[] images;
    private final String mlsid;
    private final HouseActivity mHouseActivity;

    public GalleryAdapter(HouseActivity activity, String mlsid) {
        mHouseActivity = activity;
        this.mlsid = mlsid;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Crops each picture. The source is recycled when a new bitmap is returned. key() names
        // the crop for Picasso's cache.
        Transformation cropTransformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap result = Utils.getCroppedImage(source);
                if (result != source) source.recycle();
                return result;
            }

            @Override
            public String key() {
                return "gallery";
            }
        };

        ImageView imageView = new ImageView(container.getContext());
        // A tap opens the full-screen gallery at this page. HouseActivity receives the result
        // under GALLERY_REQUEST_CODE, with the final page as "position".
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mHouseActivity, GalleryActivity.class);
                // Pass ID of selected property to next screen
                i.putExtra("mlsid", mlsid);
                // Pass selected position to next screen
                i.putExtra("position", position);
                // Request code for the gallery result
                mHouseActivity.startActivityForResult(i, mHouseActivity.GALLERY_REQUEST_CODE);
            }
        });
        Picasso.with(container.getContext())
                .load(images[position])
                .placeholder(R.drawable.house_loading)
                .transform(cropTransformation)
                .into(imageView);
        // The view must be added first, because its layout params are null until then.
        container.addView(imageView);

        // The image fills the container's size and is centre-cropped.
        imageView.getLayoutParams().height = container.getLayoutParams().height;
        imageView.getLayoutParams().width = container.getLayoutParams().width;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
