/*
 * Shows a timeline post's pictures from a JSON array, either as one medium-size image or as a grid
 * of up to nine thumbnails in three rows of three. setImagePics stores the array and picks the
 * layout. For the grid it shows only the rows and cells the count needs. Each picture gets a click
 * handler that starts TimelinePreviewActivity with every full-size URL and the tapped index.
 * Visibility is set again on each call, so a reused view fits the new data.
 */
package com.galleno.android.oldwine.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.activity.TimelinePreviewActivity;
import com.galleno.android.oldwine.common.OWImages;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lib.common.model.json.JSONArray;

public class TimeLineImage extends FrameLayout {

    private ImageView iv_single;
    private View view_row1;
    private View view_row2;
    private View view_row3;
    private ImageView iv_img1;
    private ImageView iv_img2;
    private ImageView iv_img3;
    private ImageView iv_img4;
    private ImageView iv_img5;
    private ImageView iv_img6;
    private ImageView iv_img7;
    private ImageView iv_img8;
    private ImageView iv_img9;
    /**
     * Order matters: index i of pics maps to cell ids[i], which initView tags with the Integer i.
     */
    private int[] ids = new int[]{R.id.item_timeline_img1, R.id.item_timeline_img2, R.id.item_timeline_img3, R.id.item_timeline_img4, R.id.item_timeline_img5, R.id.item_timeline_img6, R.id.item_timeline_img7, R.id.item_timeline_img8, R.id.item_timeline_img9};
    private View view_grid;//根容器

    /**
     * Each element is read as an object with "pic_middle", "pic_thumb" and "pic" URL keys.
     */
    private JSONArray pics;

    public TimeLineImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.item_timeline_img, this, true);
        initView();
    }

    private void initView() {
        iv_single = (ImageView) findViewById(R.id.item_timeline_single_img);
        view_grid = findViewById(R.id.view_grid);
        view_row1 = findViewById(R.id.view_grid_row1);
        view_row2 = findViewById(R.id.view_grid_row2);
        view_row3 = findViewById(R.id.view_grid_row3);
        iv_img1 = (ImageView) findViewById(ids[0]);
        iv_img2 = (ImageView) findViewById(ids[1]);
        iv_img3 = (ImageView) findViewById(ids[2]);
        iv_img4 = (ImageView) findViewById(ids[3]);
        iv_img5 = (ImageView) findViewById(ids[4]);
        iv_img6 = (ImageView) findViewById(ids[5]);
        iv_img7 = (ImageView) findViewById(ids[6]);
        iv_img8 = (ImageView) findViewById(ids[7]);
        iv_img9 = (ImageView) findViewById(ids[8]);
        // These tags let initGrid find cell i with findViewWithTag(i); tags are matched by equals,
        // so the boxed Integer matches.
        iv_img1.setTag(0);
        iv_img2.setTag(1);
        iv_img3.setTag(2);
        iv_img4.setTag(3);
        iv_img5.setTag(4);
        iv_img6.setTag(5);
        iv_img7.setTag(6);
        iv_img8.setTag(7);
        iv_img9.setTag(8);

    }

    public void setImagePics(JSONArray pics) {
        this.pics = pics;
        initImageView();
    }

    private void initImageView() {
        // An empty or null array hides both views, one picture uses the single view, and two or
        // more use the grid.
        if (pics != null && pics.length() > 0) {
            if (pics.length() == 1) {
                view_grid.setVisibility(GONE);
                iv_single.setVisibility(VISIBLE);
                iv_single.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPreview(0);
                    }
                });
                // The single image loads the "pic_middle" URL, showing default_pic while loading
                // and on error.
                Picasso.with(getContext()).load(pics.getJSONObject(0).getString("pic_middle")).placeholder(R.drawable.default_pic).error(R.drawable.default_pic).into(iv_single);
            } else {
                view_grid.setVisibility(VISIBLE);
                iv_single.setVisibility(GONE);
                initGrid();
            }
        } else {
            view_grid.setVisibility(GONE);
            iv_single.setVisibility(GONE);

        }
    }

    /**
     * Rows follow the count: for example, 5 pictures show rows 1 and 2 and hide row 3, then show
     * cells 0–4 and hide cells 5–8.
     */
    private void initGrid() {
        int picsCount = pics.length();
        if (picsCount > 6) {
            view_row2.setVisibility(VISIBLE);
            view_row3.setVisibility(VISIBLE);
        } else if (picsCount > 3) {
            view_row2.setVisibility(VISIBLE);
            view_row3.setVisibility(GONE);
        } else {
            view_row2.setVisibility(GONE);
            view_row3.setVisibility(GONE);
        }
        for (int i = 0; i < pics.length(); i++) {
            // Cells are tagged only 0 to 8, so for a tenth picture and beyond no cell from
            // initView is found and it is skipped.
            View view = findViewWithTag(i);
            if (view != null) {
                view.setVisibility(VISIBLE);
                // findViewById on the cell returns the cell itself when its id matches, so this is
                // the same ImageView.
                ImageView iv = (ImageView) view.findViewById(ids[i]);
                if (iv != null) {
                    final int pos = i;
                    iv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToPreview(pos);
                        }
                    });
                    // The cast requires this view's context to be an Activity.
                    OWImages.showUrl((Activity) getContext(), iv, pics.getJSONObject(i).getString("pic_thumb"), false);
                }
            }
        }
        // Hiding the leftover cells clears pictures left from an earlier call with a larger array.
        for (int i = picsCount; i < 9; i++) {
            View view = findViewWithTag(i);
            if (view != null) {
                view.setVisibility(GONE);
            }

        }
    }

    /**
     * Every picture's full-size "pic" URL goes to the preview, and pos tells it which one to open
     * first; a null array sends an empty list.
     */
    void goToPreview(int pos) {
        Intent intent = new Intent();
        ArrayList<String> imgs = new ArrayList<String>();
        if (pics != null) {
            for (int i = 0; i < pics.length(); i++) {
                imgs.add(pics.getJSONObject(i).getString("pic"));
            }
        }
        intent.setClass(getContext(), TimelinePreviewActivity.class);
        intent.putStringArrayListExtra("imgs", imgs);
        intent.putExtra("pos", pos);
        getContext().startActivity(intent);

    }

}
