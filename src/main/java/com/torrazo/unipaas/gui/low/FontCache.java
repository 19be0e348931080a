package com.torrazo.unipaas.gui.low;

import android.graphics.Typeface;

import com.prirara.java.elemnts.Font;
import com.torrazo.unipaas.env.Font2;

import app.cache.store.CacheManager;
import app.command3.FileUtil;

/**
 * Maintains a cache of fonts created from font definitions
 * 
 */
public class FontCache extends WeakValueCache<Font2, Font> {
	private FontCache() {
	}

	private static FontCache instance = null;

	public static FontCache getInstance() {
		// for efficiency, check before but do not lock
		if (instance == null) {
			// lock down before attempting object creation
			synchronized (FontCache.class) {
				if (instance == null) {
					instance = new FontCache();
				}
			}
		}
		return instance;
	}

	@Override
	protected Font create(Font2 key) {
		// Height 0 gives no font, and callers receive null.
		if (key.getHeight() == 0)
			return null;
		Typeface tf = null;
		try {
			// Looks for a lowercase face name with .ttf in the cache directory first.
			String path = CacheManager.toAbsoluteCachePath(key.getFaceName().toLowerCase() + ".ttf");
			if (FileUtil.exists(path)) {
				tf = Typeface.createFromFile(path);
				tf = Typeface.create(tf, toTypefaceStyle(key.attributes));
			}
		} catch (Exception x) {
			// ignore - something went wrong, use system font
		} finally {
			// Runs on missing files and errors too, falling back to the system family with the
			// same style.
			if (tf == null)
				tf = Typeface.create(key.getFaceName(), toTypefaceStyle(key.attributes));
		}
		Font f = new Font();
		f.setTypeface(tf);
		f.setFlags(key.getAttributes());
		// Height is in points: 10 points at 160 pixels per inch gives (int)(22.2) = 22 pixels.
		f.setTextSize((int) (key.height * GuiUtils.getYPixelsPerInch() / 72F));
		return f;
	}

	public static int toTypefaceStyle(int styleAttr) {
		int style = Typeface.NORMAL;
		// Bit 1 maps to bold and bit 2 to italic; other bits are ignored.
		if ((styleAttr & 1) != 0)
			style |= Typeface.BOLD;
		if ((styleAttr & 2) != 0)
			style |= Typeface.ITALIC;
		return style;
	}

}
