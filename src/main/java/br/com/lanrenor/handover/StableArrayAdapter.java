package br.com.lanrenor.handover;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * ArrayAdapter with stable ids: each item keeps the id of its position in the constructor list.
 */
class StableArrayAdapter<T> extends ArrayAdapter<T> {
	HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();

	public StableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		T item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
