/*
 * Turns an image view into a photo picker: a click opens a dialog offering the camera or a
 * multi-image gallery picker, and the chosen file paths end up in a list that the caller reads
 * back. Both pickers are started with startActivityForResult on the context cast to an Activity.
 * So the view must sit in an Activity, and that Activity must pass its results to this view's
 * onActivityResult. The camera branch and that callback share the temporary file field, which ties
 * a launched capture to its returned result.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.galleno.android.oldwine.R;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.utils.FileUtils;

public class PhotoEntry extends ImageView implements OnClickListener{
    /**
     * onActivityResult acts on any result carrying 2 or 3, whoever started that request.
     */
    public static final int REQUEST_IMAGE= 2;
    public static final int REQUEST_CAMERA= 3;
    
    /**
     * Paths picked last; null until a result arrives or a caller sets them. The gallery picker
     * receives them as its preselection.
     */
    private ArrayList<String> mSelectPath;
    private Dialog dialog_choose_img_way;
    private File mTmpFile;
	/**
	 * Sent to the gallery picker as its maximum selection count; defaults to 9.
	 */
	private int mmaxNumPhotos=9;
	
	private Context mcContext;

    public PhotoEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
        this.mcContext=context;
    }
    public void setPhotoNum(int num){
    	mmaxNumPhotos=num;
    }
    public void setSelectPath(ArrayList<String> SelectPath){
		this.mSelectPath=SelectPath;
	}
	public ArrayList<String> getSelectPath(){
		return mSelectPath;
	}
    
    /**
     * A gallery result that is OK replaces the list with the picker's array, and one that is not
     * OK leaves it unchanged. An OK camera result replaces the list with a one-item list holding
     * the temporary file. A cancelled or failed capture deletes that file instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
                mSelectPath= data.getStringArrayListExtra("select_result");
        }
        if (requestCode == REQUEST_CAMERA) {
            if(resultCode == Activity.RESULT_OK) {
                if (mTmpFile != null) {
                	mSelectPath=new ArrayList<String>();
                	mSelectPath.add(mTmpFile.getAbsolutePath());
                }
            } else {
                if(mTmpFile != null && mTmpFile.exists()){
                    mTmpFile.delete();
                }
            }
        }
    }
	@Override
	public void onClick(View v) {
		// A new dialog is built on each click, and each of its four clickable views cancels it
		// before doing anything else.
		dialog_choose_img_way = new Dialog(mcContext,R.style.MyDialogStyle);
		dialog_choose_img_way.setContentView(R.layout.dialog_choose_img);
		dialog_choose_img_way.setCanceledOnTouchOutside(true);
		
		dialog_choose_img_way.findViewById(R.id.other_view).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog_choose_img_way.cancel();
			}
		});
		dialog_choose_img_way.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog_choose_img_way.cancel();				
			}
		});
		dialog_choose_img_way.findViewById(R.id.choose_by_camera).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog_choose_img_way.cancel();
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 // A temporary file is created, and its URI passed as the output target, only when
				 // some app can handle the capture intent; otherwise a short toast is shown and
				 // nothing starts.
				 if (intent.resolveActivity(mcContext.getPackageManager()) != null) {
	                    mTmpFile = FileUtils.createTmpFile(mcContext);
	                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
	                    ((Activity) mcContext).startActivityForResult(intent, REQUEST_CAMERA);
	                } else {
	                    Toast.makeText(mcContext, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
	                }
			}
		});
		dialog_choose_img_way.findViewById(R.id.choose_by_local).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog_choose_img_way.cancel();
					Intent intent = new Intent(mcContext, MultiImageSelectorActivity.class);
					// The current paths go out as the preselection only when the list is
					// non-empty.
					if (mSelectPath != null && mSelectPath.size() > 0){
						intent.putExtra("default_list", mSelectPath);
					}
		        intent.putExtra("max_select_count", mmaxNumPhotos);
		        // The count mode and the show_camera flag are fixed values here, not settable from
		        // outside.
		        intent.putExtra("select_count_mode", 1);
		        intent.putExtra("show_camera", false);
		        ((Activity) mcContext).startActivityForResult(intent, REQUEST_IMAGE);
			}
		});
		dialog_choose_img_way.show();
	}
}
