/*
 * Models one group under an account: a group id, a title, the owning account's name and type, and
 * the checked flag from AccountItem. Groups are matched by id alone through isSame, and
 * isLeagleGroup both filters Contacts rows and normalises the titles it accepts.
 */
package com.selnoren.scanner.localaccount;

import android.text.TextUtils;

import com.selnoren.scanner.util.L;

import java.io.Serializable;

public class GroupInfo extends AccountItem implements Serializable{

    private static final String TAG = "GroupInfo";
    private static final long serialVersionUID = 1L;
    private long mGroupId;
    private String mTitle;

    private String mAccountName;
    private String mAccountType;
    
    public GroupInfo(String title, boolean checked, int type, long id){
        super(type, checked);
        mTitle = title;
        mGroupId = id;
    }
    
    /**
     * Gives an unchecked OTHER group with a null title and id 0; callers fill the fields through
     * the setters.
     */
    public GroupInfo() {
        this(null, false, AccountItem.ACCOUNT_TYPE_OTHER, 0);
    }

    public long getGroupId() {
        return mGroupId;
    }

    public GroupInfo setGroupId(long groupId) {
        this.mGroupId = groupId;
        return this;
    }
    
    public final String getTitle() {
        return mTitle;
    }
    
    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        this.mAccountName = accountName;
    }
    
    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        this.mAccountType = accountType;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AccountChildItem[")
        .append("name=").append(mTitle)
        .append(",groupId=").append(mGroupId)
        .append(",accountName=").append(mAccountName)
        .append(",accountType").append(mAccountType)
        .append(",checked=").append(isChecked())
        .append(",type=").append(getType()).append("]");
        return sb.toString();
    }

    @Override
    public boolean isSame(AccountItem item) {
        boolean same = false;
        if (item != null
                && item instanceof GroupInfo
                && mTitle != null && mGroupId >= 0) {
            final GroupInfo child = (GroupInfo) item;
            if (mGroupId == child.mGroupId) {
                same = true;
            }
        } 
        return same;
    }

    /**
     * Rejects ids of zero or less, an empty account name, type or title, account names over 30
     * characters, and two fixed Contacts titles. An accepted title is rewritten in place: System
     * Group: Friends becomes Friends, the trimmed text after Group:, and any title containing
     * Favorite_ becomes Favorites.
     */
    public boolean isLeagleGroup() {
        boolean result = false;
        L.v(TAG, "isLeagleGroup "+ toString());
        if ( mGroupId <= 0 
                || TextUtils.isEmpty(mAccountName) 
                || TextUtils.isEmpty(mAccountType)
                || TextUtils.isEmpty(mTitle) 
                || mAccountName.length() > 30 
                || mTitle.contains("Starred in Android") 
                || mTitle.contains("My Contacts")) {
            result = false;
        } else {
            if (mTitle.contains("Group:")) {
                mTitle = mTitle.substring(mTitle.indexOf("Group:") + 6).trim();
            }
            if (mTitle.contains("Favorite_")) {
                mTitle = "Favorites";
            }
            result = true;
        }
        return result;
    }
    
    /**
     * Stored as the whole preference value when no account is checked, so an empty selection can
     * be told apart from one never saved.
     */
    static final String NULL_SAVED_GROUP_TAG = "com_selnoren_scanner_null_text";
}
