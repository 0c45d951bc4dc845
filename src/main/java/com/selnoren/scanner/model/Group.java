package com.selnoren.scanner.model;

/**
 * A contact group, as stored in the table groups and exchanged with the sync server. GroupSync
 * reads and writes it with Gson, so the field names below are the JSON keys on the wire.
 * syncStatus: 0 normal, 1 added, 2 deleted, 3 modified. contacts holds the sync_cids of the
 * members, sorted, or null for an empty group.
 */
public class Group implements Syncable {

	private long id;
	private String name;
	private String description;
	private String pwd;
	private long creatTime;
	private int isVisible = 1;
	private long lastModifyTime;
	private Integer syncStatus = 0;
	private String syncGid;
	private Integer revisionNumber = 0;
	private String[] contacts;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setCreatTime(long creatTime) {
		this.creatTime = creatTime;
	}

	public void setIsVisible(int isVisible) {
		this.isVisible = isVisible;
	}

	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	@Override
	public Integer getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(Integer syncStatus) {
		this.syncStatus = syncStatus;
	}

	@Override
	public String getSyncId() {
		return syncGid;
	}

	public void setSyncGid(String syncGid) {
		this.syncGid = syncGid;
	}

	@Override
	public Integer getRevisionNumber() {
		return revisionNumber;
	}

	public void setRevisionNumber(Integer revisionNumber) {
		this.revisionNumber = revisionNumber;
	}

	public String[] getContacts() {
		return contacts;
	}

	public void setContacts(String[] contacts) {
		this.contacts = contacts;
	}
}
