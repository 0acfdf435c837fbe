/*
 * Shows up to nine picked image paths as a grid, with an add cell after the last picture, for
 * composing a post. Tapping the add cell opens a selection dialog whose callbacks replace or
 * extend the path list and redraw the grid. Tapping a picture opens a full-screen pager that can
 * report one image to delete. The host Activity has to forward its results to onActivityResult,
 * which hands them to the dialog and then applies deletions. getSelectedPath returns the final
 * list as JSON.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.ImagePagerActivity;
import com.galleno.android.oldwine.common.OWImages;
import com.galleno.android.oldwine.model.SelectImageDialog;

import java.io.File;
import java.util.ArrayList;

import lib.common.model.json.JSONArray;

public class PublishImageSelecter extends FrameLayout {

	/**
	 * Filled from ids in the same order, so path i of the list always lands in cell i.
	 */
	private ImageView[] iv=new ImageView[9];
	private View view_row2,view_row3;
	private int[] ids=new int[]{R.id.item_timeline_img1,R.id.item_timeline_img2,R.id.item_timeline_img3,
			R.id.item_timeline_img4,R.id.item_timeline_img5,R.id.item_timeline_img6,R.id.item_timeline_img7,
			R.id.item_timeline_img8,R.id.item_timeline_img9};
	private Activity activity;
	private SelectImageDialog dialog;
	private ArrayList<String> pics;
	
	public PublishImageSelecter(Context context) {
		super(context);
		init(context);
	}
	
	public PublishImageSelecter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		
		// The context must be an Activity, since previews are started for a result from it.
		activity=(Activity)context;
		LayoutInflater.from(context).inflate(R.layout.item_timeline_img, this, true);
		
		pics = new ArrayList<String>();
		
		// The inflated layout also holds a single-image view, which is hidden here.
		findViewById(R.id.item_timeline_single_img).setVisibility(View.GONE);
		
		view_row2=findViewById(R.id.view_grid_row2);
		view_row3=findViewById(R.id.view_grid_row3);

		for (int i=0;i<9;i++) {
			iv[i]=(ImageView) findViewById(ids[i]);
			iv[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		initGrid();
	}

	/**
	 * Rebuilds the grid from the path list. Row 2 shows from three paths and row 3 from six. For
	 * example, four paths show row 2 only, pictures in cells 0 to 3, the add button in cell 4 and
	 * cells 5 to 8 hidden. With nine paths every cell holds a picture and there is no add cell.
	 */
	private void initGrid() {
		
		int picsCount = pics.size();
		if(picsCount>=6){
			view_row2.setVisibility(VISIBLE);
			view_row3.setVisibility(VISIBLE);
		}else if(picsCount>=3){
			view_row2.setVisibility(VISIBLE);
			view_row3.setVisibility(GONE);
		}else{
			view_row2.setVisibility(GONE);
			view_row3.setVisibility(GONE);
		}
		for (int i = 0; i < pics.size(); i++) {
			// Copied into a final local so that each listener previews its own index.
			final int pos = i;
			iv[i].setVisibility(VISIBLE);
			iv[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goToPreview(pos);
				}
			});
			OWImages.showFile(activity, iv[i], new File(pics.get(i)), false, false);
		}
		
		if (picsCount<9) {
			iv[picsCount].setVisibility(VISIBLE);
			iv[picsCount].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectImage();
				}
			});
			iv[picsCount].setImageResource(R.drawable.add_pic);
			
			for (int i = picsCount+1; i < 9; i++) {
				iv[i].setVisibility(GONE);
			}

		}
	}

	private void goToPreview(int i) {
		Intent intent = new Intent(activity,ImagePagerActivity.class);
		intent.putExtra("image_urls", pics);
		intent.putExtra("image_index", i);
		// Code 3 is the request code that onActivityResult checks for a deletion index.
		activity.startActivityForResult(intent, 3);
	}

	private void selectImage() {
		// A fresh dialog is created each time, given the current list and a limit of nine. The
		// field keeps it so that results can be forwarded to it.
		dialog = new SelectImageDialog(activity, pics,9) {
			
			@Override
			protected void onSelectResult(ArrayList<String> selectedPath) {
				// A selection replaces the whole list, while a camera shot appends one path.
				pics = selectedPath;
				initGrid();
			}
			
			@Override
			protected void onCropResult(Uri uri) {
				
			}
			
			@Override
			protected void onCameraResult(File tmpFile) {
				pics.add(tmpFile.getAbsolutePath());
				initGrid();
			}
		};
		dialog.show();
		
	}
	
	/**
	 * The dialog, if one was ever opened, sees every result first, including code 3. For code 3
	 * with an OK result, an image_delete index other than -1 removes that path and redraws the
	 * grid. For example, index 1 on three paths leaves the first and third.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(dialog!=null){
			dialog.onActivityResult(requestCode, resultCode, data);
		}
		switch (requestCode) {
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					int deletedIndex = data.getIntExtra("image_delete", -1);
					if (deletedIndex != -1) {
						pics.remove(deletedIndex);
						initGrid();
					}
				}
			break;
			default:
				break;
		}
	}
	
	public JSONArray getSelectedPath(){
		JSONArray picss = new JSONArray();
		for (String pic : pics) {
			picss.put(pic);
		}
		return picss;
	}

}
