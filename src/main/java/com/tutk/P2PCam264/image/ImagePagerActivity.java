/*
 * The pager shows imageUrls through an adapter that decodes each file when its page is built. The
 * delete button opens a confirmation dialog whose ok() takes the current page's path out of
 * imageUrls, deletes that file and rebuilds the pager, so the list and the pages always stay in
 * step.
 */
package com.tutk.P2PCam264.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.upCam.Connect.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through one day's photos from the gallery: "image_urls" holds the .jpg paths in the
 * gallery's order and "image_index" the tapped path itself (not a number). Deleting the shown
 * photo sets result 500, on which the gallery rescans its folders.
 */
public class ImagePagerActivity extends Activity implements Custom_OkCancle_Dialog.OkCancelDialogListener {
	private ArrayList<String> imageUrls;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager);
		imageUrls = getIntent().getStringArrayListExtra("image_urls");
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// The tapped path's place in the list gives the starting page.
		pager.setCurrentItem(imageUrls.indexOf(getIntent().getStringExtra("image_index")));
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dlg = new Custom_OkCancle_Dialog(ImagePagerActivity.this,
						getText(R.string.dlgAreYouSureToDeleteThisSnapshot).toString());
				Custom_OkCancle_Dialog.SetDialogListener(ImagePagerActivity.this);
				dlg.show();
			}
		});
	}

	@Override
	public void ok() {
		int index = pager.getCurrentItem();
		// remove returns the path it takes out, so the list and the file shrink together.
		new File(imageUrls.remove(index)).delete();
		setResult(500);
		// With the last photo gone there is nothing to page through; the result 500 is already set
		// for the gallery.
		if (imageUrls.isEmpty()) {
			finish();
			return;
		}
		// A new adapter makes the pager drop the pages built for the old positions.
		pager.setAdapter(new ImagePagerAdapter());
		// Keeps the same index, so the next photo shows, unless the last one was deleted: 5
		// photos, delete index 4, then 4 left and min(4, 3) shows the new last.
		pager.setCurrentItem(Math.min(index, imageUrls.size() - 1));
	}

	@Override
	public void cancel() {
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(ImagePagerActivity.this);
			// Decoded at full size each time a page is built; a missing file leaves the page
			// blank.
			image.setImageBitmap(BitmapFactory.decodeFile(imageUrls.get(position)));
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
