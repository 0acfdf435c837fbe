/*
 * A popup with a title and an editable text field, anchored below a view by show(). Its OK and
 * Cancel buttons report to the onBtClickListener given to setBtListener. OK passes the trimmed
 * text and Cancel passes only the view. Neither button dismisses the popup, so the listener must
 * call dismiss().
 */
package com.galleno.android.oldwine.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galleno.android.oldwine.R;

/**
 * 输入框
 * 
 */
@SuppressLint("InflateParams")
public class InforDialog implements OnClickListener {

	private TextView tvMsg ;

	private EditText etInfor ;

	private PopupWindow pop = null;
	private onBtClickListener lis;
	
	public InforDialog(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_infor, null);
		tvMsg = (TextView) view.findViewById(R.id.tv_title);
		etInfor = (EditText)view.findViewById(R.id.et_string);
		view.findViewById(R.id.bt_ok).setOnClickListener(this);
		view.findViewById(R.id.bt_cancel).setOnClickListener(this);
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.bg_share));
		// With the background drawable set, a touch outside the popup can close it.
		pop.setOutsideTouchable(true);
	}
	
	public void initPop(String msg,String str){
		tvMsg.setText(msg);
		etInfor.setText(str);
		// Puts the cursor after the preset text; str must not be null.
		etInfor.setSelection(str.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			// setBtListener must have been called before either button is clicked.
			lis.ok(v,etInfor.getText().toString().trim());
			break;
		case R.id.bt_cancel:
			lis.cancle(v);
			break;
		default:
			break;
		}
	}

	public boolean isShow(){
		return pop.isShowing();
	}
	
	public  void show(View v) {
		pop.showAsDropDown(v) ;
	}
	
	public void dismiss(){
		pop.dismiss();
	}
	
	public void setBtListener(onBtClickListener lis){
		this.lis = lis;
	}
	
	public interface onBtClickListener {
		void ok(View v,String string);
		void cancle(View v);
	}
}
