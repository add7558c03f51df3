/*
 * Shows images from file paths as rows, each with an optional caption. The list starts empty and
 * grows only through append: a path with a title shows that title, and a bare path hides the
 * caption. When a row is drawn, the file is decoded as a normal image first. If that fails, it is
 * decrypted with a key built from device build fields and then decoded.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.lib.utils.Crypto;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class EncryptedImageAdapter extends BaseAdapter {
	private final Context mContext;
	private List<ImageListHelper> mImageList;
	private int mRowResourceId;
	
	public EncryptedImageAdapter(Context context, int rowResourceId) {
		mContext = context;
		mRowResourceId = rowResourceId;
		mImageList = new ArrayList<ImageListHelper>();
	}
	
	@Override
	public int getCount() { return mImageList.size(); }

	@Override
	public Object getItem(int pos) { return mImageList.get(pos); }
	
	public void append(String filePath, String title) {
		mImageList.add(new ImageListHelper(filePath, title));
	}
	public void append(String filePath) {
		mImageList.add(new ImageListHelper(filePath));
	}
	
	public ArrayList<ImageListHelper> getItems() {
		// The cast holds because the constructor always creates an ArrayList; the caller gets the
		// adapter's own list, not a copy.
		return (ArrayList<ImageListHelper>) mImageList;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		// Get views
	    LayoutInflater inflater = (LayoutInflater) mContext
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(mRowResourceId, parent, false);
	    ImageView image = rowView.findViewById(R.id.iv_image);
		TextView tvDescription = rowView.findViewById(R.id.image_description);
		
	    // Set encrypted image
	    BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes at half width and half height, a quarter of the pixels, which
		// keeps list rows light.
		options.inSampleSize = 2;
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		
		// A null result, from a failed decode or a failed decryption, leaves the ImageView without
		// a bitmap.
		image.setImageBitmap(readEncryptedBitmap(mImageList.get(pos).getImage(), options));
	
		if (! mImageList.get(pos).getHideDiscription()) {
			tvDescription.setText(mImageList.get(pos).getDescription());
			tvDescription.setVisibility(View.VISIBLE);
		}
		else {
			// Hide description
			tvDescription.setVisibility(View.GONE);
		}
		
		return rowView;
	}
	
	// Decodes the file as a plain image, falling back to decrypting it first
	private Bitmap readEncryptedBitmap(String filename, BitmapFactory.Options options) {
	    Bitmap bm = null;
	    // Plain image files load directly; only files BitmapFactory cannot read are treated as
	    // encrypted.
	    bm = BitmapFactory.decodeFile(filename, options);
	    if (bm == null) {
	      try {
	    	  Log.i(getClass().getSimpleName(), "Loading encrypted image");
	    	  Log.d(getClass().getSimpleName(), "Setting encryption key");
	    	  // The key comes from the device model, manufacturer and product plus a fixed suffix.
	    	  // Only a file encrypted with the same derived key decrypts correctly here.
	    	  SecretKey encryption_key = Crypto.generateKey(Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.PRODUCT + "|" + "SINTOM");
	    	  if (encryption_key == null) {
	    		  return null;
	    	  }
			  
	    	  Log.d(getClass().getSimpleName(), "Setting output");
	          File productFile = new File(filename);
	          FileInputStream fis = new FileInputStream(productFile);
	          Log.d(getClass().getSimpleName(), "Reading encrypted image");
			  // The buffer is sized from the file length, so the whole file is read as one
			  // ciphertext block.
			  byte[] cipherText = new byte[(int)productFile.length()];
			  fis.read(cipherText);
			  fis.close();
			  
			  Log.d(getClass().getSimpleName(), "Decrypting image");
			  byte[] decryptedText = Crypto.decryptByteArray(encryption_key, cipherText);
			  Log.d(getClass().getSimpleName(), "returning decrypted image");
			  // The same sampling options apply, so decrypted images are also decoded at half
			  // size.
			  return BitmapFactory.decodeByteArray(decryptedText, 0, decryptedText.length, options);
			}
			catch (Exception e) {
				// Any failure in reading, decrypting or decoding is logged, and the method falls
				// through to return bm, which is still null.
				Log.e(getClass().getSimpleName(), e.getMessage(), e);
				e.printStackTrace();
				
			}
	    } 
	    return bm;
	}
	
	// Helper class for image attributes
	public class ImageListHelper {
		private String mImage;
		private String mDescription;
		/**
		 * True when the row should hide its caption; the one-argument constructor sets it because
		 * there is no text to show.
		 */
		private boolean mHideDiscription;
		
		public ImageListHelper(String image, String description) {
			this.mImage = image;
			this.mDescription = description;
			this.mHideDiscription = false;
		}
		public ImageListHelper(String image) {
			this.mImage = image;
			this.mDescription = null;
			this.mHideDiscription = true;
		}
		
		public void setImage(String image) {
			this.mImage = image;
		}
		public String getImage() {
			return this.mImage;
		}
		
		public void setDescription(String description) {
			this.mDescription = description;
		}
		public String getDescription() {
			return this.mDescription;
		}
		public boolean getHideDiscription() {
			return this.mHideDiscription;
		}
		public void setHideDiscription(boolean hide) {
			this.mHideDiscription = hide;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
}
