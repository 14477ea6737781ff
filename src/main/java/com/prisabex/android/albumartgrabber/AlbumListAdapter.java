/*
 * Supplies the album rows for AlbumList, taking count and items from the static
 * AlbumList.AlbumDataList rather than from its own array. Each row shows name and artist plus the
 * art file decoded, scaled to the image view's layout size and cached by file path; a missing or
 * undecodable file shows the placeholder art. notifyDataChanged drops one album's cache entry so
 * its next getView decodes the file again.
 */
package com.prisabex.android.albumartgrabber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class AlbumListAdapter extends ArrayAdapter<Object> {
	/**
	 * Draws its bitmap unscaled at the top-left corner, reports itself opaque and ignores alpha
	 * and color filters.
	 */
	private static class FastBitmapDrawable extends Drawable
	{
	    public FastBitmapDrawable(Bitmap b) {
	        mBitmap = b;
	    }
	 
	    @Override
	    public void draw(Canvas canvas) {
	        if (mBitmap != null) {
	            canvas.drawBitmap(mBitmap, 0.0f, 0.0f, null);
	        }
	    }
	 
	    @Override
	    public int getOpacity() {
	        return PixelFormat.OPAQUE;
	    }
	 
	    @Override
	    public void setAlpha(int alpha) {
	    }
	 
	    @Override
	    public void setColorFilter(ColorFilter cf) {
	    }
	 
	    private Bitmap mBitmap;
	}

	/**
	 * Stored as the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView albumName;
		TextView albumArtist;
		ImageView albumArt;
	}

	private Context mContext = null;
	private BitmapDrawable mUnknownArt = null;
	/**
	 * Keyed by art file path; entries are removed only by notifyDataChanged.
	 */
	private HashMap<String, FastBitmapDrawable> mImageCache;
	
	public AlbumListAdapter(Context context,
			int textViewResourceId) {
		super(context, textViewResourceId);	
		mImageCache = new HashMap<String, FastBitmapDrawable>();
		mContext = context;

		// One placeholder drawable is shared by every row without art.
		Bitmap image = BitmapFactory.decodeResource(mContext
				.getResources(), R.drawable.albumart_mp_unknown);
		mUnknownArt = new BitmapDrawable(image);
		mUnknownArt.setFilterBitmap(false);
		mUnknownArt.setDither(false);
	}

	/**
	 * Drops the drawable cached under the album's current art path, then redraws every row.
	 */
	public void notifyDataChanged(AlbumData albumData) {
		mImageCache.remove(albumData.albumArtPath);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {		
		return AlbumList.AlbumDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return AlbumList.AlbumDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions in AlbumDataList.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
        	
		// A recycled row keeps its holder; only new rows are inflated.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.album_art_list, null);

			holder = new ViewHolder();
			
			holder.albumName = (TextView) v.findViewById(R.id.album_name);
			holder.albumArtist = (TextView) v.findViewById(R.id.album_artist);
			holder.albumArt = (ImageView) v.findViewById(R.id.album_art);
			
			v.setTag(holder);
		} else {
			holder=(ViewHolder)v.getTag();
		}

		AlbumData album = AlbumList.AlbumDataList.get(position);

		holder.albumName.setText(album.name);
		holder.albumArtist.setText(album.artist);
		
		// A cached drawable is reused without checking the file again.
		FastBitmapDrawable image = mImageCache.get(album.albumArtPath);
		
		if(image == null) {
		Bitmap bitmap = BitmapFactory.decodeFile(album.albumArtPath);
		if (bitmap == null) {
			holder.albumArt.setImageDrawable(mUnknownArt);			
		} else {
			// Scaled to the ImageView's layout width and height, which must be fixed sizes. The
			// full-size bitmap is recycled once the copy exists, unless it already has that size
			// and so is the copy.
			Bitmap tempImage = Bitmap.createScaledBitmap(bitmap,
					holder.albumArt.getLayoutParams().width,
					holder.albumArt.getLayoutParams().height, true);
			image = new FastBitmapDrawable(tempImage);
			holder.albumArt.setImageDrawable(image);
			
			mImageCache.put(album.albumArtPath, image);
			
			if (tempImage != bitmap)
				bitmap.recycle();
		}
		} else {
			holder.albumArt.setImageDrawable(image);
		}
			
		
		return v;
	}
}
