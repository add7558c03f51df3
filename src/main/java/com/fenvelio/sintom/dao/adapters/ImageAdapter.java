package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenvelio.sintom.dao.ReportImage;
import com.fenvelio.sintom.tools.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private final Context mContext;
	private List<ReportImage> mImageList;
	
	public ImageAdapter(Context context) {
		mContext = context;
		mImageList = new ArrayList<ReportImage>();
	}
	
	@Override
	public int getCount() { return mImageList.size(); }

	@Override
	public Object getItem(int pos) { return mImageList.get(pos); }
	
	@Override
	public long getItemId(int pos) { return 0; }
	
	public void append(String filePath, Date datetime, Location location) {
		mImageList.add(new ReportImage(filePath, datetime, location));
	}
	
	public void append(List<ReportImage> reportImages) {
		mImageList.addAll(reportImages);
	}
	
	public void append(List<String> images, int status) {
		for(int i = 0; i < images.size(); i++) {
			// Add images from path+file list
	    	mImageList.add(new ReportImage(images.get(i), status, new Date(), null));
	    }
	}
	
	public void append(List<String> images, List<Integer> status, List<String> datetime, List<Location> location) {
		for(int i = 0; i < images.size(); i++) {
			int imageStatus = 1;
			if (images.size() ==  status.size()) {
				imageStatus = status.get(i);
			}
	    	// Add images from path+file list
			Date img_date = Helper.databaseDateToDate(datetime.get(i));
	    	mImageList.add(new ReportImage(images.get(i), imageStatus, img_date, location.get(i)));
	    }
	}
	
	public ArrayList<ReportImage> getItems() {
		return (ArrayList<ReportImage>) mImageList;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ImageView imageView;

        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
            
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(0, 0, 10, 10);
        } else {
            imageView = (ImageView) convertView;
        }
    
        BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		int status = mImageList.get(pos).getStatus();
		
		// Set image
		if (status == 1) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(mImageList.get(pos).getFilename(), options));
		}
		else {
			// Mark image as deleted
			Bitmap image = BitmapFactory.decodeFile(mImageList.get(pos).getFilename(), options);
			Bitmap mutableBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(mutableBitmap);
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(10);
			
			// Draw resized image
			if (image != null) canvas.drawBitmap(scaleCenterCrop(image, 100, 100), 0, 0, null);
			
			// Draw an X on the picture
			canvas.drawLine(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight(), paint);
			canvas.drawLine(mutableBitmap.getWidth(), 0, 0, mutableBitmap.getHeight(), paint);
			
			imageView.setImageBitmap(mutableBitmap);
		}
		
		return imageView;
	}
	
	private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
		int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger 
	    // of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    float scale = Math.max(xScale, yScale);

	    // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;

	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth) / 2;
	    float top = (newHeight - scaledHeight) / 2;

	    // The target rectangle for the new, scaled version of the source bitmap
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    canvas.drawBitmap(source, null, targetRect, null);

	    return dest;
	}
}
