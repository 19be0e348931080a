package com.torrazo.unipaas.gui.low;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;

import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.CellStyle;
import com.torrazo.controls.LruHashtable;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.ImageStyle;

import app.bridge.CallbackHub;
import app.common.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Image handling related conversions
 */
public class ImageUtils {

	static Rect decodeBounds =  new Rect();
	private static Point2 maxSize =  new Point2(2048, 2048);
	
	public static BitmapDrawable decodeStream (InputStream is) {
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
		return new BitmapDrawable(CoreApplication.getInstance()
				.getResources(), bitmap);
	}

	/**
	 * Cuts the strip into tiles of imageSize width, starting at x = 0. Returns the index of the
	 * last tile, so a 64 px strip with 16 px tiles adds 4 tiles and returns 3. A strip narrower
	 * than one tile adds none and returns -1.
	 */
	public static int splitIntoTiles(ImageList list, BitmapDrawable mainImage) {
		// split image into horizontal tiles
		int tilesNum = (int) mainImage.getBitmap().getWidth()
				/ list.imageSize.getX();

		for (int i = 0; i < tilesNum; i++) {
			Bitmap b = Bitmap.createBitmap(mainImage.getBitmap(), list.imageSize.getX() * i, 0,
					list.imageSize.getX(), list.imageSize.getY());

			// transforms the bitmap into a drawable
			BitmapDrawable d = new BitmapDrawable(b);
			d.setTargetDensity(b.getDensity());

			list.add(d);
		}
		// Turns the count into the index of the last tile added.
		tilesNum = tilesNum - 1;
		return tilesNum;
	}

	public static BitmapDrawable drawOnSizedCanvas(BitmapDrawable drawable,
			Point2 size) {
		BitmapDrawable bmd = null;
		// RGB_565 has no alpha channel, so the canvas is filled white first and transparent parts
		// of the source show as white.
		Bitmap b = Bitmap.createBitmap(size.getX(), size.getY(), Bitmap.Config.RGB_565);
		
		if(b != null) {
			Canvas canvas = new Canvas(b);
			canvas.drawRGB(255, 255, 255); // make white
			canvas.drawBitmap(drawable.getBitmap(), 0, 0, new Paint());
			bmd = new BitmapDrawable(b);
			bmd.setTargetDensity(b.getDensity());
		}

		return bmd;
	

	}

	/**
	 * Fills the whole array with the given value.
	 */
	public static void fillArray(byte[] a, byte value) {
		int len = a.length;

		if (len > 0)
			a[0] = value;

		/*
		 * Value of i will be [1, 2, 4, 8, 16, 32, ...] while below len.
		 */
		for (int i = 1; i < len; i += i)
			System.arraycopy(a, 0, a, i, ((len - i) < i) ? (len - i) : i);
	}
	/**
	 * The method returns exif orientation data, for wallpapers and images
	 * @param fileName
	 * @return exif orientation value
	 */
	public static int readExifOrientation(String fileName) {
	
		ExifInterface exif;
		// Stays 0 when the file cannot be read or has no orientation tag; rotateByExif leaves the
		// bitmap unchanged for 0.
		int orientationValue = 0;
		
		try {
		exif = new ExifInterface(fileName);
	
		orientationValue = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orientationValue;
	}
	
	/**
	 * loads the image file and returns the loaded image, if
	 * exception occurred the returned image is null
	 * 
	 * @param fileName
	 *            image file name or resource (starting with @)
	 * @return possible null object (if error occurred)
	 */
	private static BitmapDrawable loadImageFile(String fileName, boolean isComputedPicture,
			int requestedWidth, int requestedHeight, ImageStyle pictureStyle) {
		
		// The shared temp buffer is cleared before BitmapFactory uses it as inTempStorage.
		fillArray(CoreApplication.getInstance().g_tempByteArray, (byte)0);

		BitmapDrawable image = null;
		InputStream is = null;
	
		fileName = fileName.trim();

		if (TextUtils.isNullOrEmpty(fileName))
			return image;

		if (fileName.startsWith("@")) {
			image = loadResourceImage(fileName, isComputedPicture);
		} else {
			try {
				File f = new File(fileName);
				FileInputStream fis = new FileInputStream(f);
				FileDescriptor fd = fis.getFD();
				if (fd != null) {
					// The decode target is capped at the canvas maximum from updateMaxSize, 2048 x
					// 2048 until that is called.
					Point2 tempSize = new Point2(Math.min(requestedWidth, ImageUtils
							.getMaxSize().getX()), Math.min(requestedHeight, ImageUtils
							.getMaxSize().getY()));
					
					BitmapFactory.Options bitmapOptions= new BitmapFactory.Options();
					bitmapOptions.inPurgeable = true;
					bitmapOptions.inDither = false;
					bitmapOptions.inInputShareable = true;
					bitmapOptions.inTempStorage = CoreApplication.getInstance().g_tempByteArray;
					
					// The first pass only fills outWidth and outHeight, which the sample size and
					// region size below depend on.
					bitmapOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(fd, decodeBounds, bitmapOptions);
					
					bitmapOptions.inSampleSize = calculateInSampleSize(
							bitmapOptions, tempSize.getX(), tempSize.getY());
					bitmapOptions.inJustDecodeBounds = false;

					Bitmap bmp;
					// If COPIED/TILED mode, decode only the relevant region of the BMP, to save memory
					// the other BMP modes will do scaling on the resulting image
					if((pictureStyle == ImageStyle.CTRL_IMAGE_STYLE_COPIED) || (pictureStyle == ImageStyle.CTRL_IMAGE_STYLE_TILED)) {
						try {
							// Only the top-left region up to the requested size is decoded. This
							// region is not subsampled by inSampleSize.
							bmp = BitmapRegionDecoder.newInstance(fileName, false)
									.decodeRegion(new Rect(0, 0, Math.min(requestedWidth, bitmapOptions.outWidth), Math.min(requestedHeight, bitmapOptions.outHeight)), null);
						}
						catch(IOException ioe) {
							Logger.getInstance().warn("BMP images cannot be used in a wallpaper with style set to tiled or copied");
							// If region decoding fails, the whole image is decoded with sampling
							// instead.
							bmp = BitmapFactory.decodeFileDescriptor(fd, decodeBounds, bitmapOptions);
						} 
						catch (Exception e) {
							Logger.getInstance().warn("BitmapRegionDecoder.decodeRegion failed, loading bitmap with " +
									"BitmapFactory.decodeFileDescriptor, TILED/COPIED mode disabled");
							bmp = BitmapFactory.decodeFileDescriptor(fd, decodeBounds, bitmapOptions);
						}
					}
					else { // no COPIED/TILED mode
						bmp = BitmapFactory.decodeFileDescriptor(fd, decodeBounds, bitmapOptions);
					}
					
					int exifOrientation = readExifOrientation(fileName);
					bmp = rotateByExif(bmp, exifOrientation);
					
					image = new BitmapDrawable(bmp);

					image.setTargetDensity(image.getBitmap().getDensity());

					fis.close();
				} else {
					// no file descriptor, decode from the stream instead
					is = fis;
				}
			} catch (Exception e) {
				CallbackHub.logInfo(String.format("%s\n%s", fileName, CoreApplication.StackTraceToString(e.getStackTrace())));
				is = null;  // FindBugs - Possible null pointer dereference of is
			}		
		}

		if (is != null) {
			try {
				try {
					image = decodeStream(is);
				} catch (Exception e) {
					if (fileName.endsWith("ICO")) { // couldn't read icon file, reset the stream
						try {
							is.reset();
						}catch (Exception e1) {
						}
					} else {
						CallbackHub.logInfo(fileName + "\n" +CoreApplication.StackTraceToString(e.getStackTrace()));
					}
				}				
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return image;
	}

	/**
	 * create an image object and load image from local source
	 * 
	 * @param fileName
	 *            image file name
	 * @param width
	 *            expected drawable width
	 * @param height
	 *            expected drawable height
	 * @param pictureStyle
	 *            style of picture
	 * @return possible null object (if error occurred)
	 */
	public static BitmapDrawable getImage(String fileName, boolean isComputedPicture,
			int width, int height, ImageStyle pictureStyle, boolean resizeRatio) {
		
		BitmapDrawable image = null;
		
		// nothing is loaded when width or height is 0
		if(width == 0 || height == 0) {
			return image;
		}
		
		// Cache keys are lower-cased, so names that differ only by case share one entry.
		String name =  fileName.toLowerCase();
		
		CellStyle cs = LruHashtable.getInstance().get(name);
		boolean needReload = false;
		
		if (cs != null) {
			image = cs.getBackground();
			// A cached image is reused unless the style differs, the size differs while
			// resizeRatio is set, or the name is one of the camera, gallery or crop files, which
			// are always reloaded.
			if(resizeRatio && (cs.getColorSpec().getX() != width || cs.getColorSpec().getY() != height) ||
					pictureStyle != cs.getTextStyle() ||
					fileName.contains("/camera.jpg") || 
					fileName.contains("/gallery.jpg") ||
					fileName.contains("/crop.jpg")){
				needReload = true;
			}
		}
		
		if (image == null || needReload) {

			image = loadImageFile(fileName, isComputedPicture, width, height, pictureStyle);
			// A failed load leaves any older cache entry in place and returns null.
			if (image != null){
				cs = new CellStyle(image, new Point2(width, height), pictureStyle);
				LruHashtable.getInstance().put(name, cs);
			}
			
		} 
	
	
		return image;
	}

	// Utility methods
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
	   // Raw height and width of image
	   final int height = options.outHeight;
	   final int width = options.outWidth;
	   int inSampleSize = 1;
	   
	   // The ratio is the rounded smaller of the two axis ratios. For example, 3000x2000 requested
	   // as 1000x1000 gives heightRatio 2 and widthRatio 3, so the sample size is 2.
	   if (height > reqHeight || width > reqWidth) {
	
	       // Calculate ratios of height and width to requested height and width
	       final int heightRatio = Math.round((float) height / (float) reqHeight);
	       final int widthRatio = Math.round((float) width / (float) reqWidth);
	       int ratio = Math.min(heightRatio, widthRatio);
	
	       // images at or beyond the maximum bitmap size need a bigger ratio
	       if(ratio == 1) {
	    	   // When rounding gives 1 but a side reaches the maximum bitmap size, sampling by 2
	    	   // keeps the decoded bitmap under that limit.
	    	   if((width >= getMaxSize().getX()) || (height >= getMaxSize().getY())) {
	    		   ratio ++;
	    	   }
	       }
	       inSampleSize = ratio; 
	   }
	   
	   return inSampleSize;
	}
	
	/**
	 * update the max size that the canvas can draw.
	 * @param canvas
	 */
	public static void updateMaxSize(Canvas canvas) {
		maxSize.setX(canvas.getMaximumBitmapWidth());
		maxSize.setY(canvas.getMaximumBitmapHeight());
	}
	/**
	 * @return the maxSize - will return Point2 object with the max 2 dimensional size
	 */
	public static Point2 getMaxSize() {
		return maxSize;
	}

	/**
	 * @param value in dp value
	 * @return px value
	 */
	public static int dpToPx(int value) {
		// For example, 10 dp at density 1.5 gives 15 px.
		float scale = CoreApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round(value * scale);
	}

	public static boolean saveScaledJpeg(Bitmap bitmap, String fileName,
			int newWidth, int newHeight,int jpegQuality) {				
		
		boolean success=false;
		Bitmap bTmp =null;
		// Quality is capped at 95; lower values pass through unchanged.
		if (jpegQuality>95){
			jpegQuality=95;
		}
		
		try{
			// The old EXIF data is read before the file is overwritten, or it would be lost.
			TiffOutputSet mOutputSet = readExifOutputSet(new File(fileName), 73);
			// A width or height of 0 keeps that side of the source bitmap.
			bTmp=Bitmap.createScaledBitmap(bitmap, newWidth!=0?newWidth: bitmap.getWidth(), newHeight!=0?newHeight: bitmap.getHeight(), false);
			ByteArrayOutputStream bos =new ByteArrayOutputStream();
			bTmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, jpegQuality, bos);
			File f=new File(fileName);
			FileOutputStream fos=new FileOutputStream(f);
			bos.writeTo(fos);
			fos.close();
			List<String> preservedExifTags=new ArrayList<String>();
			// Orientation is removed rather than copied, presumably because the pixels have
			// already been rotated by rotateByExif.
			preservedExifTags.add("Orientation");
			updateExifPreservingOrientation(mOutputSet, f, preservedExifTags);
			
			bTmp.recycle();
			// The caller's bitmap is recycled here on success and must not be used afterwards.
			bitmap.recycle();
			Runtime.getRuntime().gc();
			
			success=true;
		} catch (Exception exp){            	
			Logger.getInstance().logException(exp);
		}catch (OutOfMemoryError e){
			Logger.getInstance().logError("ImageUtils:imageManipulate out of memory error occured");
		}
		
		
		return success;
	}
	
	/**
	 * 
	 * @param mOutputSet exif data to write into the destination file
	 * @param destFile
	 * @param preservedExifTags tags that are removed from the destination and not copied; null copies all tags
	 * @return true if the exif data was written
	 */
	public static boolean updateExifPreservingOrientation(TiffOutputSet mOutputSet, File destFile, List<String> preservedExifTags) {
		
	    String tempFileName = destFile.getAbsolutePath() + ".tmp";
	    OutputStream os = null;
	    File tempFile=null;
	    try {

	        TiffOutputSet outputSet=null;
	        
	        tempFile = new File(tempFileName);
	        
	        // read the current exif of the destination file
	        TiffOutputSet toBeChanged = readExifOutputSet(destFile,mOutputSet.byteOrder);
	        // A byte order mismatch returns false and leaves the new file without the old EXIF
	        // data.
	        if (mOutputSet.byteOrder!=toBeChanged.byteOrder){
	        	// the byte order differs from the expected one, the old exif data can't be kept
	        	return false;
	        	
	        }
	        outputSet=toBeChanged;

	        outputSet.getOrCreateExifDirectory();
	        
	        // copy the fields of each directory into the output set
	        List<TiffOutputDirectory> directories = mOutputSet.getDirectories();
	        for (int i = 0; i < directories.size(); i++) {
	            TiffOutputDirectory d = directories.get(i);
	            TiffOutputDirectory currentDir = findOrAddDirectory(outputSet, d);

	            if (null != currentDir) {
	                List<TiffOutputField> fields = d.getFields();
	                for (int j = 0; j < fields.size(); j++) {
	                    TiffOutputField field = fields.get(j);
	                    // Tags listed in preservedExifTags are removed from the destination and
	                    // not replaced. Other tags replace any existing field with the same tag.
	                    if (preservedExifTags != null && preservedExifTags.contains(field.tagInfo.name)) {
	                		currentDir.removeField(field.tagInfo);
	                	}
	                    else{
		                    // remove the old field and add the current one
	                    		currentDir.removeField(field.tagInfo);
			                    currentDir.add(field);
	                	}	                        	 
	                }
	            }
	        }

	        // write new EXIF to temp image file
	        os = new BufferedOutputStream(new FileOutputStream(tempFile));
	        new ExifRewriter().updateExifMetadataLossless(destFile, os, outputSet);
	        os.close();

	        // remove old bitmap file
	        if (destFile.delete()) {
	            tempFile.renameTo(destFile);
	        }
	        return true;
	    } catch (ImageReadException e) {
	        e.printStackTrace();
	    } catch (ImageWriteException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (os != null) {
	                os.close();
	            }
	        } catch (IOException e) {
	            // ignored
	        }
	        if (tempFile !=null && tempFile.exists()){
	        	tempFile.delete();
	        }
	    }

	    return false;
	}
	

	public static TiffOutputSet readExifOutputSet(File jpeg, int defaultByteOrder)
            throws IOException, ImageReadException, ImageWriteException {

        TiffImageMetadata exif=null;
    	TiffOutputSet outputSet = null;
    	
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpeg);
        if (null != jpegMetadata) {
            // note that exif might be null if no exif exists.
            exif = jpegMetadata.getExif();
            if (null != exif) {
                outputSet = exif.getOutputSet();
            }
        }

        // if no EXIF create empty one
        // try read byte order from existing exif data
        if (null == outputSet) {
            // A new set takes the existing byte order if EXIF is present, otherwise the given
            // default.
            outputSet = new TiffOutputSet((null != exif) ? exif.contents.header.byteOrder : defaultByteOrder);
        }
        return outputSet;
    }  


    /**
     * Find existing directory or add new one.
     */
 	private static TiffOutputDirectory findOrAddDirectory(TiffOutputSet outputSet,
            TiffOutputDirectory directory) {
        TiffOutputDirectory output = outputSet.findDirectory(directory.type);
        if (null != output) {
            return output;
        }

        output = new TiffOutputDirectory(directory.type);
        try {
            outputSet.addDirectory(output);
            return output;
        } catch (ImageWriteException e) {
            // A directory that cannot be added returns null, and the caller skips its fields.
            return null;
        }
    }    
 	
 	/**
 	 * Orientation 3, 6 and 8 rotate by 180, 90 and 270 degrees and recycle the input. Any other
 	 * value returns the same bitmap untouched.
 	 */
 	public static Bitmap rotateByExif(Bitmap bm, int orientation) {
 		Bitmap result=bm;

 		
 		switch (orientation) {
 		case 3:
 			result= rotateBitmap(bm,180.0f);
 			bm.recycle();
 			bm=result;
 			break;
 		case 6:
 			result= rotateBitmap(bm,90.0f); 		
 			bm.recycle();
 			bm=result;
 			break;
 		case 8:
 			result= rotateBitmap(bm,270.0f);
 			bm.recycle();
 			bm=result;
 			break;
 		default:
 			break;
 		}
 		 		
 		return result;
 	}


 	private static Bitmap rotateBitmap(Bitmap source, float angle) {
 		Matrix matrix = new Matrix();
 		matrix.postRotate(angle);
 		Bitmap bDest= Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),matrix, true);
 		// The source is recycled here, so callers get only the rotated copy back.
 		source.recycle();
 		return bDest;
 	}
 	
 	private static BitmapDrawable loadResourceImage(String fileName, boolean isComputedPicture) {
 		return null;
 	}
}
