package com.selnoren.scanner.importContact;

/**
 * One system contact offered for import: its raw contact id (as text), display name, photo blob
 * and whether the user checked it. A "special" item carries no contact; the loader publishes it
 * to mark the end of a loading phase.
 */
public class ImportFromSystemItem {

	private String id;
	private String name;
	private byte[] buffer;
	private boolean checked;
	private boolean special;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}
}
