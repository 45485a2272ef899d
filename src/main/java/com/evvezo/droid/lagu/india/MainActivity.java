/*
 * Builds its list in code with no layout file. onCreate resolves each title resource into an array
 * shown through a one-line ArrayAdapter, and onItemClick starts the activity class in the same
 * SCREENS row. The clicked position doubles as the row index, so the order of the table is both
 * the display order and the lookup key.
 */
package com.evvezo.droid.lagu.india;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by their titles and opens the tapped one. The screens
 * name it as their Up parent (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	// Each audio screen with its title, in the order listed
	private static final Object[][] SCREENS = {
			{ Audio405699.class, R.string.Audio405699_activity_title },
			{ Audio406019.class, R.string.Audio406019_activity_title },
			{ Audio406414.class, R.string.Audio406414_activity_title },
			{ Audio408622.class, R.string.Audio408622_activity_title },
			{ Audio408632.class, R.string.Audio408632_activity_title },
			{ Audio408639.class, R.string.Audio408639_activity_title },
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++) {
			// Column 1 holds an int resource id boxed as an Integer; the cast fails if a row holds
			// anything else.
			titles[i] = getString((Integer) SCREENS[i][1]);
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Column 0 must be an Activity class. The list has exactly one row per SCREENS entry, so
		// position is always in range.
		startActivity(new Intent(this, (Class<?>) SCREENS[position][0]));
	}
}
