/*
 * Lists the provinces from the shared area tree and, after one is tapped, opens SelectCityActivity
 * for it. When that screen returns a city, the province and city codes are sent back together and
 * this screen closes. A "province_code" extra makes that province a header row removed from the
 * list, as the city screen does. selectedCode carries the tapped province across the round trip so
 * onActivityResult can pair it with the city.
 */
package com.galleno.android.oldwine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galleno.android.oldwine.R;
import com.galleno.android.oldwine.common.SG;
import com.galleno.android.oldwine.model.area.ProvinceNode;

import java.util.ArrayList;
import java.util.List;

import lib.android.entity.ViewHolder;

public class SelectProvinceActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView lv;
	List<ProvinceNode> listData;
	private String selectedCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_area);
		lv = (ListView) findViewById(R.id.lv);

		// Copy of the tree's children, so removing the current province below leaves the tree
		// untouched.
		listData = new ArrayList<ProvinceNode>(SG.getAreaTree().getChildren());

		if (getIntent().hasExtra("province_code")) {
			// 如果有省，则移除省元素，并使之成为Header
			View header = getLayoutInflater().inflate(
					R.layout.header_select_area, lv, false);
			String provinceCode = getIntent().getStringExtra("province_code");
			TextView tvName = (TextView) header.findViewById(R.id.tv_area_name);
			ProvinceNode p = SG.getAreaTree().getChild(provinceCode);
			tvName.setText(p.toString());
			listData.remove(p);
			lv.addHeaderView(header);
		}

		lv.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return listData.size();
			}

			@Override
			public Object getItem(int position) {
				return listData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				ViewHolder holder = ViewHolder.get(convertView,
						SelectProvinceActivity.this, parent,
						R.layout.item_select_area, position, this);
				TextView tvName = (TextView) holder
						.getView(R.id.tv_area_name);
				tvName.setText(listData.get(position)
						.toString());
				return holder.getConvertView();
			}
		});
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id1) {
		// With the header present, position 0 is the header and becomes -1, which selects the
		// province passed in; position 1 becomes index 0 of listData.
		position -= lv.getHeaderViewsCount();
		// The header row (-1) is the current province, which was taken out of the list.
		selectedCode = position < 0 ? getIntent().getStringExtra("province_code")
				: (String) listData.get(position).getKey();
		// No "city_code" is passed, so the city screen shows every city of the chosen province
		// without a header. Request code 20 is matched in onActivityResult.
		startActivityForResult(
				new Intent(this, SelectCityActivity.class).putExtra(
						"province_code", selectedCode), 20);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as the city screen being backed out of, leaves this list open so
		// another province can be picked.
		if (requestCode == 20 && resultCode == RESULT_OK) {
			Intent intent = new Intent().putExtra("province_code",
					selectedCode).putExtra("city_code",
					data.getStringExtra("city_code"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
