package com.selnoren.scanner.db.attribution;

import android.text.TextUtils;

import java.util.ArrayList;

public class CityDictionary {
	private ArrayList<Province> provinces = new ArrayList<Province>();

	public ArrayList<Province> getProvinces() {
		return provinces;
	}

	public void setProvinces(ArrayList<Province> provinces) {
		this.provinces = provinces;
	}

	/**
	 * get the array index of given province
	 * 
	 * @param pro
	 *            name of province
	 * @return the array index of given province
	 */
	public int index(String pro) {
		Province province = getProvince(pro);
		return provinces.indexOf(province);
	}

	/**
	 * get the array index of given province
	 * 
	 * @param pro
	 *            given province
	 * @return the array index of given province
	 */
	public int index(Province pro) {
		return provinces.indexOf(pro);
	}

	/**
	 * add a province
	 * 
	 * @param p
	 *            name of provinces
	 */
	public void addProvince(String p) {
		if (!TextUtils.isEmpty(p) && getProvince(p) == null) {
			provinces.add(new Province(p));
		}
	}

	/**
	 * get the name of a detail associated with given index arguments
	 * 
	 * @param proIndex
	 *            the array index of province
	 * @param cityIndex
	 *            the array index of city
	 * @return get the name of a detail associated with given index arguments
	 */
	public String getDetail(int proIndex, int cityIndex) {
		if (proIndex >= 0 && proIndex < provinces.size()) {
			Province province = provinces.get(proIndex);
			if (province.getCitySet().isEmpty()) {
				return province.getProvince();
			}
			if (cityIndex >= 0 && cityIndex < province.getCitySet().size()) {
				int index = 0;
				for (String city : province.getCitySet()) {
					if (index == cityIndex) {
						return new StringBuilder(province.getProvince())
								.append("-").append(city).toString();
					}
					index++;
				}
			}
		}
		return null;
	}

	/**
	 * get province with name
	 * 
	 * @param p
	 *            name of province
	 * @return a province with name
	 */
	public Province getProvince(String p) {
		if (!TextUtils.isEmpty(p)) {
			for (Province province : provinces) {
				if (p.equals(province.getProvince())) {
					return province;
				}
			}
		}
		return null;
	}

	/**
	 * add a city to given province
	 * 
	 * @param province
	 *            name of a province
	 * @param city
	 *            name of a city
	 */
	public void addCity(String province, String city) {
		if (province != null && city != null) {
			Province p = getProvince(province);
			if (p != null) {
				p.addCity(city);
			}
		}
	}

	/**
	 * get city with given array index
	 * 
	 * @param proIndex
	 *            the array index of province
	 * @param cityIndex
	 *            the array index of city
	 * @return the name of city
	 */
	public String getCity(int proIndex, int cityIndex) {
		if (proIndex >= 0 && proIndex < provinces.size()) {
			Province province = provinces.get(proIndex);
			if (province.getCitySet().isEmpty()) {
				return province.getProvince();
			}
			if (cityIndex >= 0 && cityIndex < province.getCitySet().size()) {
				int index = 0;
				for (String city : province.getCitySet()) {
					if (index == cityIndex) {
						return city;
					}
					index++;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Province province : provinces) {
			sb.append(province.getProvince()).append(province.getCitySet())
					.append("\n");
		}
		return sb.toString();
	}
}
