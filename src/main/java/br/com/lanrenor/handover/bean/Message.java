/*
 * Maps one chat message to the message table. The key is set explicitly rather than generated; the
 * text and the millisecond timestamp are plain columns.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat message read from Firebase, which fills it through the setters.
 */
@DatabaseTable(tableName = "message")
public class Message {

	/**
	 * With id = true and no generated id, the caller must set the id before storing. The test
	 * gives ids 1 to 4 through setId before writing each message.
	 */
	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String text;

	/**
	 * Milliseconds since the epoch, such as 1797580860000. The messages screen is expected to list
	 * the conversation in this order, not by id.
	 */
	@DatabaseField
	private long timestamp;

	public Message() {

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
