/*
 * A process-wide singleton that carries one ContactData result and one captured-image byte array
 * between callers. Only get() is synchronized, so the setters, getters and clean methods give no
 * visibility or ordering guarantees across threads. Each clean call simply drops its reference.
 */
package com.selnoren.scanner;

import com.selnoren.scanner.util.ContactData;

public class DataTruck {

	private static DataTruck truck = null;

	private ContactData rResult;
	private byte[] mCapImgData;

	private DataTruck() {
	}

	public final synchronized static DataTruck get() {
		if (truck == null) {
			truck = new DataTruck();
		}
		return truck;
	}

	public ContactData getrResult() {
		return rResult;
	}

	public void setrResult(ContactData rResult) {
		this.rResult = rResult;
	}

	public void setCapImgData(byte[] imgData) {
		this.mCapImgData = imgData;
	}

	public byte[] getCapImgData() {
		return mCapImgData;
	}

	public void cleanCapImgData() {
		if (mCapImgData != null) {
			mCapImgData = null;
		}
	}

	public void cleanrResult() {
		if (rResult != null) {
			rResult = null;
		}
	}

}
