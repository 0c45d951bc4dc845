/*
 * Models one account row: the app label, account name and type, a checked flag inherited from
 * AccountItem, and the GroupInfo children shown under it. Unchecking the account through either
 * setter also unchecks every child, while checking it leaves the children as they are. The
 * package-level tag strings are the delimiters AccountHelper uses to write and parse the saved
 * selection, and isSame is how saved and live accounts are matched.
 */
package com.selnoren.scanner.localaccount;

import android.accounts.Account;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.L;

import java.io.Serializable;
import java.util.ArrayList;

public class AccountInfo extends AccountItem implements Serializable{
    private static final String TAG = "AccountInfo";

    /**
     * Written before each saved account; the leading copy is removed when saving.
     */
    static final String SAVED_ACCOUNT_TAG = "selnoren_seperate_account&account\n";

    /**
     * Separates the account name from the app name within one saved account.
     */
    static final String SAVED_ACCOUNT_APP_TAG = "selnoren_seperate_account_app&name";

    /**
     * Introduces the saved children after the two names.
     */
    static final String SAVED_ACCOUNT_CHILD_TAG = "selnoren_seperate_account&group";

    /**
     * Separates one saved child from the next.
     */
    static final String SAVED_GROUP_TAG = "selnoren_seperate_group&group";

    /**
     * Separates a saved child's title from its group id.
     */
    static final String SAVED_GROUP_TITLE_ID_TAG = "selnoren_seperate_group_name&id";

    private static final long serialVersionUID = 1L;
    /**
     * Created empty by the constructor and handed out mutable by getChilds, where callers add to
     * it directly.
     */
    private ArrayList<GroupInfo> mChildItems;
    private String mAccountName;
    /**
     * Not set by either constructor; only setAccountType fills it, so accounts rebuilt from
     * preferences keep it null.
     */
    private String mAccountType;
    private String mAppName;

    public AccountInfo(String appName, String accountName, boolean checked, int type) {
        super(type, checked);
        mAppName = appName;
        mAccountName = accountName;
        mChildItems = new ArrayList<GroupInfo>();
    }
    
    public AccountInfo(String appName, String accountName) {
        this(appName, accountName, false, AccountItem.ACCOUNT_TYPE_OTHER);
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    public void addChild(GroupInfo child) {
        mChildItems.add(child);
    }

    @Override
    public void setChecked(boolean isChecked) {
        super.setChecked(isChecked);
        if (!isChecked) {
            for (GroupInfo entry : mChildItems) {
                entry.setChecked(false);
            }
        }
    }

    @Override
    public void changeChecked() {
        super.changeChecked();
        if (!isChecked()) {
            for (GroupInfo entry : mChildItems) {
                entry.setChecked(false);
            }
        }
    }

    public ArrayList<GroupInfo> getChilds() {
        return mChildItems;
    }

    public int getChildSum() {
        return mChildItems.size();
    }

    @Override
    public boolean isSame(AccountItem item) {
        boolean result = false;
        if (item != null
                && item instanceof AccountInfo
                && mAccountName != null && mAppName != null) {// get difference BETWEEN selected and
                                                   // system
            AccountInfo account = (AccountInfo) item;
            if (mAccountName.equals(account.mAccountName) 
                    && mAppName.equals(account.mAppName)) {
                result = true;
            }
        } 
        return result;
    }


    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("AccountGroupItem{app=").append(mAppName).append(",name=").append(mAccountName).append(",check=").append(isChecked());
        if (mChildItems.size() > 0) {
            str.append("");
            for (GroupInfo item : mChildItems) {
                str.append("\n").append(item.toString());
            }
        }
        str.append("}\n");
        return str.toString();
    }
    
    /**
     * Rejects a null account, an empty name or type, names over 30 characters, names containing
     * contacts, and one name read from a string resource.
     */
    public static boolean isLeagleAccount(final Account account) {
        L.v(TAG, "isLeagleAccount");
        if (account == null || TextUtils.isEmpty(account.name) 
                || TextUtils.isEmpty(account.type) 
                || account.name.length() > 30
                || account.name.contains("contacts")
                || account.name.equals(App.get().getString(R.string.audit_account_filter_htc_weather)) ) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Applies the same rules as the static overload to this object's stored name and type.
     */
    public boolean isLeagleAccount() {
        L.v(TAG, "isLeagleAccount");
        if (TextUtils.isEmpty(mAccountName) 
                || TextUtils.isEmpty(mAccountType) 
                || mAccountName.length() > 30
                || mAccountName.contains("contacts")
                || mAccountName.equals(App.get().getString(R.string.audit_account_filter_htc_weather)) ) {
            return false;
        } else {
            return true;
        }
    }
}
