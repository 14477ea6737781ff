/*
 * Supplies image views to a Gallery from a list of bitmaps that may still be filling in. The item
 * count is set apart from the bitmaps, so the gallery can show every slot at once, and any slot
 * whose bitmap isn't in the list yet shows one shared placeholder image.
 */
package com.prisabex.android.albumartgrabber;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class AlbumGalleryAdapter extends BaseAdapter {
	private Context               mContext;
	private int                   mGalleryItemBackground;
	private List<Bitmap>          mArts = null;
	private int                   mCount = 0;
	private BitmapDrawable        mUnknownArt = null;

	public AlbumGalleryAdapter(Context context) {
	    mContext = context;
	    TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery);
		// The theme's gallery item background, or 0 when the theme doesn't set it.
		mGalleryItemBackground = a.getResourceId(
				R.styleable.Gallery_android_galleryItemBackground, 0);
		a.recycle();
		Bitmap full = BitmapFactory.decodeResource(mContext.getResources(), 
				R.drawable.albumart_mp_unknown);
		// One drawable serves as the placeholder for every empty slot.
		mUnknownArt = new BitmapDrawable(full);
		mUnknownArt.setFilterBitmap(false);
		mUnknownArt.setDither(false);
	}
	
	/** 
	 * Set the gallery of bitmaps from which the adapter gets its views.
	 */
	public void setBitmaps(List<Bitmap> arts){
		// The list is kept by reference, so bitmaps the caller adds to it later appear after the
		// next notifyDataSetChanged.
		mArts = arts;
		notifyDataSetChanged();
	}
	
	/**
	 * Set the number of items in the gallery. Items without a bitmap yet are
	 * shown with the unknown art.
	 */
	public void setCount(int count){
		mCount = count;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mCount;
	}

	public Object getItem(int position) {
		return mArts == null ? null : mArts.get(position);
	}

	public long getItemId(int position) {
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only newly made views get the 260x260 size, stretching and background; recycled views
		// already have them.
		if (convertView == null) {
			ImageView tempView = new ImageView(mContext);
			tempView.setLayoutParams(new Gallery.LayoutParams(260, 260));
			tempView.setScaleType(ImageView.ScaleType.FIT_XY);
			tempView.setBackgroundResource(mGalleryItemBackground);
			convertView = tempView;
		}

		// With a count of 10 and three bitmaps loaded, positions 3 to 9 show the placeholder.
		if (mArts == null || mArts.size() <= position)
			((ImageView) convertView).setImageDrawable(mUnknownArt);
		else
			((ImageView) convertView).setImageBitmap(mArts.get(position));

		return convertView;
	}
}
