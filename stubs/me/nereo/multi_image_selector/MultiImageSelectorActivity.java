// Stand-in for the multi-image-selector library: lists the device's images by file name and returns the picked paths.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Extras in: "max_select_count" (int, default 9), "select_count_mode" (0 single: a tap returns that image;
 * 1 multi, the default: taps toggle, the button returns), "default_list" (preselected paths, multi mode).
 * Out with RESULT_OK: "select_result", the ArrayList of absolute paths.
 */
public class MultiImageSelectorActivity extends Activity {
	private final ArrayList<String> paths = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private Button done;
	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		max = getIntent().getIntExtra("max_select_count", 9);
		// No "show_camera" extra is read and no camera entry is offered, unlike the library, which
		// by default puts a camera tile first in its image grid.
		final boolean multi = getIntent().getIntExtra("select_count_mode", 1) == 1;
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext())
				paths.add(c.getString(0));
			c.close();
		}
		if (paths.isEmpty()) {
			scan(Environment.getExternalStorageDirectory());
			Collections.sort(paths, (a, b) -> Long.compare(new File(b).lastModified(), new File(a).lastModified()));
		}
		ArrayList<String> names = new ArrayList<String>();
		for (String p : paths)
			names.add(new File(p).getName());

		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, multi ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, names));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		if (multi) {
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			ArrayList<String> preset = getIntent().getStringArrayListExtra("default_list");
			if (preset != null)
				selected.addAll(preset);
			for (String p : selected)
				if (paths.contains(p))
					list.setItemChecked(paths.indexOf(p), true);
			done = new Button(this);
			done.setOnClickListener(v -> finishWith(selected));
			root.addView(done);
			updateDone();
		}
		list.setOnItemClickListener((parent, view, position, id) -> {
			String p = paths.get(position);
			if (!multi) {
				finishWith(new ArrayList<String>(Collections.singletonList(p)));
				return;
			}
			if (!selected.remove(p)) {
				if (selected.size() < max)
					selected.add(p);
				else
					Toast.makeText(this, "最多只能选择" + max + "张图片", Toast.LENGTH_SHORT).show();
			}
			list.setItemChecked(position, selected.contains(p));
			updateDone();
		});
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	private void updateDone() {
		done.setText("完成(" + selected.size() + "/" + max + ")");
	}

	private void finishWith(ArrayList<String> result) {
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
		finish();
	}

	/** Adds the image files under dir, used when the MediaStore gives none. */
	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					scan(f);
				else if (f.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|webp|bmp)"))
					paths.add(f.getAbsolutePath());
	}
}
