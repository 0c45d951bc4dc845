/*
 * Builds the account tree that the adapter shows and persists which accounts and groups were
 * ticked. getSystemAccounts fills a static cache once: the app's own system entry first, then each
 * device account that passes AccountInfo.isLeagleAccount. Contact groups from the Contacts
 * provider are then attached to the account they belong to, with leftovers going to the system
 * entry, and the saved selection from SharedPreferences is applied last. saveSelectedAccounts
 * writes the ticked state back as one delimited string under a single preference key, which
 * getSavedAccounts parses on the next build. getKokGroup separately turns the app database's
 * groups into unchecked GroupInfo items.
 */
package com.selnoren.scanner.localaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.L;

import java.util.ArrayList;
import java.util.Iterator;

public final class AccountHelper {

    private static final String TAG = "AccountHelper";

    /**
     * Process-wide cache filled by getSystemAccounts; callers get this same list, so checked flags
     * changed through the adapter stay in it for the life of the process.
     */
    private static final ArrayList<AccountInfo> ACCOUNT_INFOS = new ArrayList<AccountInfo>();

    private AccountHelper() {

    }

    /**
     * Get the groups stored in the app's own database.
     * 
     * @return the groups as GroupInfo items, or null if there are none
     */
    public static ArrayList<GroupInfo> getKokGroup() {
        final ArrayList<Group> groups = DB.get().getGroups();
        // Returns null rather than an empty list when the database has no groups; the items carry
        // only id and title, type OTHER and unchecked, with no account name or type.
        final ArrayList<GroupInfo> kokGroups = ArrayUtils.isEmpty(groups) ? null
                : new ArrayList<GroupInfo>();
        if (!ArrayUtils.isEmpty(groups)) {
            for (Group g: groups) {
                final GroupInfo item = new GroupInfo();
                item.setGroupId(g.getId());
                item.setTitle(g.getName());
                kokGroups.add(item);
            }
        }
        return kokGroups;
    }

    public static final ArrayList<AccountInfo> getSystemAccounts() {
        // Built only while the cache is empty, so later calls skip the account and Contacts
        // queries and return the already edited list.
        if (ACCOUNT_INFOS.isEmpty()) {
            // add KOK account
            final AccountInfo kokAccount = new AccountInfo(
                    App.get().getString(R.string.audit_account_system), App.get().getString(
                            R.string.audit_account_system), false, AccountItem.ACCOUNT_TYPE_SYSTEM);
            ACCOUNT_INFOS.add(kokAccount);
            
            // add system accounts
            final AccountManager manager = AccountManager.get(App.get());
            final Account[] accounts = manager.getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                final Account account = accounts[i];
                if (AccountInfo.isLeagleAccount(account)) {
                    // The account type is stored so that Contacts groups can later be matched to
                    // this account by name and type.
                    final AccountInfo item = new AccountInfo(AccountHelper.getAppName(account),
                            account.name, false, AccountItem.ACCOUNT_TYPE_OTHER);
                    item.setAccountType(account.type);
                    ACCOUNT_INFOS.add(item);
                }
            }
            // Groups must be attached before the saved selection is applied, since
            // assignSystemAccounts ticks children by matching them and adds a default child only
            // to accounts that are still empty.
            AccountHelper.fillGroupIntoAccount(ACCOUNT_INFOS);
            AccountHelper.assignSystemAccounts(ACCOUNT_INFOS);
        }
        return ACCOUNT_INFOS;
    }
    
    /**
     * Returns the label of the first authenticator whose type equals the account's type and whose
     * label text is not null; returns null for a null account or when no authenticator matches.
     */
    private static String getAppName(Account account) {
        String name = null;
        
        if (account == null) return name;
        final AccountManager manager = AccountManager.get(App.get());
        final AuthenticatorDescription[] ads = manager.getAuthenticatorTypes();
        for (AuthenticatorDescription ad : ads) {
            if (account.type.equals(ad.type)) {
                CharSequence cs = App.get().getPackageManager()
                        .getText(ad.packageName, ad.labelId, null);
                if (cs != null) {
                    name = cs.toString();
                    break;
                }
            }
        }   
        
        return name;
    }
    
    /**
     * Expects a non-empty list whose first entry is the system account. Each group goes to the
     * first other account with equal non-empty name and type, and is removed from the working list
     * so that it is attached only once. Returns without changes when the group query failed or
     * found nothing.
     */
    private static void fillGroupIntoAccount(final ArrayList<AccountInfo> accountInfos) {
        // add all other system groups into each account
        final ArrayList<GroupInfo> groupInfos = getSystemGroups();
        if (ArrayUtils.isEmpty(groupInfos)) return; 
        Iterator<GroupInfo> iterator = groupInfos.iterator();
        AccountInfo aInfo;
        // With only the system entry present there is nothing to match, so every group falls
        // through to it.
        if (accountInfos.size() > 1) {
            while(iterator.hasNext()) {
                final GroupInfo gInfo = iterator.next();
                for (int i = 1; i < accountInfos.size(); i++) {
                    aInfo = accountInfos.get(i);
                    if (!TextUtils.isEmpty(aInfo.getAccountName()) 
                            && aInfo.getAccountName().equals(gInfo.getAccountName())
                            && !TextUtils.isEmpty(aInfo.getAccountType()) 
                            && aInfo.getAccountType().equals(gInfo.getAccountType())) {
                        aInfo.addChild(gInfo);
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        
        // all left ones are from Contacts
        iterator = groupInfos.iterator();
        AccountInfo sysAccountInfo = accountInfos.get(0);
        while(iterator.hasNext()) {
            sysAccountInfo.addChild(iterator.next());
        }
    }

    /**
     * @return null if the query failed
     */
    private static ArrayList<GroupInfo> getSystemGroups() {
        Cursor cursor = null;
        ArrayList<GroupInfo> items = null;
        try {
            final String[] projection = new String[] {
                    ContactsContract.Groups.TITLE, ContactsContract.Groups._ID,
                    ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE };
            // Only groups flagged visible in Contacts are returned.
            final String selection = ContactsContract.Groups.GROUP_VISIBLE + "= 1 ";
            final ContentResolver contentResolver = App.get().getContentResolver();
            cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, projection,
                    selection, null, null);
            if (cursor == null) {
                return null;
            }
            items = new ArrayList<GroupInfo>();
            if (cursor.moveToFirst()) {
                do {
                    final GroupInfo item = new GroupInfo();
                    item.setTitle(cursor.getString(0));
                    item.setGroupId(cursor.getLong(1));
                    item.setAccountName(cursor.getString(2));
                    item.setAccountType(cursor.getString(3));
                    // isLeagleGroup also rewrites the title of the groups it accepts, so kept
                    // items already carry normalised titles.
                    boolean isNormalGroup = item.isLeagleGroup();
                    if (isNormalGroup) {
                        items.add(item);
                    }
                } while (cursor.moveToNext());
                GroupInfo child = null;
                GroupInfo subChild = null;
                // Later rows whose group id repeats an earlier one are marked null. E.g. ids 3, 5,
                // 3 become 3, 5, null, and then 3, 5 after the removal below.
                for (int i = 0; i < items.size(); i++) {
                    child = items.get(i);
                    for (int j = i+1; j < items.size(); j++) {
                        subChild = items.get(j);
                        // child is null when an earlier pass already marked it, and isSame is
                        // false for a null argument, so marked entries never match again.
                        if (child != null && child.isSame(subChild)) {
                            items.set(j, null);
                        }
                    }
                }
                // remove the duplicates marked as null
                Iterator<GroupInfo> iterator = items.iterator();
                while (iterator.hasNext()) {
                    GroupInfo info = iterator.next();
                    if (info == null) iterator.remove();
                }
            }
            cursor.close();
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            items = null;
        } finally {
            // Runs on every path, so the cursor is released even when reading rows throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * @param accountInfos
     */
    private static void assignSystemAccounts(final ArrayList<AccountInfo> accountInfos) {
        final ArrayList<AccountInfo> savedAccountInfos = getSavedAccounts();
        for (AccountInfo info : accountInfos) {// for each account in system
            for (AccountInfo savedInfo : savedAccountInfos) {// assign its
                                                             // checked
                                                             // property and
                                                             // child's
                if (info != null && info.isSame(savedInfo)) {
                    // assign parent
                    info.setChecked(true);
                    // assign its child
                    for (GroupInfo savedentry : savedInfo.getChilds()) {
                        for (GroupInfo entry : info.getChilds()) {
                            if (entry != null && entry.isSame(savedentry)) {
                                // setChild entry checked as true
                                entry.setChecked(true);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            /*
             * no child means no group found for this account, so we add
             * default as child
             */
            if (info != null && info.getChildSum() == 0) {
                // The default child has id 0 and copies the account's checked flag and type; id 0
                // keeps it out of saveSelectedAccounts and lets the adapter tick it along with its
                // account.
                info.addChild(new GroupInfo(App.get().getString(
                        R.string.audit_account_default_group), info.isChecked(), info.getType(), 0L));
            }
        }
    }

    private static final String PREFERENCE_NAME = "selnoren_setting";

    private static final String PREFERENCE_KEY_ACCOUNT_NAME = "com.selnoren.scanner.account_name";

    /**
     * Parses the preference into AccountInfo entries that hold only names and, optionally, checked
     * group ids. A missing or empty value selects just the system entry, as on first run; the null
     * tag means everything was unticked, giving an empty list; any other value is parsed account
     * by account.
     */
    private static ArrayList<AccountInfo> getSavedAccounts() {
        final ArrayList<AccountInfo> items = new ArrayList<AccountInfo>();
        final String name = getPreferenceValue(PREFERENCE_KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(name)) {// get system one
            final String system = App.get().getString(R.string.audit_account_system);
            final AccountInfo item = new AccountInfo(system, system);
            items.add(item);
        } else if (GroupInfo.NULL_SAVED_GROUP_TAG.equals(name)) {// get nothing

        } else {// get the saved ones
            final String[] arrays = name.split(AccountInfo.SAVED_ACCOUNT_TAG);
            if (arrays != null && arrays.length > 0) {
                for (String str : arrays) {
                    String[] savedContent = str.split(AccountInfo.SAVED_ACCOUNT_CHILD_TAG);
                    String[] savedAccountInfo = savedContent[0]
                            .split(AccountInfo.SAVED_ACCOUNT_APP_TAG);
                    // Chunks that do not split into exactly an account name and an app name are
                    // dropped.
                    if (savedAccountInfo.length == 2) {
                        String accountName = savedAccountInfo[0];
                        String appName = savedAccountInfo[1];
                        AccountInfo item = new AccountInfo(appName, accountName);
                        // E.g. a + app tag + Mail + child tag + Work + title/id tag + 5 gives
                        // account a of app Mail with one saved child, Work, id 5.
                        if (savedContent.length > 1) {
                            ArrayList<GroupInfo> childs = getChildsFromPreference(
                                    savedContent[1], item);
                            if (childs != null)
                                item.getChilds().addAll(childs);
                        } // or child will be empty, and will become default
                          // later
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Returns null when the key has never been written.
     */
    private static String getPreferenceValue(String key) {
        SharedPreferences preferences = App.get().getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        String name = preferences.getString(key, null);
        return name;
    }

    private static void editPreference(String value, String key) {
        SharedPreferences preferences = App.get().getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the calling thread waits until the preference is stored.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * @param msg
     * @param account 
     * @return null if msg is empty, or account's child list
     */
    private static ArrayList<GroupInfo> getChildsFromPreference(String msg, AccountInfo account) {
        L.d(TAG, "getChildsFromPreference " + msg);
        if (TextUtils.isEmpty(msg))
            return null;
        String[] arrays = msg.split(AccountInfo.SAVED_GROUP_TAG);
        ArrayList<GroupInfo> items = new ArrayList<GroupInfo>();
        for (String str : arrays) {
            if (TextUtils.isEmpty(str))
                continue;
            String[] split = str.split(AccountInfo.SAVED_GROUP_TITLE_ID_TAG);
            if (split.length == 2) {
                GroupInfo item = new GroupInfo();
                item.setTitle(split[0]);
                try {
                    long id = Long.parseLong(split[1]);
                    item.setGroupId(id);
                    if(account != null) {
                        item.setAccountName(account.getAccountName());
                        item.setAccountType(account.getAccountType());
                    }
                    items.add(item);
                } catch (NumberFormatException e) {
                    L.e(TAG, "getChildsFromPreference " + str + " " + e.getLocalizedMessage());
                }
            }
        }
        return items;
    }

    /**
     * Serialises only checked accounts. Each one is prefixed by the account tag and written as
     * account name, app tag and app name; if it has checked children with positive ids, the child
     * tag follows with title, title/id tag and id for each child, separated by the group tag. A
     * null or empty list writes nothing and leaves the old value.
     */
    public static void saveSelectedAccounts(final ArrayList<AccountInfo> accountInfos) {
        if (ArrayUtils.isEmpty(accountInfos)) return;
        final StringBuilder builder = new StringBuilder();
        for (AccountInfo entry : accountInfos) {
            if (entry.isChecked()) {
                builder.append(AccountInfo.SAVED_ACCOUNT_TAG).append(entry.getAccountName())
                        .append(AccountInfo.SAVED_ACCOUNT_APP_TAG).append(entry.getAppName());
                StringBuilder childBuilder = new StringBuilder();
                for (GroupInfo chid : entry.getChilds()) {// save only
                                                                      // checked
                                                                      // child's
                                                                      // info;
                    if (chid.isChecked() && chid.getGroupId() > 0) {
                        childBuilder.append(chid.getTitle()).append(
                                AccountInfo.SAVED_GROUP_TITLE_ID_TAG);
                        childBuilder.append(chid.getGroupId())
                                .append(
                                        AccountInfo.SAVED_GROUP_TAG);
                    }
                }
                // Trims the group tag appended after the last child. When no child qualified, the
                // index is -1 and the child section is left out, so the account reloads with no
                // children and later gets the default.
                int count = childBuilder.lastIndexOf(AccountInfo.SAVED_GROUP_TAG);
                if (count > 0) {
                    childBuilder.delete(count, childBuilder.length());
                    builder.append(AccountInfo.SAVED_ACCOUNT_CHILD_TAG).append(
                            childBuilder);
                }
            }
        }
        // delete the beginning
        int firstIndex = builder.indexOf(AccountInfo.SAVED_ACCOUNT_TAG);
        if (firstIndex == 0) {
            builder.delete(0, AccountInfo.SAVED_ACCOUNT_TAG.length());
        }
        L.d(TAG, "saved accounts: " + builder.toString());
        // An empty selection is stored as the null tag rather than an empty string, because
        // getSavedAccounts reads an empty value as the system account being selected.
        if (TextUtils.isEmpty(builder)) {
            builder.append(GroupInfo.NULL_SAVED_GROUP_TAG);
        }
        L.d(TAG, "saved accounts: " + builder.toString());
        editPreference(builder.toString(), PREFERENCE_KEY_ACCOUNT_NAME);
    }
}
