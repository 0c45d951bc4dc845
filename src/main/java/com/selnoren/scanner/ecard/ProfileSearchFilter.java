/*
 * Search request body that ECardSearchActivity turns into JSON with Gson, so the field names
 * become the JSON keys. That activity sets the search text, the three filter strings and, when
 * paging, maxId; sinceId and bUpOrDown keep their defaults there.
 */
package com.selnoren.scanner.ecard;

import java.io.Serializable;

public class ProfileSearchFilter implements Serializable{

	private static final long serialVersionUID = 1L;
	private String nearby;
	private String workmate;
	private String schoolmate;
	private String searchString;
	/**
	 * A maxId of 0 marks a first-page request, as the activity sets it only when rows are already
	 * loaded.
	 */
	private int sinceId = 0, maxId = 0;
	private boolean bUpOrDown = true;

	public ProfileSearchFilter() {
    	
    }
	
	public String getNearby() {
		return nearby;
	}

	public void setNearby(String nearby) {
		this.nearby = nearby;
	}

	public String getWorkmate() {
		return workmate;
	}

	public void setWorkmate(String workmate) {
		this.workmate = workmate;
	}

	public String getSchoolmate() {
		return schoolmate;
	}

	public void setSchoolmate(String schoolmate) {
		this.schoolmate = schoolmate;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public int getSinceId() {
		return sinceId;
	}

	public void setSinceId(int sinceId) {
		this.sinceId = sinceId;
	}
	
	public int getMaxId() {
		return this.maxId;
	}
	
	public void setMaxId(int maxId) {
		this.maxId = maxId;
	}
	
	public boolean isUpOrDown() {
		return this.bUpOrDown;
	}

	public void setUpOrDown(boolean _isUpOrDown) {
		this.bUpOrDown = _isUpOrDown;
	}
}
