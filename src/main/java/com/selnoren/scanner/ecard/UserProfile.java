package com.selnoren.scanner.ecard;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Passed between screens as a Serializable extra and parsed from server JSON by Gson, so field
 * names must match the keys.
 */
public class UserProfile implements Serializable{

		private static final long serialVersionUID = 1L;
		public static class CustomItem implements Serializable{
			private static final long serialVersionUID = 1L;
			public String label;
			public String content;
		} 
		/**
		 * Used as the list row id and as the paging cursor for search.
		 */
		public int _id;
		public String name;
		public String title;
		public String account_uid;
		public String motto;
		public String intro;
		public String location;
		public String company;
		public String school;
		public String sina_weibo;
		public String qq_weibo;
		public String douban;
		public String head;
		public String mCustomContentJson;
		public String mCustomLinkJson;
		/**
		 * Both lists start empty, so the add methods work on a new instance.
		 */
		private ArrayList<CustomItem> customContentList=new ArrayList<UserProfile.CustomItem>();
		private ArrayList<CustomItem> customLinkList=new ArrayList<UserProfile.CustomItem>();
		
		public ArrayList<CustomItem> getCustomContentList() {
			return customContentList;
		}
		public void addCustomContentList(String lab,String content) {
			CustomItem tolist=new CustomItem();
			tolist.label=lab;
			tolist.content=content;
			customContentList.add(tolist);
			
		}
		public ArrayList<CustomItem> getCustomLinkList() {
			return customLinkList;
		}
		public void addCustomLinkList(String link) {
			CustomItem tolist=new CustomItem();
			// Link items carry content only; their label stays null.
			tolist.content=link;
			customLinkList.add(tolist);
		}
		
		
		/**
		 * Same e-card content: the text fields (null and "" alike), the custom rows, and the custom
		 * JSON strings (null, "" and "[]" alike). _id, account_uid and head are the server's.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof UserProfile)) {
				return false;
			}
			UserProfile p = (UserProfile) o;
			return content().equals(p.content());
		}

		@Override
		public int hashCode() {
			return content().hashCode();
		}

		private String content() {
			StringBuilder b = new StringBuilder();
			for (String s : new String[] { name, title, motto, intro, location, company, school, sina_weibo,
					qq_weibo, douban, "[]".equals(mCustomContentJson) ? null : mCustomContentJson,
					"[]".equals(mCustomLinkJson) ? null : mCustomLinkJson }) {
				b.append(s == null ? "" : s).append('\u0000');
			}
			for (CustomItem i : customContentList) {
				b.append(i.label).append('\u0001').append(i.content).append('\u0000');
			}
			for (CustomItem i : customLinkList) {
				b.append(i.content).append('\u0000');
			}
			return b.toString();
		}

		@Override
		public String toString() {
			// Comma-joined fields in a fixed order; null fields appear as "null".
			StringBuilder builder=new StringBuilder();
			builder.append(motto).append(",")
			.append(intro).append(",")
			.append(location).append(",")
			.append(company).append(",")
			.append(school).append(",")
			.append(title).append(",")
			.append(mCustomContentJson).append(",")
			.append(mCustomLinkJson);
			return builder.toString();
		}
		
	}
