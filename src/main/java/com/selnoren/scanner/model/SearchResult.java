/*
 * Holds a list of search-result summaries and defines the summary type, SearchContactVO.
 * fromContact flattens a Contact into a summary, including pinyin first characters and a province
 * guessed from phones, postal addresses or company names. toContentValues maps a summary to column
 * names for storage. highlightFields splits the pipe-separated Content back into search columns to
 * find which ones contain a keyword.
 */
package com.selnoren.scanner.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Organization;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.Phone;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredName;
import com.selnoren.scanner.db.accessor.ContactsContractEntities.StructuredPostal;
import com.selnoren.scanner.model.Contact.SearchFieldColumns;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.PinyinConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResult {

	private ArrayList<SearchContactVO> contacts;

	/**
	 * summary of a contact as used in search results
	 * 
	 */
	public static class SearchContactVO {
		public final static char UNKNOW = '*';
		public long ContactId;
		/**
		 * @see SearchFieldColumns
		 */
		public String Content;
		public String Name;
		public String Email;
		public String PrimaryPhone;
		public String FrontCardImg;
		public String PhoneticName;
		public String PhoneticCompany;
		public String OrgCompany;
		public String OrgTitle;
		public long Time;
		public String Province;
		public String SyncCid;
		public String Serverid;
		public boolean isChecked;
		public char NameFirstChar;
		public char CompanyFirstChar;

		/**
		 * Overwrites every field with the other summary's values, including selection state and
		 * first characters. A null argument leaves this object unchanged.
		 */
		public void set(SearchContactVO newVO) {
			if (newVO == null) {
				return;
			}

			this.ContactId = newVO.ContactId;
			this.Content = newVO.Content;
			this.Email = newVO.Email;
			this.FrontCardImg = newVO.FrontCardImg;
			this.isChecked = newVO.isChecked;
			this.Name = newVO.Name;
			this.OrgCompany = newVO.OrgCompany;
			this.OrgTitle = newVO.OrgTitle;
			this.PhoneticCompany = newVO.PhoneticCompany;
			this.PhoneticName = newVO.PhoneticName;
			this.PrimaryPhone = newVO.PrimaryPhone;
			this.Province = newVO.Province;
			this.Serverid = newVO.Serverid;
			this.SyncCid = newVO.SyncCid;
			this.Time = newVO.Time;
			this.NameFirstChar = newVO.NameFirstChar;
			this.CompanyFirstChar = newVO.CompanyFirstChar;
		}

		/**
		 * The first characters are computed from OrgCompany and Name, so those two must be filled
		 * before the PinyinConverter calls. Province comes from the first phone that has one. Only
		 * if no phone has a province is the provinces string array matched against formatted
		 * postal addresses, and then against company names. The method returns at the first array
		 * entry found as a substring. For example, if the array holds "P" and an address reads "1
		 * Main St, P", Province becomes "P" and company names are never examined.
		 */
		public static SearchContactVO fromContact(Contact c) {
			SearchContactVO vo = new SearchContactVO();
			vo.ContactId = c.getId();
			vo.Content = c.toSearchString();
			vo.FrontCardImg = c.getFirstCardFrontPicture();

			StructuredName name = c.getName();
			// A contact with no name still gets a display name, taken from an empty
			// StructuredName, instead of failing on null.
			if (name == null) {
				name = new StructuredName("");
			}
			vo.Name = name.getDisplayName();
			vo.Email = c.getPrimaryEmail();
			vo.PrimaryPhone = c.getPrimaryPhone();
			vo.OrgCompany = c.getPrimaryCompany();
			vo.OrgTitle = c.getPrimaryTitle();
			vo.PhoneticName = c.getNamePY();
			vo.PhoneticCompany = c.getCompanyPY();
			vo.Time = c.getCreateTime();
			vo.SyncCid = c.getSyncId();

			vo.CompanyFirstChar = PinyinConverter.getFirstCharPinyin(vo.OrgCompany);
			vo.NameFirstChar = PinyinConverter.getFirstCharPinyin(vo.Name);
			if (!ArrayUtils.isEmpty(c.getPhones())) {
				for (Phone phone : c.getPhones()) {
					if (phone != null && !TextUtils.isEmpty(phone.getProvince())) {
						vo.Province = phone.getProvince();
						break;
					}
				}
			}
			if (TextUtils.isEmpty(vo.Province)) {
				// The array is read from app resources each time this branch runs, so App.get()
				// must return a usable instance here.
				String[] provinces = App.get().getResources().getStringArray(R.array.provinces);
				if (!ArrayUtils.isEmpty(c.getStructuredPostals())) {
					for (StructuredPostal postal : c.getStructuredPostals()) {
						if (postal != null && !TextUtils.isEmpty(postal.getFomattedAddress())) {
							// Array order settles ties: when an address contains several entries,
							// the one that comes first in the array wins.
							for (String pro : provinces) {
								if (!TextUtils.isEmpty(pro) && postal.getFomattedAddress().contains(pro)) {
									vo.Province = pro;
									return vo;
								}
							}
						}
					}
				}

				if (!ArrayUtils.isEmpty(c.getOrganizations())) {
					for (Organization org : c.getOrganizations()) {
						if (org != null && !TextUtils.isEmpty(org.getCompany())) {
							for (String pro : provinces) {
								if (!TextUtils.isEmpty(pro) && org.getCompany().contains(pro)) {
									vo.Province = pro;
									return vo;
								}
							}
						}
					}
				}
			}
			return vo;
		}

		/**
		 * @return return match string (as value) with its column (as key)
		 */
		public HashMap<SearchFieldColumns, String> highlightFields(String keyword) {
			String[] fields = Content.split("\\|");
			if (fields.length == SearchFieldColumns.values().length) {
				HashMap<SearchFieldColumns, String> maps = new HashMap<SearchFieldColumns, String>(fields.length);
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].contains(keyword)) {
						// valueOf(i) maps a part's position to its column, so the order of parts
						// in Content must follow the enum's order.
						maps.put(SearchFieldColumns.valueOf(i), fields[i]);
					}
				}
				return maps.size() > 0 ? maps : null;
			}
			return null;
		}

		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			// Only these twelve columns are written; SyncCid, Serverid, isChecked and the two
			// first characters are not stored.
			values.put("contact_id", ContactId);
			values.put("content", Content);
			values.put("name", Name);
			values.put("email", Email);
			values.put("primary_phone", PrimaryPhone);
			values.put("thumbnail", FrontCardImg);
			values.put("name_phonetic", PhoneticName);
			values.put("company_phonetic", PhoneticCompany);
			values.put("company", OrgCompany);
			values.put("title", OrgTitle);
			values.put("time", Time);
			values.put("province", Province);
			return values;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("[");
			builder.append("contactId=").append(ContactId).append(",");
			builder.append("content=").append(Content).append(",");
			builder.append("name=").append(Name).append(",");
			builder.append("email=").append(Email).append(",");
			builder.append("thumnail=").append(FrontCardImg).append(",");
			builder.append("company=").append(OrgCompany).append(",");
			builder.append("position=").append(OrgTitle).append(",");
			builder.append("time=").append(Time).append(",");
			builder.append("province=").append(Province).append("]");
			return builder.toString();
		}
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it show up in this result.
	 */
	public ArrayList<SearchContactVO> getContacts() {
		return contacts;
	}

	public void setContacts(ArrayList<SearchContactVO> contacts) {
		this.contacts = contacts;
	}
}
