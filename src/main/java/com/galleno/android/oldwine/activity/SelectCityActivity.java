/*
 * Lists the cities of one province, given by the "province_code" extra, and returns the tapped
 * city's code as the "city_code" result extra. When a "city_code" extra is passed in, that city is
 * shown as a header above the list and dropped from the rows, so the current choice appears once,
 * at the top. The click handler maps list positions back to listData by subtracting the header
 * count.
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
import com.galleno.android.oldwine.model.area.CityLeaf;
import com.galleno.android.oldwine.model.area.ProvinceNode;

import java.util.ArrayList;
import java.util.List;

import lib.android.entity.ViewHolder;

public class SelectCityActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ListView lv;
	private List<CityLeaf> listData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_area);
		lv = (ListView) findViewById(R.id.lv);

		String provinceCode = getIntent().getStringExtra("province_code");
		ProvinceNode p = SG.getAreaTree().getChild(provinceCode);
		// The children are copied into a new list so the later remove changes only this screen's
		// rows, not the province node's own collection.
		listData = new ArrayList<CityLeaf>(p.getChildren());

		CityLeaf city = null;
		if (getIntent().hasExtra("city_code")) {
			// 如果有市，则移除市元素，并使之成为Header
			View header = getLayoutInflater().inflate(
					R.layout.header_select_area, null);
			TextView tvName = (TextView) header.findViewById(R.id.tv_area_name);
			String cityCode = getIntent().getStringExtra("city_code");
			city = p.getChild(cityCode);
			tvName.setText(city.toString());
			lv.addHeaderView(header);

			// Removing by object after adding the header means every row in listData is a city
			// other than the current one.
			listData.remove(city);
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
						SelectCityActivity.this, parent,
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
		// Header rows take the first positions, so with one header a tap on the first city arrives
		// as 1 and becomes index 0, while a tap on the header becomes -1.
		position -= lv.getHeaderViewsCount();
		// The header row (-1) is the current city, which was taken out of the list.
		String selectedCode = position < 0 ? getIntent().getStringExtra("city_code")
				: (String) listData.get(position).getKey();
		setResult(RESULT_OK,
				new Intent().putExtra("city_code", selectedCode));
		finish();
	}
}
