/*
 * An ORMLite table entity that stores an obvalinNumber with its obvalinPwd string under a row id
 * generated by the database.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class ObvalinUser implements Serializable{

	private static final long serialVersionUID = 8324226060258703349L;
	/**
	 * The row key has no getter or setter here, so only ORMLite reads or assigns it.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField
	private long obvalinNumber;
	@DatabaseField
	private String obvalinPwd;
	
	
	public long getObvalinNumber() {
		return obvalinNumber;
	}
	public void setObvalinNumber(long obvalinNumber) {
		this.obvalinNumber = obvalinNumber;
	}
	public String getObvalinPwd() {
		return obvalinPwd;
	}
	public void setObvalinPwd(String obvalinPwd) {
		this.obvalinPwd = obvalinPwd;
	}
	
	
}
