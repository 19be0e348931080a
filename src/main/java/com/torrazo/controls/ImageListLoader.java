package com.torrazo.controls;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.WeakValueCache;

/**
 * Weak-valued cache of image lists, one per name, frame count and enabled state.
 */
public class ImageListLoader extends WeakValueCache<ImageKey, ImageList>{
	
	private static ImageListLoader instance;

	private ImageListLoader() {
		super();
	}
		
	private ImageList loadImageList(ImageKey imageKey) {
		ImageList imponent = null;
		
		if(!TextUtils.isNullOrEmpty(imageKey.name)){
			String filePath = imageKey.name.toLowerCase();
			// Expects the lower-cased name in LruHashtable already; a missing entry throws here.
			CellStyle tableCell = LruHashtable.getInstance().get(filePath);
			
			BitmapDrawable bitmapDrawable = tableCell.getBackground();
			if(bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
				// width of a single frame
				int frameCount = 16;
				if (imageKey.frameCount > 0)
					frameCount = bitmapDrawable.getBitmap().getWidth() / imageKey.frameCount;
				
				// Trims the width to a whole number of frames before it is cut into tiles.
				bitmapDrawable = scaleDrawable(bitmapDrawable, frameCount);

				
	
				imponent = new ImageList();
				imponent.imageSize = new Point2(frameCount, bitmapDrawable.getBitmap().getHeight());
	
				ImageUtils.splitIntoTiles(imponent, bitmapDrawable);
			}
		}
		
		return imponent;
	}
	
	
	public static ImageListLoader getInstance() {
		if(instance == null) {
			// Double-checked without volatile, so another thread may see an instance before
			// construction finishes.
			synchronized (ImageListLoader.class) {
				if (instance == null) 
					instance = new ImageListLoader();
			}
		}
		return instance;
	}

	@Override
	protected ImageList create(ImageKey key) {
		return loadImageList(key);
	}
	
	/**
	 * Trims the input Drawable so that its width is a multiple of the frame width.<br> 
	 * @param drawable drawable to be trimmed
	 * @param frameCount width of a single frame
	 * @return drawable whose width divides evenly into frames
	 */
	private BitmapDrawable scaleDrawable( BitmapDrawable drawable, int frameCount){
		// if the width of the drawable is not divisible by the frameCount
		// then we need to scale the drawable
		Rect bounds = drawable.getBounds();
		if (bounds.width () % frameCount > 0) {
			// E.g. 100 px with 33 px frames becomes 99 px.
			int newWidth = bounds.width () / frameCount * frameCount;
			Point2 newDims = new Point2(newWidth, bounds.height ());
			drawable = ImageUtils.drawOnSizedCanvas(drawable, newDims);
		}
		
		return drawable;
	}
}
