/*
 * Base for account and group rows, holding a checked flag and a type code that is checked against
 * a static registry starting with the system and other codes. getTypeSum reports the registry
 * size, which the adapter uses as its view-type count.
 */
package com.selnoren.scanner.localaccount;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class AccountItem implements Serializable {
    public static final int ACCOUNT_TYPE_SYSTEM = 0;
    public static final int ACCOUNT_TYPE_OTHER = 1;
    
    /**
     * Shared by all instances, so addType on any item widens the accepted types and getTypeSum for
     * every item.
     */
    private static final ArrayList<Integer> ACCOUNT_TYPES = new ArrayList<Integer>();
    static{
        ACCOUNT_TYPES.add(ACCOUNT_TYPE_SYSTEM);
        ACCOUNT_TYPES.add(ACCOUNT_TYPE_OTHER);
    }
    private boolean isChecked;

    private int mType;
    
    public AccountItem(int type, boolean checked) {
        super();
        // Throws IllegalArgumentException for an unregistered type, e.g. 2 before any addType(2)
        // call.
        if (!ACCOUNT_TYPES.contains(type)) {
            throw new IllegalArgumentException("Wrong AccountItem type! "+type
                    +", Only "+ACCOUNT_TYPES.toString()+" Can be chosen!");
        }
        mType = type;
        isChecked = checked;
    }
    
    public int getType() {
        return mType;
    }
    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void changeChecked() {
        isChecked = !isChecked;
    }
    
    public void addType(int type) {
        if (!ACCOUNT_TYPES.contains(type)) {
            ACCOUNT_TYPES.add(type);
        }
    }
    
    public static final int getTypeSum() {
        return ACCOUNT_TYPES.size();
    }
    
    protected abstract boolean isSame(AccountItem item);
}
