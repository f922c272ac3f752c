/*
 * A view that draws toppic.jpg stretched over its full width and height. It prefers a copy under
 * an sdcard path built from the app's data directory and falls back to the bundled asset. The
 * constructor loads the image only while the static isFirst flag is true, decoding it with
 * MyLoadingResImageView.getBitMap.
 */
package com.prirotor.hunter.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class MyLoadingImageView extends View {
	
	Bitmap	originalImage	= null;
	int	position_x = 0;
	int	position_y = 0;
	
	
	public MyLoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String dataDir = context.getApplicationInfo().dataDir;
		// dataDir is an absolute path, so /data/data/pkg gives /sdcard//data/data/pkg/assets/.
		String firstLoadingDir = "/sdcard/"+dataDir+"/assets/";
		try {
			String imagePath = firstLoadingDir+"toppic.jpg";
			File file = new File(imagePath);
		if(isFirst){
			if ( file.exists()){
				originalImage = MyLoadingResImageView.getBitMap(context, imagePath,true);
				System.out.println("loadImage toppic.jpg success ===========");
			}else{
				originalImage = MyLoadingResImageView.getBitMap(context, "toppic.jpg",false);
			}
		}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Static, so one value applies to every instance of this view.
	 */
	static boolean isFirst=true;
	/**
	 * Scales each axis independently, so aspect ratio is not kept: a 200x100 bitmap sized to
	 * 400x400 is scaled by 2 horizontally and 4 vertically.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		  Bitmap BitmapOrg = bitmap;
		    
		  int width = BitmapOrg.getWidth();
		  int height = BitmapOrg.getHeight();
		  int newWidth = w;
		  int newHeight = h;
		    
		  float scaleWidth = ((float) newWidth) / width;
		  float scaleHeight = ((float) newHeight) / height;
		    // create a matrix for the manipulation
		  Matrix matrix = new Matrix();
		    
		    // resize the Bitmap
		  matrix.postScale(scaleWidth, scaleHeight);
		    
		    // recreate the new Bitmap
		  Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0,width, height, matrix, true);
		  
		  return resizedBitmap;
		 }
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Each draw creates a fresh scaled bitmap from the unscaled original.
		Bitmap newBitmap = resizeImage(originalImage, this.getWidth(), this.getHeight());
		canvas.drawBitmap(newBitmap, 0, 0, null);
		super.onDraw(canvas);
	}
	
}
