/*
 * Binds a list of Message objects to the platform's two-line rows: the text on the first line and
 * the timestamp, formatted as dd/MM/yyyy HH:mm, on the second.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.lanrenor.handover.bean.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows each message with its time. The list is the activity's own, changed in place.
 */
class MessageAdapter extends BaseAdapter {
	private final Context context;
	private final List<Message> messages;

	public MessageAdapter(Context context, List<Message> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a row's id changes when messages are added or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; simple_list_item_2 supplies the text1 and text2 views filled
		// below.
		View rowView = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		// String.valueOf shows a null text as "null" instead of failing; the timestamp is read as
		// epoch milliseconds and shown in the device's time zone.
		Message message = getItem(position);
		((TextView) rowView.findViewById(android.R.id.text1)).setText(String.valueOf(message.getText()));
		((TextView) rowView.findViewById(android.R.id.text2)).setText(
				new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(message.getTimestamp())));
		return rowView;
	}
}
