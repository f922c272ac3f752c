/*
 * A view that picks loading_1.jpg or loading_2.jpg from the parity of the current millisecond
 * time. It loads the image from an sdcard copy when one exists and from app assets otherwise, then
 * draws it centred, enlarged where needed to cover the view. getBitMap is the shared decoder that
 * MyLoadingImageView also uses.
 */
package com.prirotor.hunter.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MyLoadingResImageView extends View {
	
	Bitmap	originalImage	= null;
	int	position_x = 0;
	int	position_y = 0;
	
	
	public MyLoadingResImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String dataDir = context.getApplicationInfo().dataDir;
		String firstLoadingDir = "/sdcard/"+dataDir+"/assets/";
		
		String loadingImages = "loading_1.jpg";
		
		// An even millisecond value picks loading_2 and an odd one keeps loading_1, giving a
		// roughly even split.
		if(System.currentTimeMillis()%2==0)
			loadingImages = "loading_2.jpg";
		try {
			String imagePath = firstLoadingDir+loadingImages;
			File file = new File(imagePath);
			if ( file.exists())
				originalImage = getBitMap(context, imagePath,true);
			else
				originalImage = getBitMap(context, loadingImages,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Non-uniform scale to exactly dst_w by dst_h, as in MyLoadingImageView.resizeImage.
	 */
	public static Bitmap imageScale(Bitmap bitmap, int dst_w, int dst_h) {
		int src_w = bitmap.getWidth();
		int src_h = bitmap.getHeight();
		float scale_w = ((float) dst_w) / src_w;
		float scale_h = ((float) dst_h) / src_h;
		Matrix matrix = new Matrix();
		matrix.postScale(scale_w, scale_h);
		Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
		return dstbmp;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int mywidth = originalImage.getWidth();
		int myheight = originalImage.getHeight();
		int view_w = this.getWidth();
		int view_h = this.getHeight();
		Bitmap newBitmap = null;
		
		// Only enlarges, using the larger ratio so the view is fully covered and the other axis
		// overflows; a 480x800 image in a 720x1280 view gives ratios 1.5 and 1.6, so 1.6 and a
		// 768x1280 bitmap.
		if( view_w > mywidth
				|| view_h > myheight ){
			
			float scaX = (float)view_w / (float)mywidth;
			float scaY = (float)view_h / (float)myheight;
			
			float desSca = scaX > scaY ? scaX : scaY;
			
			Matrix matrix = new Matrix();
			matrix.postScale(desSca, desSca);
			
			newBitmap = Bitmap.createBitmap( originalImage, 0, 0, mywidth, myheight, matrix, true);
			
			mywidth = newBitmap.getWidth();
			myheight = newBitmap.getHeight();
			
			// The scaled bitmap replaces the original, so later draws skip scaling unless the view
			// grows.
			originalImage = newBitmap;
		}
		
		// Centres the image; for a 768-wide bitmap in a 720-wide view x is 360 - 384 = -24, so the
		// overflow is clipped equally on both sides.
		position_x = view_w / 2 - mywidth / 2;
		position_y = view_h / 2 - myheight  / 2;
		
		canvas.drawBitmap(originalImage, position_x, position_y, null);
		super.onDraw(canvas);
	}
	
	/**
	 * isPath true reads filePath from the file system, false opens it as an asset name; the whole
	 * stream is buffered in 1024-byte chunks before decoding, and any exception, including a
	 * missing file, yields null.
	 */
	public static Bitmap getBitMap(Context context ,String filePath ,boolean isPath) {
		Bitmap bitMap = null;
		try {
			
			InputStream is;
			if(isPath)
				is = new FileInputStream(filePath);
			else
				is = context.getResources().getAssets().open(filePath);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			
			while (true) {
				int len = is.read(b, 0 , b.length);
				if(len  == -1){
					break;
				}else{
					baos.write(b , 0 , len);
					baos.flush();
				}
			}
			byte[] bytes = baos.toByteArray();
			baos.close();
			is.close();
			
			bitMap = BitmapFactory.decodeByteArray(bytes , 0 , bytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitMap;
	}
	
	
}
