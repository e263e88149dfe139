/*
 * Maps the user table with only an explicitly assigned integer id and no other columns.
 */
package br.com.lanrenor.handover.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user")
public class User {

	@DatabaseField(generatedId = false, id = true)
	private int id;

	public User() {

	}
}
