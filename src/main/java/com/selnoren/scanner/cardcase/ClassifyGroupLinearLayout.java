/*
 * Builds the vertical group column of the card-case screen: an "all" button tagged 0, an "unknown"
 * button tagged Integer.MAX_VALUE, an inner column with one button per named group read from DB,
 * and an add button, stacked in that order. Tapping a button selects its group and reports it to
 * the ContactsFragment. Tapping the already selected button opens a bottom popup whose actions
 * rename, delete or fill the group or start batch work. fillGroupY records each button's top after
 * layout so that findGroupIdByCoodinate can map a drag position to a group id. Add and rename
 * attempts, and deletes that succeed, start SyncService.
 */
package com.selnoren.scanner.cardcase;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.fragment.contact.ContactsFragment;
import com.selnoren.scanner.model.Group;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.DisplayHelp;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 名片夹页面左侧导航栏中的Group.
 *
 */
public class ClassifyGroupLinearLayout extends LinearLayout {

    private static final String TAG = "ClassifyGroupLinearLayout";

    /**
     * 所有的button的集合，包括：all/unknown/内部按钮/add。
     */
    private ArrayList<Button> mButtons;

    /**
     * Global Context.
     */
    private Context mContext;

    /**
     * 当前Group的id.
     */
    private long mCurrGroupId = 0;

    /**
     * 当前group的名字。
     */
    private String mCurrGroupName = "";

    /**
     * Group操作的菜单
     */
    private PopupWindow mGroupPopupWindow;

    /**
     * 菜单的操作。 批量操作。
     */
    private Button mBtnGroupOperation;

    /**
     * 菜单的操作。 显示重命名。
     */
    private Button mBtnGroupRename;

    /**
     * 菜单的操作。 增加名片到Group当中。
     */
    private Button mBtnGroupAdd;

    /**
     * 菜单的操作。 显示取消。
     */
    private Button mBtnGroupCancel;

    /**
     * 菜单的操作。 删除Group。
     */
    private Button mBtnGroupDelete;

    /**
     * 全部Group的button。
     */
    private Button mGroupAll;

    /**
     * 新增Group的button。
     */
    private Button mGroupAdd;

    /**
     * Group的button的集合。 保存单个Group的button。
     */
    private LinearLayout mClassifyGroupInner;

    /**
     * 未定义Group的Button.
     */
    private Button mGroupUnknown;

    /**
     * 显示所有或则一些Button的Layout Param参数。
     */
    private LinearLayout.LayoutParams mBtnParams;

    /**
     * 所有的Group信息。
     */
    private List<Group> mGroups = null;

    /**
     * 各个Group button的Y坐标。
     */
    private int[] mGroupY;

    /**
     * 名片夹页面的Fragment中的内容。
     */
    private ContactsFragment mFragment;

    /**
     * 菜单中所有的button的Listener的信息。
     */
    private View.OnClickListener mGroupButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 先关闭菜单。
            if ((mGroupPopupWindow != null) && mGroupPopupWindow.isShowing()) {
                mGroupPopupWindow.dismiss();
            }
            if (v != null) {
                // The cancel button has no case here, so tapping it only closes the menu. Rename
                // and delete act on mCurrGroupId and mCurrGroupName, which the group button's
                // click handler set just before it opened this menu.
                switch (v.getId()) {
                case R.id.group_action_rename:
                    // 重命名group..
                    showRenameGroupDialog();
                    break;
                case R.id.group_action_addcontact:
                    // 增加名片到Group当中。
                    mFragment.batchAddToGroup();
                    break;
                case R.id.group_action_operation:
                    // 批量操作
                    mFragment.batchOperation();
                    break;
                case R.id.group_action_delete:
                    showDeleteGroupDialog();
                    break;
                }
            }
        }
    };

    public ClassifyGroupLinearLayout(Context context) {
        super(context);
        mContext = context;
        // mContext must be assigned before init, which reads it for sizes, buttons and the popup.
        init();
    }

    public ClassifyGroupLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * 初始化整个Group的内部结构。
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 初始化linearlayout的参数。
        mBtnParams = new LinearLayout.LayoutParams(Common.dip2px(mContext, 50),
                Common.dip2px(mContext, 50));
        // 设置topmargin
        mBtnParams.topMargin = Common.dip2px(mContext, 6);
        // 显示所有的button, Id即为0
        mGroupAll = createGroupButton(0, getContext().getString(
                R.string.group_name_all));
        // Views are added as all, unknown, inner groups, add, and fillGroupY and mButtons rely on
        // that order for their indices. createGroupButton(0) runs while mCurrGroupId still holds
        // its default 0, so the all button starts selected and is also stored in buttonAll.
        addView(mGroupAll, mBtnParams);
        // 显示未定义部分button, Id即为Integer.MAX_VALUE.
        mGroupUnknown = createGroupButton(Integer.MAX_VALUE, getContext()
                .getString(R.string.group_name_unknown));
        // The unknown id is Integer.MAX_VALUE widened to long, so its tag is the Long 2147483647,
        // which the click handler and resetSlot compare against.
        addView(mGroupUnknown, mBtnParams);
        // Holds only the DB-backed group buttons, so refreshClassifyGroupLinearLayout can clear
        // and rebuild them without touching the fixed buttons.
        mClassifyGroupInner = new LinearLayout(mContext);
        mClassifyGroupInner.setOrientation(LinearLayout.VERTICAL);
        mClassifyGroupInner.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mClassifyGroupInner);
        // 显示新增加的button
        mGroupAdd = new Button(mContext);
        // The add button gets no tag and no text. It opens the add dialog and never becomes a
        // selectable group.
        mGroupAdd.setBackgroundResource(R.drawable.btn_group_add_selector);
        mGroupAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddGroupDialog();
            }
        });
        addView(mGroupAdd, mBtnParams);

        // 显示内部的菜单项目
        View popGroupContentView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.group_action, null);
        mBtnGroupDelete = (Button) popGroupContentView
                .findViewById(R.id.group_action_delete);
        mBtnGroupRename = (Button) popGroupContentView
                .findViewById(R.id.group_action_rename);
        mBtnGroupAdd = (Button) popGroupContentView
                .findViewById(R.id.group_action_addcontact);
        mBtnGroupOperation = (Button) popGroupContentView
                .findViewById(R.id.group_action_operation);
        mBtnGroupCancel = (Button) popGroupContentView
                .findViewById(R.id.group_action_cancel);
        // All five menu buttons share one listener, which dispatches on the view id.
        mBtnGroupDelete.setOnClickListener(mGroupButtonListener);
        mBtnGroupRename.setOnClickListener(mGroupButtonListener);
        mBtnGroupAdd.setOnClickListener(mGroupButtonListener);
        mBtnGroupOperation.setOnClickListener(mGroupButtonListener);
        mBtnGroupCancel.setOnClickListener(mGroupButtonListener);

        // 构建菜单的popupWindow.
        mGroupPopupWindow = new PopupWindow(popGroupContentView);
        mGroupPopupWindow.setAnimationStyle(R.style.popup_window_bottom_to_top);
        mGroupPopupWindow
                .setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        mGroupPopupWindow
                .setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so the menu takes input and can be closed by touching
        // outside it. The empty BitmapDrawable gives the window a background.
        mGroupPopupWindow.setFocusable(true);
        mGroupPopupWindow.setOutsideTouchable(true);
        mGroupPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /** 更新group */
    public void refreshClassifyGroupLinearLayout(long currGroupId) {
        // mCurrGroupId is stored before the inner buttons are rebuilt, because createGroupButton
        // marks a button selected when its id equals mCurrGroupId.
        mCurrGroupId = currGroupId;
        mGroupAll.setSelected((mCurrGroupId == 0));
        mGroupUnknown.setSelected((mCurrGroupId == Integer.MAX_VALUE));
        // Old inner buttons are dropped and recreated from the current DB list on each refresh.
        mClassifyGroupInner.removeAllViews();
        mGroups = DB.get().getGroups();
        if (!ArrayUtils.isEmpty(mGroups)) {
            for (Group groupItem : mGroups) {
                // Groups with a null or empty name get no button, so inner child indices need not
                // match positions in mGroups.
                if (!TextUtils.isEmpty(groupItem.getName())) {
                    mClassifyGroupInner.addView(createGroupButton(
                            groupItem.getId(), groupItem.getName()),
                            mBtnParams);
                }
            }
        }
        fillGroupY();
    }

    /**
     * Schedules a pass 500 ms later that records each button's top and rebuilds mButtons in the
     * same order, so index i of mGroupY and of mButtons names the same button. The delay gives
     * layout time to run. Until the first pass runs, both fields are null.
     */
    private void fillGroupY() {
        // fill the top of each group button after layout.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The length is the inner child count plus three. Slot 0 is all, slot 1 is
                // unknown, slots 2 to n+1 are the groups and the last slot is add. With two groups
                // that makes 5 slots.
                mGroupY = new int[mClassifyGroupInner.getChildCount() + 3];
                mGroupY[0] = mGroupAll.getTop();
                mGroupY[1] = mGroupUnknown.getTop();
                for (int i = 0; i < mClassifyGroupInner.getChildCount(); ++i) {
                    // Inner children report tops relative to mClassifyGroupInner, so its own top
                    // is added to bring them into this layout's coordinates.
                    mGroupY[i + 2] = mClassifyGroupInner.getTop()
                            + mClassifyGroupInner.getChildAt(i).getTop();
                }
                mGroupY[mGroupY.length - 1] = mGroupAdd.getTop();
                L.d("Group", Arrays.toString(mGroupY));

                // mButtons is rebuilt here, not when the buttons are created, so that it matches
                // the indices just written to mGroupY.
                mButtons = new ArrayList<Button>();
                mButtons.add(mGroupAll);
                mButtons.add(mGroupUnknown);
                for (int i = 0; i < mClassifyGroupInner.getChildCount(); i++) {
                    mButtons.add((Button) mClassifyGroupInner.getChildAt(i));
                }
                mButtons.add(mGroupAdd);
            }
        }, 500);

    }

    /**
     * 通过Y的坐标找到当前的groupId.
     */
    public Long findGroupIdByCoodinate(int y, int sv) {
        // Returns -1 when no group is hit. A y of -1 ends the drag and restores highlights through
        // resetSlot. Otherwise y must lie between the unknown button's top and the add button's
        // top. Each stored top then has sv subtracted before testing, which shifts the slots by
        // that offset.
        Long ret = -1l;
        if (y == -1) {
            resetSlot();
        } else if ((mGroupY != null) && (y >= mGroupY[1])
                && (y <= mGroupY[mGroupY.length - 1])) {
            ret = -1l;
            // Only slots 1 through length-2 are tested, so only unknown and real groups can be
            // hit. Each is selected only when y lies strictly between its own top and the next
            // slot's top. With tops {0, 56, 112, 168} and sv 0, y=80 selects unknown and returns
            // 2147483647, y=130 returns the slot-2 group's id, and y=56 matches nothing.
            for (int i = 1; i < mGroupY.length - 1; ++i) {
                Button btn = mButtons.get(i);
                btn.setSelected(((y > mGroupY[i] - sv) && (y < mGroupY[i + 1]
                        - sv)));
                if (btn.isSelected()) {
                    // The tag holds the group id as a Long.
                    ret = (Long) btn.getTag();
                }
            }
        }
        return ret;
    }

    /**
     * Sets every button's highlight back to match mCurrGroupId after a drag. all and add are
     * skipped: add has no tag to unbox, and all keeps whatever state it has.
     */
    private void resetSlot() {
        if (!ArrayUtils.isEmpty(mButtons)) {
            for (Button btn : mButtons) {
                if ((btn != mGroupAll) && (btn != mGroupAdd)) {
                    btn.setSelected(mCurrGroupId == (Long) btn.getTag());
                }
            }
        }
    }

    /**
     * 显示是否删除详细
     */
    private void showDeleteGroupDialog() {
        Dialog dialog = CustomizedDialog.Builder(
                mContext,
                getResources().getString(R.string.ok_verify),
                (getResources().getString(R.string.delete_group) + mCurrGroupName),
                new CustomizedDialog.CustomizeDialogClickListener() {
                    @Override
                    public void onPositiveClick(View v, Dialog dialog) {
                        dialog.dismiss();
                        // deleteGroup returns the number of removed rows. Only a positive count
                        // updates the view and starts sync.
                        int delNum = DB.get().deleteGroup(mCurrGroupId);
                        if (delNum > 0) {
                            // remove group view.
                            View groupView = mClassifyGroupInner
                                    .findViewWithTag(mCurrGroupId);
                            // findViewWithTag compares with equals, so the boxed mCurrGroupId
                            // matches the Long tag set in createGroupButton.
                            if (groupView != null) {
                                mClassifyGroupInner.removeView(groupView);
                                // After removal the selection falls back to all (id 0). The slot
                                // table is rebuilt because every button below the removed one has
                                // moved up.
                                mCurrGroupId = 0;
                                mGroupAll.setSelected(true);
                                fillGroupY();
                                if (mFragment != null) {
                                    mFragment.changeGroup(
                                            mContext.getString(R.string.group_name_all),
                                            0L);
                                }
                            }
                            // syncService.
                            App.get().startService(
                                    SyncService.getIntent(App.get()));
                        } else {
                            Common.shortToast(R.string.delete_group_fail);
                        }
                    }

                    @Override
                    public void onNegativeClick(View v, Dialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
        // Set after show, so a tap outside the dialog does not close the confirmation.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 增加GROUP的dialog
     */
    private void showAddGroupDialog() {

        // The EditText is built in code and passed as the dialog's content. The listener reads it
        // through this final local.
        final EditText edit = new EditText(mContext);
        edit.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int p = (int) App.get().getResources()
                .getDimension(R.dimen.dialog_edit_text_padding);
        int pl = (int) App.get().getResources()
                .getDimension(R.dimen.dialog_edit_text_padding_left);
        edit.setPadding(pl, p, p, p);
        // The size is given in raw pixels because getDimension already converts the resource to
        // px.
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.get().getResources()
                .getDimension(R.dimen.dialog_edit_text_size));
        edit.setTextColor(0xFF505050);

        Dialog dialog = CustomizedDialog.Builder(mContext,
                getResources().getString(R.string.add), edit,
                new CustomizedDialog.CustomizeDialogClickListener() {
                    @Override
                    public void onPositiveClick(View v, Dialog dialog) {
                        // The keyboard is hidden using the dialog's focused view before the dialog
                        // is dismissed.
                        Common.hideInputSoftWindow(dialog.getCurrentFocus());
                        dialog.dismiss();
                        if (edit.getText() != null
                                && !TextUtils.isEmpty(edit.getText().toString())) {
                            String name = edit.getText().toString();
                            // createGroup returns the new row id, and any value above -1 counts as
                            // success. The new button is then appended below the existing groups,
                            // and mGroups and the slot table are refreshed.
                            long id = DB.get().createGroup(name);
                            if (id > -1) {
                                mClassifyGroupInner.addView(
                                        createGroupButton(id, name), mBtnParams);
                                mGroups = DB.get().getGroups();
                                fillGroupY();
                            } else {
                                Common.shortToast(R.string.add_group_fail);
                            }
                            // sync the group.
                            App.get().startService(
                                    SyncService.getIntent(App.get()));
                            // Sync starts and the drag help is offered after every non-empty
                            // submit, even when createGroup failed.
                            DisplayHelp.get().displayHelp(
                                    mContext,
                                    "contact_person_drag_firsttime",
                                    false,
                                    R.drawable.contact_person_help_drag);
                        } else {
                            Common.shortToast(R.string.cannot_empty);
                        }
                    }

                    @Override
                    public void onNegativeClick(View v, Dialog dialog) {
                        Common.hideInputSoftWindow(dialog.getCurrentFocus());
                        dialog.dismiss();
                    }
                });
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 重命名的dialog
     */
    private void showRenameGroupDialog() {
        final EditText edit = new EditText(mContext);
        edit.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int p = (int) App.get().getResources()
                .getDimension(R.dimen.dialog_edit_text_padding);
        int pl = (int) App.get().getResources()
                .getDimension(R.dimen.dialog_edit_text_padding_left);
        edit.setPadding(pl, p, p, p);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.get().getResources()
                .getDimension(R.dimen.dialog_edit_text_size));
        edit.setTextColor(0xFF505050);

        Dialog dialog = CustomizedDialog.Builder(mContext,
                getResources().getString(R.string.rename) + mCurrGroupName,
                edit, new CustomizedDialog.CustomizeDialogClickListener() {
                    @Override
                    public void onPositiveClick(View v, Dialog dialog) {
                        Common.hideInputSoftWindow(dialog.getCurrentFocus());
                        dialog.dismiss();
                        if (edit.getText() != null
                                && !TextUtils.isEmpty(edit.getText().toString())) {
                            // renameGroup's count decides success. On success the button found by
                            // tag gets the new text, mCurrGroupName follows it and the fragment
                            // receives the new name with the same id.
                            long updateNum = DB.get().renameGroup(mCurrGroupId,
                                    edit.getText().toString());
                            if (updateNum > 0) {
                                Button groupView = (Button) mClassifyGroupInner
                                        .findViewWithTag(mCurrGroupId);
                                if (groupView != null) {
                                    groupView.setText(edit.getText());
                                    mCurrGroupName = edit.getText().toString();
                                    if (mFragment != null) {
                                        mFragment.changeGroup(mCurrGroupName,
                                                mCurrGroupId);
                                    }
                                    fillGroupY();
                                }
                            } else {
                                // Sync still starts after any non-empty submit, even when the
                                // rename updated nothing.
                                Common.shortToast(R.string.change_group_n);
                            }
                            // sync the group.
                            App.get().startService(
                                    SyncService.getIntent(App.get()));
                        } else {
                            Common.shortToast(R.string.cannot_empty);
                        }
                    }

                    @Override
                    public void onNegativeClick(View v, Dialog dialog) {
                        Common.hideInputSoftWindow(dialog.getCurrentFocus());
                        dialog.dismiss();
                    }
                });
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Holds the button created with id 0, which is mGroupAll once init has run.
     */
    public Button buttonAll = null;

    /**
     * 构建一些button. 其中包括All Group的相关显示
     */
    private Button createGroupButton(final long groupId,
            final String strName) {
        L.v(TAG, "createGroupButton: " + groupId + strName);
        // Each button carries its group id as a Long tag, which findViewWithTag,
        // findGroupIdByCoodinate and resetSlot read. A button starts selected when its id equals
        // mCurrGroupId. An empty name leaves the button with no text and no text colors.
        Button btn = new Button(mContext);
        btn.setGravity(Gravity.CENTER);
        btn.setMaxLines(2);
        int padding = Common.dip2px(mContext, 2);
        btn.setPadding(padding, padding, padding, padding);
        btn.setBackgroundResource(R.drawable.btn_group_bg_sel);
        if (groupId == 0) {
            buttonAll = btn;
        }
        btn.setSelected(mCurrGroupId == groupId);
        btn.setTag(groupId);
        if (!TextUtils.isEmpty(strName)) {
            ColorStateList csl = mContext.getResources().getColorStateList(
                    R.color.group_txt_color_selector);
            btn.setTextColor(csl);
            btn.setTextSize(12);
            btn.setText(strName);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button vBtn = (Button) v;
                if ((null != v) && (null != vBtn.getTag())) {
                    // The name is recorded before the branch, so the menu's rename and delete
                    // dialogs show the tapped group's name.
                    mCurrGroupName = vBtn.getText().toString();
                    if (groupId != 0
                            && groupId != Integer.MAX_VALUE) {
                        DisplayHelp.get().displayHelp(
                                mContext,
                                "contact_person_double_click_firsttime",
                                false,
                                R.drawable.contact_person_help_double_click);
                    }

                    // 再次点击当前group时显示菜单
                    if (mCurrGroupId == groupId) {
                        // Show the PopupWindow.
                        if ((mGroupPopupWindow != null)
                                && !mGroupPopupWindow.isShowing()) {
                            // A second tap on the selected button opens the menu at the bottom of
                            // the window and returns without reporting any change.
                            mGroupPopupWindow.showAtLocation(v.getRootView(),
                                    Gravity.BOTTOM, 0, 0);

                        }
                        // 设置动作。
                        if ((mCurrGroupId != 0)
                                && (mCurrGroupId != Integer.MAX_VALUE)) {
                            // Real groups get add-contacts, delete, rename and batch. all and
                            // unknown get only batch and cancel.
                            mBtnGroupAdd.setVisibility(View.VISIBLE);
                            mBtnGroupDelete.setVisibility(View.VISIBLE);
                            mBtnGroupRename.setVisibility(View.VISIBLE);
                            mBtnGroupOperation.setVisibility(View.VISIBLE);
                            mBtnGroupCancel.setVisibility(View.GONE);
                        } else {
                            mBtnGroupAdd.setVisibility(View.GONE);
                            mBtnGroupDelete.setVisibility(View.GONE);
                            mBtnGroupRename.setVisibility(View.GONE);
                            mBtnGroupOperation.setVisibility(View.VISIBLE);
                            mBtnGroupCancel.setVisibility(View.VISIBLE);
                        }

                        return;
                    } else {
                        // The old selection is searched in this whole layout, so it is found
                        // whether it is all, unknown or an inner group.
                        Button oldGroupButton = (Button) findViewWithTag(mCurrGroupId);
                        if (oldGroupButton != null) {
                            oldGroupButton.setSelected(false);
                        }
                    }

                    // The id is read from the tag, which equals groupId.
                    mCurrGroupId = ((Long) vBtn.getTag()).longValue();
                    v.setSelected(true);
                    mFragment.getSearchBar().setVisibility(View.VISIBLE);
                    if (mFragment != null) {
                        mFragment.changeGroup(vBtn.getText().toString(),
                                (Long) vBtn.getTag());
                    }
                }
            }
        });
        return btn;
    }

    /**
     * Must be called before any group tap or menu action, because those call into the fragment.
     */
    public void setContactsFragment(ContactsFragment contactsFragment) {
        mFragment = contactsFragment;
    }

    /**
     * 是否将Button全部设为clickable.
     */
    public void setButtonsClickable(boolean clickable) {
        // all, unknown and add are set directly because mButtons stays null until the first
        // fillGroupY pass. Once mButtons exists, the loop also covers the group buttons.
        mGroupAdd.setClickable(clickable);
        mGroupAll.setClickable(clickable);
        mGroupUnknown.setClickable(clickable);
        if (mButtons != null) {
            for (Button btn : mButtons) {
                btn.setClickable(clickable);
            }
        }
    }

}
