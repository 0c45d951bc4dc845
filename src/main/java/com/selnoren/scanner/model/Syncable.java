/*
 * Contract for entities tracked during sync: an identifier, a revision number and a sync status,
 * all returned as nullable references.
 */
package com.selnoren.scanner.model;

public interface Syncable {
	public String getSyncId();
	public Integer getRevisionNumber(); 
	public Integer getSyncStatus();
}
