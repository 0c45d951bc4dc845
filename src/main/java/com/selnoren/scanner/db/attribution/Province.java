package com.selnoren.scanner.db.attribution;

import android.text.TextUtils;

import java.util.ArrayList;

public class Province {
	/**
	 * province
	 */
	private String province;
	/**
	 * city list
	 */
	private ArrayList<String> cityList = new ArrayList<String>();

	/**
	 * construct a province with given name
	 * @param p name of province
	 */
	public Province(String p) {
		if (TextUtils.isEmpty(p)) {
			throw new IllegalArgumentException("Province cannot be empty");
		}
		this.province = p;
	}

	/**
	 * @return province
	 */
	public String getProvince() {
		return province;
	}

	/**
	 * add a city
	 * @param city name of the city
	 */
	public void addCity(String city) {
		if(!cityList.contains(city)){
			cityList.add(city);
		}
	}

	/**
	 * @return city list of this province
	 */
	public ArrayList<String> getCitySet() {
		return cityList;
	}

	/**
	 * get array index of given city
	 * @param city name of the city
	 * @return the array index of given city
	 */
	public int index(String city) {
		if (!cityList.isEmpty() && !TextUtils.isEmpty(city)) {
			return cityList.indexOf(city);
		}
		return -1;
	}

}
