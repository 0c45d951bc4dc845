package com.selnoren.scanner.cardcase;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.db.accessor.SearchHelper.SearchOrderType;

/**
 * What the card list shows: the current group and the sort order. Group ids: 0 all contacts,
 * Integer.MAX_VALUE contacts in no group, &gt;0 that group, &lt;0 contacts not in group |id| (the
 * add-to-group mode). The order type is never null, because SearchHelper switches on it.
 */
public class SearchFilter {

	private long mCurrGroupId = 0;
	private String mCurrGroupName;
	private SearchOrderType mSearchOrderType = SearchOrderType.ByTime;

	public SearchFilter() {
	}

	public SearchFilter(SearchFilter other) {
		if (other != null) {
			mCurrGroupId = other.mCurrGroupId;
			mCurrGroupName = other.mCurrGroupName;
			mSearchOrderType = other.mSearchOrderType;
		}
	}

	/**
	 * The group and order that ContactsFragment saved last (keys search_filter_group_id and
	 * search_filter_order_type in "selnoren_setting"). Missing or unreadable values keep the
	 * defaults: all contacts, by time.
	 */
	public static SearchFilter getFromPreference() {
		SearchFilter filter = new SearchFilter();
		SharedPreferences prefs = App.get().getSharedPreferences("selnoren_setting",
				Context.MODE_PRIVATE);
		Object groupId = prefs.getAll().get(Constants.KEY_SEARCH_FILTER_GROUP_ID);
		try {
			if (groupId instanceof Number) {
				filter.setCurrGroupId(((Number) groupId).longValue());
			} else if (groupId instanceof String) {
				filter.setCurrGroupId(Long.parseLong((String) groupId));
			}
		} catch (NumberFormatException e) {
			// keep "all contacts"
		}
		Object order = prefs.getAll().get(Constants.KEY_SEARCH_FILTER_ORDER_TYPE);
		if (order instanceof String) {
			try {
				filter.setSearchOrderType(SearchOrderType.valueOf((String) order));
			} catch (IllegalArgumentException e) {
				// keep the default order
			}
		}
		return filter;
	}

	public long getCurrGroupId() {
		return mCurrGroupId;
	}

	public void setCurrGroupId(long groupId) {
		mCurrGroupId = groupId;
	}

	public void setCurrGroupName(String groupName) {
		mCurrGroupName = groupName;
	}

	public SearchOrderType getSearchOrderType() {
		return mSearchOrderType;
	}

	public void setSearchOrderType(SearchOrderType type) {
		if (type != null) {
			mSearchOrderType = type;
		}
	}
}
