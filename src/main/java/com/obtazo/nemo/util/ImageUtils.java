/*
 * Decodes, downsamples, rotates, crops, masks and re-encodes Android bitmaps for pictures, icons,
 * sticker frames and a darkened "secret" variant. The scaled decodes work in two passes: a
 * bounds-only decode picks an inSampleSize through createScaleDownOptions or
 * createPictureScaleDownOptions, then a second decode from a fresh stream or the path gives a
 * rough bitmap. scaleBitmapWithRoughSize then fits that bitmap exactly into the bounds and turns
 * it by a degree from the caller, the image source or EXIF. Because the bounds pass reads up an
 * InputStream, stream-based paths open the source twice and close both in finally. Intermediate
 * bitmaps are recycled through recycleOldIfNotSame, so an instance the framework hands back
 * unchanged is kept.
 */
package com.obtazo.nemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.analytics.CrittercismService;
import com.obtazo.nemo.android.provider.Medias;
import com.obtazo.nemo.android.provider.PictureInfo;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.imagesrc.ImageFileSrc;
import com.obtazo.nemo.util.imagesrc.ImageSrc;
import com.obtazo.util.StringLean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Has no fields of its own; every method is static and works on its arguments, the files or
 * streams they name, and NemoManagers' file service.
 */
public class ImageUtils {

    /**
     * Maps the EXIF orientation tag to a rotation in degrees. Mirrored orientations are folded
     * into a rotation: transpose counts as 90, flip vertical as 180 and transverse as 270, while
     * flip horizontal, normal and a missing tag give 0. A file that cannot be read also gives 0.
     */
    public static int calculateRotationDegreeByExif(String imagePath) {
    	try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			        ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
	    		case ExifInterface.ORIENTATION_TRANSPOSE:
	    		case ExifInterface.ORIENTATION_ROTATE_90: return 90;
	    		case ExifInterface.ORIENTATION_ROTATE_180:
	    		case ExifInterface.ORIENTATION_FLIP_VERTICAL: return 180;
	    		case ExifInterface.ORIENTATION_TRANSVERSE:
	    		case ExifInterface.ORIENTATION_ROTATE_270: return 270;
	    		default: return 0;
	    	}
		} catch (IOException e) {
			return 0;
		}
    }

    /**
     * Only absolute file: uris are read; a content: uri or a relative uri yields 0. Checking
     * isAbsolute first means the uri has a scheme before equals is called on it.
     */
    public static int calculateRotationDegreeByExif(Uri imageFileUri) {
    	if (imageFileUri.isAbsolute() && imageFileUri.getScheme().equals("file")) {
    		return calculateRotationDegreeByExif(imageFileUri.getPath());
    	} else {
    		return 0;
    	}
    }
    
    /**
     * Resolves the picture's uri to a file and center-crops it to a size x size square, turned by
     * the picture's own degree plus the EXIF degree of its uri. An unresolvable uri gives null.
     * The sum can pass 270, for example 90 + 270 = 360, which Matrix.postRotate accepts.
     */
    public static Bitmap centerCrop(Context context, PictureInfo pictureInfo, int size) {
    	
    	File file = Medias.findFile(context, pictureInfo.getUri());
    	if (file == null) {
    		return null;
    	} else {
    		int finalDegree = pictureInfo.getRotateDegree() + calculateRotationDegreeByExif(pictureInfo.getUri());
    		return centerCrop(file, size, finalDegree);
    	}
    }
    
    /**
     * Center-crops with no rotation.
     */
    public static Bitmap centerCrop(File file, int size) {
		return centerCrop(file, size, 0);
	}
    
    /**
     * Example for a 4000x3000 file and size 500: the sample size asked is floor(max(8, 6)) = 8,
     * giving about 500x375; minSize is 375, startX = (500 - 375) / 2 = 62, startY = 0, and the 375
     * square is scaled by 500/375 to 500x500. A missing file, an undecodable image or a zero side
     * gives null.
     */
    private static Bitmap centerCrop(File file, int size, int finalDegree) {
		Bitmap croppedBitmap = null;
		// first, read image roughly scaled down towards size x size
		BitmapFactory.Options options = null;
		try {
			options = createScaleDownOptions(file.getAbsolutePath(), size, size, Bitmap.Config.ARGB_8888);
		} catch (FileNotFoundException e) {
			// A file that cannot be opened for the bounds pass ends here with null.
			return croppedBitmap;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null
				|| bitmap.getWidth() == 0
				|| bitmap.getHeight() == 0) {
			// ignore
		} else {
			int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
			
			// second, rotate and scale the scaled image. The result will be a square with size of size x size
			Matrix matrix = new Matrix();
			// Rotation comes before the scale; because the crop is square, a quarter turn keeps it
			// size x size. The scale factor is taken from minSize, so a decode smaller than size
			// is enlarged.
			matrix.postRotate(finalDegree);
			matrix.postScale(((float)size)/minSize, ((float)size)/minSize);
			int startX = (bitmap.getWidth() - minSize) / 2;
			int startY = (bitmap.getHeight() - minSize) / 2;
			croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, minSize, minSize, matrix, true);
			// Bitmap.createBitmap can return its source itself when nothing changes; recycling it
			// then would recycle the result, so only a distinct source is recycled.
			if (croppedBitmap == bitmap) {
			} else {
				bitmap.recycle();
			}
		}
		return croppedBitmap;
	}
    
    /**
     * Writes with quality 80.
     */
    public static boolean compressBitmapTo(Bitmap.CompressFormat format, Bitmap scaledBitmap, File targetFile) {
    	return compressBitmapTo(format, scaledBitmap, targetFile, 80);
    }
    
    /**
     * Returns what Bitmap.compress reports; a target that cannot be opened gives false. The stream
     * is closed in finally after the return value is computed, and an error while closing is
     * swallowed.
     */
    public static boolean compressBitmapTo(Bitmap.CompressFormat format, Bitmap scaledBitmap, File targetFile, int quality) {
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(targetFile);
			return scaledBitmap.compress(format, quality, fo);
		} catch (IOException e) {
			return false;
		} finally {
			IOUtils.closeQuietly(fo);
		}
    }
    
    /**
     * Takes the floor of the larger source-to-target ratio, so the side needing the most shrinking
     * still decodes at or above its target. Example: 1000x800 into 300x300 gives floor(3.33) = 3
     * and floor(2.67) = 2, so 3 is asked. A source smaller than the target gives 0, raised to 1. A
     * negative target, such as the -1 the wrappers pass for an unbounded side, gives a negative
     * ratio that loses to the other one.
     */
    private static int computeSampleSize(double srcWidth, double srcHeight, int targetWidth, int targetHeight) {
    	// first, resize to smaller size
		int sampleSize = (int) Math.max(Math.floor(srcWidth / targetWidth), Math.floor(srcHeight / targetHeight));
		// always at least 1
		sampleSize = Math.max(1, sampleSize);
    	return sampleSize;
    }
    
    /**
     * Builds one frame per sticker: each frame has the sticker's pixel size, gets the whole
     * background stretched into drawRect and then the whole sticker stretched into stickerDrawRect
     * on top, and is written as PNG to a temp file named by the sticker index. The list has one
     * file per sticker, in sticker order. PNG is lossless, so the quality of 0 does not lower the
     * image.
     */
    public static List<File> createAnimatedImages(Bitmap background, Rect drawRect, List<Bitmap> stickerList, Rect stickerDrawRect) {
    	List<File> imageFileList = new ArrayList<File>();
    	Paint p = new Paint();
    	Rect backgroundRect = new Rect(0, 0, background.getWidth(), background.getHeight());
    	
    	for (int i=0; i < stickerList.size(); ++i) {
    		Bitmap sticker = stickerList.get(i);
    		Bitmap newImage = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
    		
    		Rect stickerRect = new Rect(0, 0, sticker.getWidth(), sticker.getHeight());
    		Canvas canvas = new Canvas(newImage);
        	canvas.drawBitmap(background, backgroundRect, drawRect, p);
    		canvas.drawBitmap(sticker, stickerRect, stickerDrawRect, p);
    		File file = NemoManagers.nemoFileService.getTempFile("temp_animate_custom_sticker_" + i);
    		ImageUtils.compressBitmapTo(Bitmap.CompressFormat.PNG, newImage, file, 0);
    		imageFileList.add(file);
    	}
    	return imageFileList;
    }
    
    public static Bitmap createBitmapWithBackground(Bitmap paintBitmap, int backgroundColor) {
		// creates a blank targetBitmap with:
		// width: 640
		// height: 480
		// fill with backgroundColor
		// paint paintBitmap on it
		Bitmap targetBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// A null source skips both the fill and the drawing, so the new bitmap is returned as
		// created, without backgroundColor.
		if (paintBitmap == null) {
		} else {
			Canvas painter = new Canvas(targetBitmap);
			painter.drawColor(backgroundColor);
			// The whole source is stretched over the full 640x480, so its aspect ratio is not
			// kept: a 400x400 picture comes out 640x480.
			painter.drawBitmap(paintBitmap, new Rect(0, 0, paintBitmap.getWidth(), paintBitmap.getHeight()), new Rect(0, 0, targetBitmap.getWidth(), targetBitmap
					.getHeight()), new Paint());
		}
		return targetBitmap;
    }
    
    /**
     * A missing file, or one that decodes to null, yields the blank 640x480 bitmap from the
     * overload. The decoded source is only drawn from, so it is recycled in finally once the
     * result exists; recycleQuietly accepts the null from a failed decode.
     */
    public static Bitmap createBitmapWithBackground(File paintFile, int backgroundColor) {
    	if (!Files.exists(paintFile)) {
    		return createBitmapWithBackground((Bitmap)null, backgroundColor);
    	} else {
    		Bitmap paintBitmap = null;
    		try {
	    		paintBitmap = BitmapFactory.decodeFile(paintFile.getAbsolutePath());
	    		return createBitmapWithBackground(paintBitmap, backgroundColor);
    		} finally {
    			ImageUtils.recycleQuietly(paintBitmap);
    		}
    	}
    }

    public static Bitmap createEmptyBitmap(int bmpWidth) {
        return Bitmap.createBitmap(bmpWidth, bmpWidth, Bitmap.Config.ARGB_8888);
    }
    
    /**
     * Works out decode options for a full picture whose long side may be at most 960 and short
     * side at most 640; maxTargetSize is the long-side length that meets both. The stream is read
     * by the bounds decode, so the caller decodes from a fresh stream.
     */
    private static PictureScaleOption createPictureScaleDownOptions(InputStream imageIn, Bitmap.Config config) {
    	int maxWidth = 640;
		int maxHeight = 960;
		
		BitmapFactory.Options sampleBitmapOption = new BitmapFactory.Options();
		sampleBitmapOption.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(imageIn, null, sampleBitmapOption);
		// srcWidth holds outHeight and srcHeight holds outWidth; only their max and min are used
		// below, so the order has no effect.
		int srcWidth = sampleBitmapOption.outHeight;
		int srcHeight = sampleBitmapOption.outWidth;
		
		int maxLongSize = Math.max(srcWidth, srcHeight);
		int thatSrcSmallSize = Math.min(srcWidth, srcHeight);
		
		
		// Factor that brings the long side down to 960, and the short side after that same factor.
		float maxScaleDownFactor = (float)maxLongSize / (float)maxHeight;
		float thatSmallSizeScaleDown = (float)thatSrcSmallSize / maxScaleDownFactor;
		
		// over-scale-down?
    	// will maxWidth be over-scale-down?
		if (thatSmallSizeScaleDown > maxWidth) {
			// The short side would still be over 640, so the long-side bound drops to the length
			// the long side has when the short side is exactly 640. Example 4000x3000: factor
			// 4000/960 = 4.17 leaves the short side at 720, so maxHeight = round(4000 /
			// (3000/640)) = round(853.3) = 853. For 4000x2000 the short side becomes 480 and 960
			// stays.
			maxHeight = Math.round((float)maxLongSize / ((float)thatSrcSmallSize / (float)maxWidth));
		} else {
			
		}
		
		// Both targets are the long-side bound. For 4000x3000 with 853: floor(4.69) = 4 and
		// floor(3.52) = 3, so 4 is asked; the callers then fit the decode into an 853 square,
		// giving about 853x640.
		int sampleSize = ImageUtils.computeSampleSize(sampleBitmapOption.outWidth, sampleBitmapOption.outHeight, maxHeight, maxHeight);
		
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.outMimeType = sampleBitmapOption.outMimeType; 
		option.inJustDecodeBounds = false;
		option.inSampleSize = sampleSize;
		option.inPreferredConfig = config;
		// RGB_565 has 16 bits per pixel, so dithering is asked for to soften banding.
		if (config == Bitmap.Config.RGB_565) {
			option.inDither = true;
		}
		// maxHeight now holds the long-side bound, which callers use as both target width and
		// height.
		return new PictureScaleOption(option, maxHeight);
    }
    
    /**
     * Draws a rounded rectangle of the expected size as a mask, then draws the input with SRC_IN,
     * which keeps the input's pixels only where the mask is opaque, so the mask color is replaced
     * and the antialiased edge gives soft corners. The input is stretched to expectedWidth x
     * expectedHeight without keeping its aspect ratio and is neither changed nor recycled. An
     * absent input gives absent.
     */
    public static Optional<Bitmap> createRoundedBitmap(Context context, Optional<Bitmap> inputOptBitmap, int expectedWidth, int expectedHeight, float cornerRadius) {
        if (!inputOptBitmap.isPresent()) {
            return Optional.absent();
        } else {
        	Bitmap inputBitmap = inputOptBitmap.get();

            int width = inputBitmap.getWidth();
            int height = inputBitmap.getHeight();

            Bitmap newBitmap = Bitmap.createBitmap(expectedWidth, expectedHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFF0000); // this color will not be visible to end user
            canvas.drawRoundRect(new RectF(0, 0, expectedWidth, expectedHeight), cornerRadius, cornerRadius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(inputBitmap, new Rect(0, 0, width, height), new Rect(0, 0, expectedWidth, expectedHeight), paint);
            return Optional.of(newBitmap);
        }
    }
    
    /**
     * Same masking as the overload above, with bgDrawable as the mask: the input shows only where
     * the drawable has alpha, weighted by it. setBounds leaves the passed drawable sized to the
     * expected size after the call.
     */
    public static Optional<Bitmap> createRoundedBitmap(Optional<Bitmap> inputOptBitmap, int expectedWidth, int expectedHeight, Drawable bgDrawable) {
    	if (!inputOptBitmap.isPresent()) {
    		return Optional.absent();
    	} else {
    		Bitmap inputBitmap = inputOptBitmap.get();
    		
    		int width = inputBitmap.getWidth();
    		int height = inputBitmap.getHeight();
    		
    		Bitmap newBitmap = Bitmap.createBitmap(expectedWidth, expectedHeight, Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(newBitmap);
    		
    		bgDrawable.setBounds(new Rect(0, 0, expectedWidth, expectedHeight));
    		bgDrawable.draw(canvas);
    		
    		Paint paint = new Paint();
    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		canvas.drawBitmap(inputBitmap, new Rect(0, 0, width, height), new Rect(0, 0, expectedWidth, expectedHeight), paint);
    		return Optional.of(newBitmap);
    	}
    }

    /**
     * Returns options for a second, real decode, downsampled by computeSampleSize from the bounds
     * read here. The bounds pass reads the stream, so the real decode needs a fresh stream or the
     * path.
     */
    private static BitmapFactory.Options createScaleDownOptions(InputStream imageIn, int targetWidth, int targetHeight, Bitmap.Config config) {
        // first, get bound only
        BitmapFactory.Options sampleBitmapOption = new BitmapFactory.Options();
        sampleBitmapOption.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageIn, null, sampleBitmapOption);
        int sampleSize = ImageUtils.computeSampleSize(sampleBitmapOption.outWidth, sampleBitmapOption.outHeight, targetWidth, targetHeight);

        // fresh options for the real decode, keeping the mime type found above
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.outMimeType = sampleBitmapOption.outMimeType; 
        option.inJustDecodeBounds = false;
        option.inSampleSize = sampleSize;
        option.inPreferredConfig = config;
        if (config == Bitmap.Config.RGB_565) {
            option.inDither = true;
        }
        return option;
    }
    
    /**
     * Opens the file just for the bounds pass and closes it again; a missing file raises
     * FileNotFoundException to the caller.
     */
    private static BitmapFactory.Options createScaleDownOptions(String absolutePath, int targetWidth, int targetHeight, Bitmap.Config config) throws FileNotFoundException {
		// first, get bound only
		FileInputStream fin = null;
    	try {
    		fin = new FileInputStream(absolutePath);
    		return createScaleDownOptions(fin, targetWidth, targetHeight, config);
    	} finally {
    		IOUtils.closeQuietly(fin);
    	}
	}
    
    /**
     * Builds a radial gradient from fully transparent at the center to opaque black at the rim,
     * for darkening a picture's edges. The radius is half the longer side plus 60, and CLAMP keeps
     * the last color beyond it. Example 640x480: radius 380 around (320, 240), so the corners, 400
     * away, are fully black.
     */
    public static Shader createSecretShader(int width, int height) {
    	int shortSize = Math.max(width, height);
    	int radius = Math.round(shortSize / 2 + 60);
    	int[] colors = new int[32];
    	// quarter is half of the 32 stops, so the first 16 stay 0, transparent; with null
    	// positions the stops are evenly spaced, leaving about the inner half of the radius
    	// untouched.
    	int quarter = colors.length / 2;
    	for(int i=quarter; i < colors.length;++i) {
    		// Alpha rises quadratically over the last 16 stops: stop 16 gives (1/16)^2 * 255,
    		// rounded to 1, and stop 31 gives 255. Only the alpha byte is set, so the color is
    		// black; 255 << 24 is a negative int, which is still the color 0xFF000000.
    		float alpha = ((float)(i-quarter+1)) / (float) quarter;
    		alpha = alpha * alpha;
    		alpha = 255f * alpha;
    		// encode it in the highest byte
    		colors[i] = (Math.round(alpha) << 24); 
    	}
    	return new RadialGradient(width /2, height / 2, radius,colors, null, Shader.TileMode.CLAMP);
    }
    
    /**
     * Decodes at full size and cuts the centered square on the shorter side; a square picture is
     * returned as decoded. Example 1000x600: x = 500 - 300 = 200, giving the 600x600 middle. An
     * undecodable file gives null.
     */
    private static Bitmap cropAsSquare(File file) {
    	Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
    	if (bitmap == null) {
    		return null;
    	}
    	if (bitmap.getWidth() > bitmap.getHeight()) {
    		bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth()/2 - bitmap.getHeight()/2), 0, bitmap.getHeight(), bitmap.getHeight());
        } else if (bitmap.getWidth() < bitmap.getHeight()) {
        	bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight()/2 - bitmap.getWidth()/2), bitmap.getWidth(), bitmap.getWidth());
        }
    	return bitmap;
    }
    
    /**
     * Scales the centered square to newSize x newSize, which can enlarge it; null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeAndCropAsSquare(File file, int newSize) {
    	Bitmap squareBitmap = cropAsSquare(file);
    	if (squareBitmap == null) {
    		return null;
    	}
    	return Bitmap.createScaledBitmap(squareBitmap, newSize, newSize, true);
    }
    
    /**
     * Only the upright width is bounded here: -1 as max height makes that side drop out of both
     * the sample size and the final fit, so a tall picture keeps its full proportional height.
     */
    public static Optional<Bitmap> decodeAndScaleDownToBitmap(ImageSrc imageSrc, int maxWidthAndHeight) {
    	return decodeAndScaleDownToBitmapWithConfig(imageSrc, maxWidthAndHeight, -1, Bitmap.Config.ARGB_8888, false);
    }
    
    /**
     * Fits inside newWidth x newHeight keeping the aspect ratio, never enlarging.
     */
    public static Optional<Bitmap> decodeAndScaleDownToBitmap(ImageSrc imageSrc, int newWidth, int newHeight) {
    	return decodeAndScaleDownToBitmapWithConfig(imageSrc, newWidth, newHeight, Bitmap.Config.ARGB_8888, false);
    }
    
    /**
     * Same width-only bound, for a file turned by the given degree.
     */
    public static Optional<Bitmap> decodeAndScaleDownToBitmap(String filePath, int degree, int maxWidthAndHeight) {
    	return decodeAndScaleDownToBitmap(filePath, degree, maxWidthAndHeight, -1);
    }
    
    public static Optional<Bitmap> decodeAndScaleDownToBitmap(String filePath, int degree, int maxWidth, int maxHeight) {
    	return decodeAndScaleDownToBitmap(filePath, degree, maxWidth, maxHeight, false);
    }
    
    /**
     * isMutable takes effect only on API 11 and later.
     */
    public static Optional<Bitmap> decodeAndScaleDownToBitmap(String filePath, int degree, int maxWidth, int maxHeight, boolean isMutable) {
        return decodeAndScaleDownToBitmapWithConfig(new ImageFileSrc(filePath, degree), maxWidth, maxHeight, Bitmap.Config.ARGB_8888, isMutable);
    }
    
    /**
     * RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha; the decode is
     * dithered.
     */
    public static Optional<Bitmap> decodeAndScaleDownToBitmap565(String filePath, int degree, int maxWidth, int maxHeight) {
        return decodeAndScaleDownToBitmapWithConfig(new ImageFileSrc(filePath, degree), maxWidth, maxHeight, Bitmap.Config.RGB_565, false);
    }
    
    /**
     * Example: a 4000x3000 file turned 90 with bounds 600x800 is sampled against 800x600, floor(5)
     * and floor(5) giving 5, and the decode is then fitted to 600 wide by 800 high upright. Open
     * or decode failures give absent; both streams are closed in every case.
     */
    private static Optional<Bitmap> decodeAndScaleDownToBitmapWithConfig(ImageSrc imageSrc, int maxWidth, int maxHeight, Bitmap.Config bitmapConfig, boolean isMutable) {

        InputStream imageIn1 = null;
        InputStream imageIn2 = null;

        try {
        	int degrees = imageSrc.calcDegree();
        	// the final fit works on the upright picture and takes the bounds as given
        	int fitWidth = maxWidth;
        	int fitHeight = maxHeight;
        	
	        // in case the photo is rotated 90 or 270, we need to swap targetWidth and targetHeight
	        if (degrees==90 || degrees==270) {
	        	// Sampling works on the stored, unrotated pixels, so for a quarter turn the bounds
	        	// are swapped to match them; only exactly 90 and 270 swap.
	        	int temp = maxWidth;
	        	maxWidth = maxHeight;
	        	maxHeight = temp;
	        }
	        
            imageIn1 = imageSrc.open();
            
            BitmapFactory.Options scaleDownOption = createScaleDownOptions(imageIn1, maxWidth, maxHeight, bitmapConfig);
            if (Build.VERSION.SDK_INT >= 11) {
            	scaleDownOption.inMutable = isMutable;
            }
            // The bounds pass has read imageIn1, so a second stream is opened for the real decode.
            imageIn2 = imageSrc.open();
            Bitmap scaledBitmap = BitmapFactory.decodeStream(imageIn2, null, scaleDownOption);
            if (scaledBitmap==null) {
            	return Optional.absent();
            }
	    	// fitWidth and fitHeight still hold the unswapped bounds, because
	    	// scaleBitmapWithRoughSize measures the upright result.
	    	return Optional.fromNullable(scaleBitmapWithRoughSize(scaledBitmap, degrees, fitWidth, fitHeight));
        } catch (IOException e1) {
            return Optional.absent();
        } finally {
            IOUtils.closeQuietly(imageIn1);
            IOUtils.closeQuietly(imageIn2);
        }
    }
    
    /**
     * Chooses by the stored size, without rotation: when both sides reach the target, the picture
     * is downsampled and fitted inside it keeping its aspect ratio, so 1200x900 into 400x400 gives
     * 400x300; otherwise it is decoded at full size and stretched to exactly the target, so
     * 300x200 into 400x400 gives 400x400.
     */
    public static Optional<Bitmap> decodeAndScaleUpOrDownToBitmap(String filePath, int newWidth, int newHeight) {
    	Dimension dim = ImageUtils.decodeDimension(filePath);
    	if (dim.width >= newWidth
    			&& dim.height >= newHeight) {
    		return decodeAndScaleDownToBitmap(filePath, 0, newWidth, newHeight);
    	} else {
    		Bitmap orig =  BitmapFactory.decodeFile(filePath);
    		if (orig == null) {
    			return Optional.absent();
    		} else {
    			return Optional.of(Bitmap.createScaledBitmap(orig, newWidth, newHeight, true));
    		}
    	}
    	
    }
    
    /**
     * Reports the size as displayed: stored width and height are swapped unless the source's
     * degree is a multiple of 180, so 90, 270 and -90 swap while 0, 180 and 360 do not. An
     * IOException gives Dimension.INVALID.
     */
    public static Dimension decodeDimension(ImageSrc imageSrc) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
    	InputStream inputStream = null;
    	try {
    		inputStream = imageSrc.open();
    		BitmapFactory.decodeStream(inputStream, null, options);
    		int width = options.outWidth;
    		int height = options.outHeight;
    		
			if (imageSrc.calcDegree()%180 == 0) {
	    		return new Dimension(width, height);
	    	} else {
	    		return new Dimension(height, width);
	    	}
    	} catch (IOException e) {
    		return Dimension.INVALID; 
    	} finally {
			IOUtils.closeQuietly(inputStream);
		}
    	
    }

    /**
     * Bounds of the stored pixels only, with no rotation and no error handling of its own;
     * whatever outWidth and outHeight hold after the decode goes into the Dimension, which
     * isBitmapExist checks through isValid.
     */
    public static Dimension decodeDimension(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        
        int width = options.outWidth;
        int height = options.outHeight;
        
        return new Dimension(width, height);
    }
    
    // the uri is opened through the ContentResolver, so content uris work as well as file uris
    public static Optional<Bitmap> decodeToPictureMessageBitmap(Context context, Uri fileUri, boolean isThumbnail, int degrees) {
    	InputStream inputStream1 = null;
    	InputStream inputStream2 = null;
    	try {
			BitmapFactory.Options workingOption = null;
    		int maxSize = 0;
    		inputStream1 = context.getContentResolver().openInputStream(fileUri);
			// A thumbnail is bounded by a 384 square; a full picture gets the long-side bound from
			// createPictureScaleDownOptions, at most 960, used as both sides of the final fit.
			if (isThumbnail) {
				maxSize = 384;
				workingOption = ImageUtils.createScaleDownOptions(inputStream1, maxSize, maxSize, Bitmap.Config.ARGB_8888);
			} else {
				PictureScaleOption option = ImageUtils.createPictureScaleDownOptions(inputStream1, Bitmap.Config.ARGB_8888);
				workingOption = option.option;
				maxSize = option.maxTargetSize;
			}
			
			// inputStream1 was read by the bounds pass, so the uri is opened again for the real
			// decode.
			inputStream2 = context.getContentResolver().openInputStream(fileUri);
			// The EXIF part applies only to file uris; other uris add 0.
			int finalDegree = degrees + ImageUtils.calculateRotationDegreeByExif(fileUri);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream2, null, workingOption);
			if (bitmap==null) {
				return Optional.absent();
			} else {
				try {
						return Optional.fromNullable(ImageUtils.scaleBitmapWithRoughSize(bitmap, finalDegree, 
								maxSize, 
								maxSize));
				} catch (RuntimeException e) {
					// A runtime failure while scaling or rotating is logged with the bitmap size,
					// target and heap figures, then rethrown, so callers still see it.
					CrittercismService.getInstance().logException(new Exception("img:w="+bitmap.getWidth()
								+",h="+bitmap.getHeight()
								+",targetW="+maxSize
								+",targetH="+maxSize
								+",freeM="+Runtime.getRuntime().freeMemory()
								+",maxM="+Runtime.getRuntime().maxMemory(), 
								e));
					throw e;
				}
			}
		} catch (IOException e) {
    		// Open or read failures, including a uri that cannot be found, give absent.
    		return Optional.absent();
		} finally {
    		IOUtils.closeQuietly(inputStream1);
    		IOUtils.closeQuietly(inputStream2);
    	}
    }
    
    /**
     * Decodes a picture file, such as an album's art, the way decodeToPictureMessageBitmap decodes
     * a picture message: bounded by a 384 square as a thumbnail, by the picture bounds otherwise.
     */
    public static Optional<Bitmap> decodeAlbumArtToBitmap(String filePath, boolean isThumbnail, int degrees) {
    	InputStream inputStream = null;
    	try {
    		BitmapFactory.Options workingOption;
    		int maxSize;
    		if (isThumbnail) {
    			maxSize = 384;
    			// The path overload opens and closes its own stream for the bounds pass.
    			workingOption = ImageUtils.createScaleDownOptions(filePath, maxSize, maxSize, Bitmap.Config.ARGB_8888);
    		} else {
    			// This stream only serves the bounds pass; the real decode below reads from the
    			// path, and the stream is closed in finally.
    			inputStream = new FileInputStream(filePath);
    			PictureScaleOption option = ImageUtils.createPictureScaleDownOptions(inputStream, Bitmap.Config.ARGB_8888);
    			workingOption = option.option;
    			maxSize = option.maxTargetSize;
    		}
    		Bitmap bitmap = BitmapFactory.decodeFile(filePath, workingOption);
    		if (bitmap == null) {
    			return Optional.absent();
    		}
    		// EXIF is read straight from the path, after a successful decode.
    		int finalDegree = degrees + ImageUtils.calculateRotationDegreeByExif(filePath);
    		return Optional.fromNullable(ImageUtils.scaleBitmapWithRoughSize(bitmap, finalDegree, maxSize, maxSize));
    	} catch (IOException e) {
    		return Optional.absent();
    	} finally {
    		IOUtils.closeQuietly(inputStream);
    	}
    }

    /**
     * The bitmap drawn as a circle, cut from its middle.
     */
    public static Drawable createCircleDrawable(Context context, Bitmap bitmap) {
    	RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
    	drawable.setCircular(true);
    	return drawable;
    }

    /**
     * Full-picture decode, not a thumbnail, returning null where the decode gives absent; the
     * secret shader is applied by encodeSecret, not here.
     */
    public static Bitmap decodeToSecretBitmap(Context context, Uri fileUri, int degrees) {
    	Optional<Bitmap> srcOptBitmap = decodeToPictureMessageBitmap(context, fileUri, false, degrees);
    	return srcOptBitmap.orNull();
    }
    
    /**
     * Copies the source unchanged into a new ARGB_8888 bitmap of the same size, then paints
     * createSecretShader over the whole area, darkening towards the edges. The source is neither
     * changed nor recycled.
     */
    public static Bitmap encodeSecret(Context context, Bitmap srcBitmap) {
    	Matrix unityMatrix = new Matrix();
    	Bitmap targetBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas c = new Canvas(targetBitmap);
    	c.drawBitmap(srcBitmap, unityMatrix, null);

    	// paint the radial shader over the copied source image
    	Paint p = new Paint();
    	p.setShader(createSecretShader(srcBitmap.getWidth(), srcBitmap.getHeight()));
    	
    	c.drawRect(new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()), p);
    	return targetBitmap;
    }

    /**
     * A uri that cannot be opened raises FileNotFoundException, since only a finally follows the
     * open.
     */
    public static Bitmap.CompressFormat getCompressFormat(Context context, Uri fileUri) throws FileNotFoundException {
        BitmapFactory.Options sampleBitmapOption = new BitmapFactory.Options();
        sampleBitmapOption.inJustDecodeBounds = true;
        InputStream fin = null;
        try {
            fin = context.getContentResolver().openInputStream(fileUri);
            BitmapFactory.decodeStream(fin, null, sampleBitmapOption);
        } finally {
            IOUtils.closeQuietly(fin);
        }
        // JPEG unless the mime type contains png in any case, such as image/png; a blank or
        // unknown type also gives JPEG. Lowercasing with a fixed locale keeps the match the same
        // under every default locale.
        if (StringLean.isBlank(sampleBitmapOption.outMimeType)
                || sampleBitmapOption.outMimeType.toLowerCase(Locale.ENGLISH).indexOf("png")==-1) {
            return Bitmap.CompressFormat.JPEG;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }
    
    /**
     * PNG is kept only for a PNG of exactly 640x480, the size createBitmapWithBackground produces;
     * anything else gives JPEG. Every exception while opening or reading is swallowed, leaving
     * outMimeType unset, so a missing uri gives JPEG.
     */
    public static Bitmap.CompressFormat getPreferedPictureCompressFormat(Context context, Uri fileUri) throws FileNotFoundException {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        InputStream fin = null;
        try {
            fin = context.getContentResolver().openInputStream(fileUri);
            BitmapFactory.decodeStream(fin, null, option);
        } catch (Exception e) {
			// ignore
        } finally {
            IOUtils.closeQuietly(fin);
        }
		if (StringLean.isBlank(option.outMimeType)
				|| option.outMimeType.toLowerCase(Locale.ENGLISH).indexOf("png") == -1) {
			return Bitmap.CompressFormat.JPEG;
		} else if (option.outWidth != 640 || option.outHeight != 480) {
			return Bitmap.CompressFormat.JPEG;
		} else {
			return Bitmap.CompressFormat.PNG;
		}
    }
    
    /**
     * True only when the file is there and its bounds decode to a size Dimension accepts; pixels
     * are not decoded.
     */
    public static boolean isBitmapExist(File imageFile) {
    	if (imageFile == null
    			|| !imageFile.exists()) {
    		return false;
    	} else {
    		Dimension dim = decodeDimension(imageFile.getAbsolutePath());
    		return dim.isValid();
    	}
    }
    
    /**
     * Recycles oldBitmap only when it is a different object from newBitmap, because createBitmap
     * and createScaledBitmap can return their input unchanged; a null old bitmap is ignored.
     */
    public static void recycleOldIfNotSame(Bitmap oldBitmap, Bitmap newBitmap) {
    	if (oldBitmap != null) {
			if (oldBitmap != newBitmap) {
				oldBitmap.recycle();
			}
		} 
    }
    
    /**
     * Null-tolerant recycle.
     */
    public static void recycleQuietly(Bitmap bitmap) {
    	if (bitmap != null) {
    		bitmap.recycle();
    	}
    }
    
	/**
	 * Decodes the stored user icon at full size, scales it to a square of 52 density-independent
	 * pixels, writes it as JPEG at quality 80 and returns it. Example: density 1.5 gives (int)78.0
	 * = 78 pixels, density 0.75 gives 39. A missing or undecodable icon gives null, and the write
	 * result does not change the return value.
	 */
	public static Bitmap saveSmallUserIcon(Context context, LocalKeyPath iconLocalKeyPath, LocalKeyPath smallIconLocalKeyPath) {
		float density = context.getResources().getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeFile(iconLocalKeyPath.toFile(NemoManagers.nemoFileService).getAbsolutePath());
		if (bitmap == null) {
			return null;
		} else {
			Bitmap smallIcon = Bitmap.createScaledBitmap(bitmap, (int)(52 * density), (int)(52 * density), true);
			if (smallIcon == null) {
				return null;
			} else {
				compressBitmapTo(Bitmap.CompressFormat.JPEG, smallIcon, smallIconLocalKeyPath.toFile(NemoManagers.nemoFileService));
				return smallIcon;
			}
		}
	}
	
	// scales the bitmap to exactly the given size, then rotates it by the given degree
	// for internal use only
	private static Bitmap scaleBitmapWithPreciseSize(Bitmap roughlyScaledBitmap, int preferDegree, double preciseSizeWidth, double preciseSizeHeight) {
		// Sizes are given upright; for any degree other than 0 and 180 the bitmap is scaled with
		// the two sides exchanged, so it comes out preciseSizeWidth x preciseSizeHeight after the
		// turn. Example: 288x384 upright at 90 is scaled to 384x288, then turned.
		Bitmap finalScaledBitmap = null;
		if (preferDegree == 0 || preferDegree == 180) {
			// width and height keep their orientation
			finalScaledBitmap = Bitmap.createScaledBitmap(roughlyScaledBitmap, (int)Math.round(preciseSizeWidth), (int)Math.round(preciseSizeHeight), true);
		} else {
			// rotation will swap width and height
			finalScaledBitmap = Bitmap.createScaledBitmap(roughlyScaledBitmap, (int)Math.round(preciseSizeHeight), (int)Math.round(preciseSizeWidth), true);
		}
		// The input is recycled once replaced, so callers must not use roughlyScaledBitmap after
		// this call.
		recycleOldIfNotSame(roughlyScaledBitmap, finalScaledBitmap);
		// then rotate by the given degree
		if (preferDegree != 0) {
			Matrix rotateMatrix = new Matrix();
			rotateMatrix.postRotate(preferDegree);
			// The rotated copy replaces the scaled one, which is recycled unless createBitmap
			// returned it unchanged.
			Bitmap result = Bitmap.createBitmap(finalScaledBitmap, 0, 0, finalScaledBitmap.getWidth(), finalScaledBitmap.getHeight(), rotateMatrix, true);
			recycleOldIfNotSame(finalScaledBitmap, result);
			finalScaledBitmap = result;
		}
		return finalScaledBitmap;
	}
	
	/**
	 * Fits the bitmap inside preferredWidth x preferredHeight as seen after rotation, keeping the
	 * aspect ratio, then turns it; only 90 and 270 swap the source sides here. Example: 1000x750
	 * at 90 into 384x384: the upright source is 750x1000, the factor is max(1.95, 2.60, 1) = 2.60,
	 * the precise size 288x384. At degree 0 with an exact size the input is returned as is;
	 * otherwise it is recycled when replaced.
	 */
	public static Bitmap scaleBitmapWithRoughSize(Bitmap roughlyScaledBitmap, int preferredDegree, int preferredWidth, int preferredHeight) {
		if (preferredDegree == 0
				&& roughlyScaledBitmap.getWidth() == preferredWidth
				&& roughlyScaledBitmap.getHeight() == preferredHeight) {
			// already OK
		} else {
			boolean swap = preferredDegree == 90 || preferredDegree == 270;
			double sourceWidth = swap ? roughlyScaledBitmap.getHeight() : roughlyScaledBitmap.getWidth();
			double sourceHeight = swap ? roughlyScaledBitmap.getWidth() : roughlyScaledBitmap.getHeight();
			// find the precise scale down factor so that the bitmap fits into preferredWidth x preferredHeight,
			// never scaling up
			double preciseTotalFactor = Math.max(Math.max(sourceWidth / preferredWidth, sourceHeight / preferredHeight), 1);
			double preciseWidth = sourceWidth / preciseTotalFactor;
			double preciseHeight = sourceHeight / preciseTotalFactor;
			roughlyScaledBitmap = scaleBitmapWithPreciseSize(roughlyScaledBitmap, preferredDegree, preciseWidth, preciseHeight);
		}
		return roughlyScaledBitmap;
	}
	
	/**
	 * Pairs the real-decode options with the long-side bound worked out beside them; the outer
	 * class reads the private fields directly.
	 */
	private static class PictureScaleOption {
		private final BitmapFactory.Options option;
		private final int maxTargetSize;

		public PictureScaleOption(BitmapFactory.Options option, int maxTargetSize) {
			this.option = option;
			this.maxTargetSize = maxTargetSize;
		}
	}
	
}
