package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The access token of this device. A negative id marks a token whose update is not yet sent.
 */
@DatabaseTable(tableName = "token")
public class HToken {

	@DatabaseField(generatedId = false, id = true)
	private int id;

	@DatabaseField
	private String usertoken;

	@DatabaseField
	private String code;

	@DatabaseField
	private boolean checked;

	@DatabaseField
	private Date validity;

	public HToken() {

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUsertoken(String usertoken) {
		this.usertoken = usertoken;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Date getValidity() {
		return validity;
	}
}
