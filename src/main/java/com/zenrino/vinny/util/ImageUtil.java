package com.zenrino.vinny.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

public class ImageUtil {

	/**
	 * loads a bitmap based on image oriantation 
	 * @param path image path
	 * @param scaleUnder optionla value (default 0) indicate the larget size of image
	 * @return the decoded bitmap, or null if the file does not exist or cannot be decoded
	 */
	public static Bitmap getOrientatedBitmap(String path, int scaleUnder){
        Bitmap bmp =  null;
        
        // A missing path or a directory returns null.
        File f = new File(path);
        
        if (f.exists() && f.isFile()){
	        boolean matrix_valid = false;
	        Matrix mtrx = new Matrix();
	        
	        // If EXIF cannot be read, the matrix stays unset and the image is decoded unrotated.
	        try {
	        	//get orientation
				ExifInterface exif = new ExifInterface(path);
				
		        int orienation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				 
		        if (orienation == ExifInterface.ORIENTATION_ROTATE_90){
		        	//rotate 90
		        	mtrx.preRotate(90);
		        	matrix_valid = true;
		        	
		        }
		        else if (orienation == ExifInterface.ORIENTATION_ROTATE_180){
		        	//rotate 180
		        	mtrx.preRotate(180);
		        	matrix_valid = true;
		        	
		        }else if (orienation == ExifInterface.ORIENTATION_ROTATE_270){
		        	//rotate 270
		        	mtrx.preRotate(270);
		        	matrix_valid = true;
		        	
		        }
			} catch (Exception e) {
				//not much to do in here
			}
	        
	        //get config
	        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
	        boundsOptions.inJustDecodeBounds = true;
	        
	        int sampleSize = 1;
	        
	        if (scaleUnder > 0){
	        	// A bounds-only decode reads width and height without allocating pixels.
	        	BitmapFactory.decodeFile(path, boundsOptions);
		        int currHeight = boundsOptions.outHeight;
		        int currWidth = boundsOptions.outWidth;
	        	//check config -> only set sampleSize if valid
	        	if (currHeight > scaleUnder || currWidth > scaleUnder){
		        	// Sample size comes from the shorter side. For 4000x3000 with 640: 3000/640 =
		        	// 4.69, which rounds to 5. For 1000x800: 800/640 = 1.25, which rounds to 1, so
		        	// there is no reduction.
		        	if (currWidth > currHeight){
		        		sampleSize = Math.round((float)currHeight / (float)scaleUnder);
		        	}
		        	else{
		        		sampleSize = Math.round((float)currWidth / (float)scaleUnder);
		        	}
	        	}
	        }
	        
	        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
	        bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        bmpOptions.inJustDecodeBounds = false;
	        bmpOptions.inSampleSize = sampleSize;
	        
	    	bmp = BitmapFactory.decodeFile(path, bmpOptions);
	    	
	    	// createBitmap returns a rotated copy; passing true filters the result.
	    	if (bmp!=null && matrix_valid){
	        	//recreate bmp with matrix
	        	bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtrx, true);
		    }
	    }
    	return bmp;
	}
}
