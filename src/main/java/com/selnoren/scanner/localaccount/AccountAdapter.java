/*
 * Binds a list of AccountInfo parents and their GroupInfo children to an expandable list, with a
 * checkbox image on each row, and lets taps on those images edit the checked flags in place. Group
 * rows show the app and account names, and child rows show group titles. Each tap toggles a flag
 * on the shared model objects, applies the parent and child consistency rules, then calls
 * notifyDataSetChanged so the visible rows are rebound from the updated flags. The list passed in
 * is kept by reference, so the caller sees every change, and a later save reads the edited state.
 */
package com.selnoren.scanner.localaccount;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnoren.scanner.R;
import com.selnoren.scanner.util.L;

import java.util.ArrayList;

public class AccountAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "AccountAdapter";

    /**
     * Created once from the constructor's context and reused to inflate rows whenever no recycled
     * view is supplied.
     */
    private LayoutInflater mInflater;

    /**
     * Shared with the caller, not copied; the click listeners below mutate its items directly.
     */
    private ArrayList<AccountInfo> mParents;

    /**
     * Set only by the three-argument constructor; it defaults to false, which leaves the account
     * name colour as the layout defines it.
     */
    private boolean mIsDialog;

    public AccountAdapter(Context context, ArrayList<AccountInfo> parent) {
        super();
        // Rejects a null context or list up front, so the getters below can dereference both
        // without checks.
        if (context == null || parent == null) {
            throw new IllegalArgumentException(
                    "Parameters in AccountAdapter Constructor MUST NOT be null!");
        }
        L.i(TAG, "Constructor: " + parent.toString());
        mInflater = LayoutInflater.from(context);
        mParents = parent;
    }

    public AccountAdapter(Context context, ArrayList<AccountInfo> parent, boolean isDialog) {
        this(context, parent);
        mIsDialog = isDialog;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mParents.get(groupPosition).getChilds().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        L.v(TAG, "getChildId " + groupPosition + "--" + childPosition);
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // Copied to a final local because the anonymous click listener below captures it.
        final int group = groupPosition;
        final View childView = null == convertView ? mInflater.inflate(
                R.layout.account_dialog_child, (ViewGroup) null, false) : convertView;
        final TextView txtName = (TextView) childView.findViewById(R.id.txt_audit_account);
        final ImageView img = (ImageView) childView.findViewById(R.id.img_audit_account_child);
        final GroupInfo item = (GroupInfo) mParents.get(group).getChilds().get(childPosition);
        txtName.setText(item.getTitle());
        if (item.isChecked()) {
            img.setImageResource(R.drawable.check_box_on_account);
        } else {
            img.setImageResource(R.drawable.check_box_off_account);
        }
        // A fresh listener is attached on every bind, so a recycled row always toggles the item it
        // currently shows, not the one it showed before.
        childView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                L.d(TAG, item.toString());
                item.changeChecked();
                if (item.isChecked()) {// set parent as true
                    mParents.get(group).setChecked(true);
                } else {// try to get if parent can be false
                    // Unchecking a child leaves the parent checked only if some sibling is still
                    // checked. E.g. children A checked and B unchecked: unchecking A leaves tmp
                    // false, so a non-system parent is unchecked, while a system parent keeps its
                    // flag.
                    boolean tmp = false;
                    for (GroupInfo entry : mParents.get(group).getChilds()) {
                        tmp |= entry.isChecked();
                    }
                    if (mParents.get(group).getType() != AccountItem.ACCOUNT_TYPE_SYSTEM)
                        mParents.get(group).setChecked(tmp);
                }
                AccountAdapter.this.notifyDataSetChanged();
            }
        });
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mParents.get(groupPosition).getChildSum();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParents.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mParents.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        final View groupView = null == convertView ? mInflater.inflate(
                R.layout.account_dialog_parent, (ViewGroup) null, false) : convertView;
        final AccountInfo item = mParents.get(groupPosition);
        final TextView appName = (TextView) groupView
                .findViewById(R.id.txt_audit_account);
        final TextView accountName = (TextView) groupView
                .findViewById(R.id.txt_audit_account_name);
        final ImageView img = (ImageView) groupView
                .findViewById(R.id.img_audit_account_group);
        appName.setText(item.getAppName());
        if (mIsDialog) {
            // set accountName as black
            accountName.setTextColor(Color.BLACK);
        }
        accountName.setText(item.getAccountName());
        if (item.isChecked()) {
            img.setImageResource(R.drawable.check_box_on_account);
        } else {
            img.setImageResource(R.drawable.check_box_off_account);
        }
        // The listener sits only on the checkbox image, leaving the rest of the group row to the
        // list's own group handling.
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // AccountInfo.changeChecked also unchecks every child when the account becomes
                // unchecked, so children never stay ticked under an unticked account this way.
                item.changeChecked();
                if (item.isChecked() && item.getChildSum() == 1
                        && item.getChilds().get(0).getGroupId() <= 0) {
                    // only one virtual group, set it to true too
                    item.getChilds().get(0).setChecked(true);
                }
                AccountAdapter.this.notifyDataSetChanged();
            }
        });
        return groupView;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Item types are 0 or 1 unless addType registered more; the type counts below return the
        // registry size, so each type stays inside the range the adapter reports.
        return mParents.get(groupPosition).getChilds().get(childPosition).getType();
    }

    @Override
    public int getChildTypeCount() {
        return AccountItem.getTypeSum();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return mParents.get(groupPosition).getType();
    }

    @Override
    public int getGroupTypeCount() {
        return AccountItem.getTypeSum();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are toggled through the row's own click listener, not through the list's
        // selection handling.
        return false;
    }

}
