package br.com.lanrenor.handover;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.lanrenor.handover.util.Produto;

import java.util.List;

/**
 * Lists products by name. The list is shared with the caller, so its changes show after
 * notifyDataSetChanged.
 */
public class SaleItemsAdapter extends ArrayAdapter<Produto> {

	public SaleItemsAdapter(Context context, int textViewResourceId, List<Produto> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView item = (TextView) super.getView(position, convertView, parent);
		item.setText(getItem(position).getNome());
		return item;
	}
}
