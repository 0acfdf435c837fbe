package com.galleno.android.oldwine.activity.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galleno.android.oldwine.App;
import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.Helper;

import lib.android.model.bitmap.BitmapThumb;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示大图Fragment
 */
public class ImageDetailFragment extends Fragment {

    private String mImagePath;
    private ImageView mImageView;
    private PhotoViewAttacher mAttacher;

    public ImageDetailFragment(String imagePath) {
        this.mImagePath = imagePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mAttacher = new PhotoViewAttacher(mImageView);

        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                getActivity().finish();
            }
        });
        if (!TextUtils.isEmpty(mImagePath)) {
            try {
                mImageView.setImageBitmap(new BitmapThumb(new BitmapThumb.Decoder() {
                    @Override
                    public Bitmap decode(BitmapFactory.Options opts) throws Exception {
                        return BitmapFactory.decodeFile(mImagePath, opts);
                    }
                })
                        .limitWidth(Helper.getDisplayMetrics(getActivity()).widthPixels * 2)
                        .limitHeight(Helper.getDisplayMetrics(getActivity()).heightPixels * 2)
                        .get());
            } catch (Exception e) {
                App.getInfoHandler().handleException(e);
            }
            mAttacher.update();
        }
        return v;
    }
}
