/*
 * Backs a sectioned contact list with two section lists. mOriginalData holds the full sorted data.
 * mSectionedData holds what is shown, which is either the full data or a search-filtered subset
 * holding the same contact objects. Sorting and searching run on worker threads, each working on a
 * copy made before it starts, and each job posts one message to mHandler, where the lists are
 * swapped and the view is notified. While jobs are pending, add, update and remove calls only
 * queue contact ids, and handleAsyncOperation replays them when a result is applied. Otherwise
 * those calls insert into both lists at the place the current order type (name, company, province
 * or time) dictates. Row binding adds keyword highlighting, card image loading and check-mode
 * checkboxes.
 */
package com.selnoren.scanner.cardcase;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.TouchableItemListView;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.db.accessor.SearchHelper;
import com.selnoren.scanner.fragment.contact.ContactsFragment;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.SearchResult;
import com.selnoren.scanner.task.ImageLoaderTask;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Distance;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PinyinConverter;
import com.selnoren.scanner.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter to show filtered contacts, grouped into sections
 */
public class ContactsAdapter extends SectionedBaseAdapter {
    private final static String TAG = "ContactsAdapter";
    /**
     * Section title for contacts whose key is empty or unusable. getSectionIndex finds it for an
     * empty key only when it is the first section.
     */
    private final static String UNKNOWN = "*";
    /**
     * Sections that the list view reads. Every getter, position lookup and check-state method
     * works on this list, not on the full data.
     */
    private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> mSectionedData;
    /**
     * Full sorted data. Searches restart from a copy of it, and getContactIDByScid and updateItem
     * look contacts up here, so hidden contacts are still found.
     */
    private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> mOriginalData;
    private ContactsFragment mCardsFragment;
    private TouchableItemListView mListView;
    private ProgressDialog mSortingDialog;
    /**
     * Ids queued while mMark is above zero. removeItem and updateItem keep them consistent by
     * removing an id from the other queues when it is deleted or replaced.
     */
    private ArrayList<Long> mUpdateIds;
    private ArrayList<Long> mDeleteIds;
    private ArrayList<Long> mAddIds;
    private LayoutInflater mInflater;
    /**
     * Section titles cached by getSections. Both notify methods null it, so it is only rebuilt
     * after a notify.
     */
    private String[] mSections;
    /**
     * Read when binding rows and after data swaps. Setting it does not redraw rows that are
     * already bound.
     */
    private boolean isCheckMode;
    
    /**
     * Number of background sort/filter jobs that are still pending. Each start adds one, and every
     * message the handler receives removes one. Only the result of the last outstanding job is
     * shown, though a sort always replaces the full data. While it is above zero, add, update and
     * remove calls are queued in the id lists
     * instead of touching the data.
     */
    private int mMark = 0;
    /**
     * The Handler is created without a Looper, so it runs on the thread that constructs the
     * adapter, and all data swaps happen there rather than on the workers. Each of the four
     * message cases first decrements mMark, so every job's single message balances the increment
     * made when it started.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            L.d(TAG, "hnadleMessage:");
            switch (msg.what) {
            // Sent by a FilterThread that removed nothing. Only the counter changes, and queued
            // operations are replayed once no job is left.
            case MSG_DECREASE_MARK : 
                mMark--;
                if (mMark == 0) {
                    handleAsyncOperation();
                    notifyDataSetChanged();
                }
                break;
            case MSG_SEARCH_FILTER :
                mMark--;
                // A stale filter result is dropped whenever a newer job is still pending, so only
                // the last search's result reaches the screen.
                if (mMark > 0 || !(msg.obj instanceof ArrayList<?>)) {
                    return;
                }
                mSectionedData.clear();
                mSectionedData.addAll((ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>) msg.obj);
                handleAsyncOperation();
                notifyDataSetChanged();
                if (isCheckMode) {
                    mCardsFragment.setCheckedSum();
                }
                break;
                
            // The list posted by SortThread is the full sorted data, optionally followed by a null
            // separator and then the search-filtered sections.
            case MSG_SORT : 
                mMark--;
                if (!(msg.obj instanceof ArrayList<?>)) {
                    return;
                }
                if (msg.obj instanceof ArrayList<?>) {
                    ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list = (ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>) msg.obj;
                    // indexOf(null) is -1 when no search narrowed the data. It is never 0 here,
                    // because the separator is only appended after the sorted sections when
                    // filtering removed something.
                    int index = list.indexOf(null);//search split
                    
                    mOriginalData.clear();
                    // Full data is replaced before the mMark check, so later searches and add or
                    // update calls start from the new sort even when this result is not shown.
                    mOriginalData.addAll(index > 0 ? list.subList(0, index) : list);
                    // A newer job is still pending, so only the full data is kept from this one.
                    if (mMark > 0) {
                        return;
                    }
                    mSectionedData.clear();
                    if (index > 0) {
                        // When the separator is the last element, the filter removed every contact
                        // and the shown data stays empty. For example, with list [A, B, null] the
                        // index is 2, equal to size - 1, so nothing is added.
                        if (index < list.size() - 1) {
                            mSectionedData.addAll(list.subList(index + 1, list.size()));
                        }
                    } else {
                        // Shown sections get their own lists so that filtering or adding to them
                        // does not change the section lists now held by mOriginalData. The contact
                        // objects are still shared.
                        mSectionedData.addAll(clonePairs(list));
                    }
                    
                    handleAsyncOperation();
                    notifyDataSetChanged();
                    if (isCheckMode) {
                        mCardsFragment.setCheckedSum();
                    }
                }
                
                break;
                
            case MSG_SEARCH_VOICE : //Search to jump directly to ContactDetailActivity
                mMark--;
                if (mMark > 0 || !(msg.obj instanceof ArrayList<?>)) {
                    return;
                }
                mSectionedData.clear();
                mSectionedData.addAll((ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>) msg.obj);
                handleAsyncOperation();
                notifyDataSetChanged();
                // A voice search that leaves exactly one contact in one section opens its detail
                // screen directly, passing that contact's SyncCid as the contact_scid extra. This
                // happens after the data swap and notify.
                if (mSectionedData.size() == 1 && mSectionedData.get(0).second.size() == 1) {
                    Intent intent = new Intent(mCardsFragment.getActivity(), ContactDetailActivity.class);
                    intent.putExtra("contact_scid", mSectionedData.get(0).second.get(0).SyncCid);
                    mCardsFragment.getActivity().startActivity(intent);
                }
                if (isCheckMode) {
                    mCardsFragment.setCheckedSum();
                }
                break;
                
            default :
                L.e(TAG, "WTF!!!");
            }
            L.d(TAG, "handle END");
        }
      };
    
    /**
     * Voice search over the full data, keeping contacts whose spoken name is close enough to the
     * keyword.
     */
    private class VoiceFilterThread extends Thread {
        private String mKeyword;
        private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> mList;
        
        public VoiceFilterThread(String keyword) {
            mKeyword = keyword; 
            // The copy is made in the constructor, on the caller's thread, so the worker never
            // reads mOriginalData while the handler may be replacing it.
            mList = clonePairs(mOriginalData);
        }
        
        @Override
        public void run() {
            // When nothing was filtered out, the full data is shown.
            filterByVoice(mKeyword, mList);
            // The filtered copy is posted even when nothing was removed, and the handler drops it
            // if a newer job is pending.
            Message.obtain(mHandler, MSG_SEARCH_VOICE, mList).sendToTarget();
        }
    }
    
    /**
     * Sorts a flat contact list into sections and, if a search keyword is active, also filters a
     * copy of the result in the same job.
     */
    private class SortThread extends Thread {
        private ArrayList<SearchResult.SearchContactVO> mVos;
        private SearchHelper.SearchOrderType mType;
        private boolean isVoiceSearch;
        private String mKeyword;
        
        /**
         * Keyword, search kind and order type are read here on the caller's thread, so a change to
         * them after start does not affect this job. The worker sorts vos in place.
         */
        public SortThread(ArrayList<SearchResult.SearchContactVO> vos) {
            mVos = vos;
            isVoiceSearch = mCardsFragment.isVoiceSearch();
            mKeyword = mCardsFragment.getKeywords();
            mType = mCardsFragment.getSearchFilter().getSearchOrderType();
        }
        
        @Override
        public void run() {
            L.d(TAG, "sort RUN");
            Message msg = Message.obtain(mHandler, MSG_SORT);
            
            ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> sortedData = null;
            switch (mType) {
            case ByName :
                sortedData = sortByName(mVos);
                break;
            case ByCompany :
                sortedData = sortByCompany(mVos);
                break;
            case ByCallerLoc :
                sortedData = sortByCallerloc(mVos);
                break;
            default :
                sortedData = sortByTime(mVos);
            }
            
            // With a keyword set, the sorted sections are kept whole for mOriginalData and a
            // filtered copy becomes the shown data. When the filter removed nothing, no separator
            // is added and the handler shows the full data.
            if (!TextUtils.isEmpty(mKeyword)) { //Search after sort
                ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> shownData = clonePairs(sortedData);
                if (isVoiceSearch) {
                    if (filterByVoice(mKeyword, shownData)) {
                        sortedData.add(null); //Split, original data & showned data
                        sortedData.addAll(shownData);
                    }
                } else {
                    if (filterKeyword(mKeyword, shownData)) {
                        sortedData.add(null); //Split, original data & showned data
                        sortedData.addAll(shownData);
                    }
                }
            }
            
            msg.obj = sortedData;
            msg.sendToTarget();
            L.d(TAG, "run finished");
        }
    }
    
    /**
     * Keyword filter over a copy given by the caller. It is used both by doSearch, which passes a
     * copy of the full data, and by evolutionSearch, which passes a copy of the shown data.
     */
    private class FilterThread extends Thread {
        private String mKeyword;
        private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> mList;
        private boolean checkChanged;
        
        public FilterThread(String keyword, ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list, boolean checkChange) {
            mKeyword = keyword;
            mList = list;
            checkChanged = checkChange;
        }
        
        @Override
        public void run() { 
            boolean isChanged = filterKeyword(mKeyword, mList);
            L.i(TAG, "FilterThread");
            // With checkChanged set and nothing removed, the shown data already matches, so only
            // the counter is decremented and the view keeps its rows.
            if (!isChanged && checkChanged) {
                mHandler.sendEmptyMessage(MSG_DECREASE_MARK);
            } else {
                Message.obtain(mHandler, MSG_SEARCH_FILTER, mList).sendToTarget();
            }
        }
    }

    /**
     * Message what codes. Each worker posts exactly one of MSG_DECREASE_MARK, MSG_SORT,
     * MSG_SEARCH_FILTER or MSG_SEARCH_VOICE.
     */
    private static final int MSG_DECREASE_MARK = 1;
    private static final int MSG_SORT = 2;
    private static final int MSG_SEARCH_FILTER = 3;
    private static final int MSG_SEARCH_VOICE = 4;

    /**
     * Row views stored as the row's tag. performCheckChange and updateItem recognise contact rows
     * by this tag type.
     */
    public class ViewHolder {
        public ImageView img;
        public TextView name;
        public TextView orgCompany;
        public TextView orgTitle;
        public RelativeLayout root;
        public CheckBox check;
    }

    /**
     * The adapter starts with empty data. The sorting dialog is built here with a fixed message
     * and cannot be cancelled.
     */
    public ContactsAdapter(ContactsFragment cardsFragment, TouchableItemListView listView) {
        mCardsFragment = cardsFragment;
        mSectionedData = new ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>();
        mOriginalData = new ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>();
        mInflater = LayoutInflater.from(cardsFragment.getActivity());
        mListView = listView;
        mUpdateIds = new ArrayList<Long>();
        mDeleteIds = new ArrayList<Long>();
        mAddIds = new ArrayList<Long>();
        mSortingDialog = new ProgressDialog(cardsFragment.getActivity());
        mSortingDialog.setMessage(cardsFragment.getString(R.string.sorting));
        mSortingDialog.setCancelable(false);
        L.v(TAG, "ContactsAdapter In CONSTRUCTOR");
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Clearing the cache makes the next getSections call rebuild the titles from the current
        // mSectionedData.
        mSections = null;//重置section
        super.notifyDataSetChanged();
        L.d(TAG, "notifyDataSetChanged: " + getCount());
    }

    @Override
    public void notifyDataSetInvalidated() {
        mSections = null;
        super.notifyDataSetInvalidated();
    }

    /**
     * Out-of-range section or position values give null instead of throwing. getItemId maps that
     * null to -1.
     */
    @Override   
    public SearchResult.SearchContactVO getItem(int section, int position) {
        SearchResult.SearchContactVO vo = null;
        if (section >= 0 && section < mSectionedData.size()) {
            Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = mSectionedData.get(section);
            if (position >= 0 && position < pair.second.size()) {
                vo = pair.second.get(position);
            }
        }
        return vo;
    }
    
    @Override
    public long getItemId(int section, int position) {
        SearchResult.SearchContactVO vo = getItem(section, position);
        return vo == null ? -1 : vo.ContactId;
    }

    /**
     * Built lazily from the section titles. A change to mSectionedData without a notify leaves the
     * old titles in place.
     */
    @Override   
    public String[] getSections() {
        if (mSections == null) {
            mSections = new String[mSectionedData.size()];
            for (int i = 0; i < mSectionedData.size(); i++) {
                mSections[i] = mSectionedData.get(i).first;
            }
        }
        return mSections;
    }  

    @Override
    public int getSectionCount() {
        return mSectionedData.size();
    }

    /**
     * There is no bounds check, so an invalid section throws IndexOutOfBoundsException, unlike
     * getItem.
     */
    @Override
    public int getCountForSection(int section) {
        return mSectionedData.get(section).second.size();
    }
    
    /**
     * Subtracts one row per section header from getCount. getShownIds and getShownCids size their
     * arrays with this value, so it has to equal the number of shown contacts.
     */
    public int getItemCount() {
        return getCount() - getSectionCount();
    }

    /**
     * Titles are shown on one line and shortened in the middle, so long company or province names
     * keep both their start and their end.
     */
    @Override   
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contacts_list_header, null);
        }
        TextView txt = (TextView) convertView.findViewById(R.id.cpi_title);
        txt.setSingleLine(true);
        txt.setEllipsize(TextUtils.TruncateAt.MIDDLE);//省略号设为在中间
        txt.setText(mSectionedData.get(section).first);
        return convertView;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // The flat position is turned into an index within the section by the inherited
        // getRelativePositionInSection. A null contact means the positions and the data disagree,
        // and this throws instead of binding an empty row.
        SearchResult.SearchContactVO vo = getItem(section, getRelativePositionInSection(position));
        if (vo == null) {
            throw new NullPointerException("vo CANNOT BE NULL! " + position + "@" + section);
        }
        ViewHolder vh;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_person_item, null);
            vh = new ViewHolder();
            vh.name = (TextView) convertView.findViewById(R.id.cpi_name);
            vh.orgCompany = (TextView) convertView.findViewById(R.id.cpi_company);
            vh.orgTitle = (TextView) convertView.findViewById(R.id.cpi_org_title);
            vh.img = (ImageView) convertView.findViewById(R.id.cpi_img);
            vh.check = (CheckBox) convertView.findViewById(R.id.cpi_checkbox);
            vh.root = (RelativeLayout) convertView.findViewById(R.id.cpi_content);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        
        // During a group animation the image is neither reset nor loaded, so the row keeps
        // whatever bitmap it already shows.
        if (!mCardsFragment.isGroupAnimating) {
            vh.img.setImageResource(R.drawable.def_portrait);
        }
        // The image's tag is the contact id. The image callback and getItemViewByContactId find
        // the row through findViewWithTag, so a recycled row stops matching its former contact.
        vh.img.setTag(vo.ContactId);
        
        highLight(vh.name, vo.Name);
        highLight(vh.orgCompany, vo.OrgCompany);
        highLight(vh.orgTitle, vo.OrgTitle);
        
        // A load is started on each bind of a row that has a front card image. The result is
        // applied only if a view with this tag is still present.
        if (!TextUtils.isEmpty(vo.FrontCardImg) && !mCardsFragment.isGroupAnimating) {
            new ImageLoaderTask(mImageLoadListener).execute(vo.FrontCardImg, vo.ContactId);
        }
        if (isCheckMode) {
            vh.check.setVisibility(View.VISIBLE);
            vh.check.setChecked(vo.isChecked);
        } else {
            vh.check.setVisibility(View.GONE);
        }
        return convertView;
    }
    
    /**
     * Only image views carry contact-id tags in this adapter. The match's direct parent is
     * returned, or null when the contact has no visible row.
     */
    public View getItemViewByContactId(long contactId) {
        View v = mListView.findViewWithTag(contactId); 
        return v instanceof ImageView ? (View) v.getParent() : null;
    }
    
    /**
     * Views whose tag is not a ViewHolder, such as section headers, are ignored.
     */
    public void performCheckChange(View view, boolean isChecked) {
        Object obj = view.getTag();
        if (obj != null && obj instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) obj;
            vh.check.setChecked(isChecked);
        }
    }
    
    /**
     * Marks every shown contact as checked. Contacts hidden by a search are not touched.
     */
    public void allItemChecked() {
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                vo.isChecked = true;
            }
        }
        
        // Child indexes cover only visible rows. Header views carry no ViewHolder and are ignored.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            performCheckChange(mListView.getChildAt(i), true);
        }
    }
    
    /**
     * Clears checks on shown contacts only, then updates the visible checkboxes the same way
     * allItemChecked does.
     */
    public void noneItemChecked() {
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                vo.isChecked = false;
            }
        }
        
        for (int i = 0; i < mListView.getChildCount(); i++) {
            performCheckChange(mListView.getChildAt(i), false);
        }
    }
    
    /**
     * Index among shown contacts, with headers not counted. For sections A {x, y} and B {z}, z is
     * at 2. An empty syncCid throws, and an unknown one gives -1.
     */
    public int getPosition(String syncCid) {
        if (TextUtils.isEmpty(syncCid)) {
            throw new IllegalArgumentException("sync cid can'SearchContactVO be null");
        }
        
        int pos = 0;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (syncCid.equals(vo.SyncCid)) {
                    return pos;
                }
                pos++;
            }
        }
        return -1;
    }
    
    /**
     * Like getPosition, but each header takes a row before its contacts. For A {x, y} and B {z},
     * the rows are header 0, x 1, y 2, header 3, z 4, so z gives 4.
     */
    public int getPositionWithSection(String syncCid) {
        if (TextUtils.isEmpty(syncCid)) {
            throw new IllegalArgumentException("sync cid can'SearchContactVO be null");
        }
        
        int pos = 0;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            pos++;
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (syncCid.equals(vo.SyncCid)) {
                    return pos;
                }
                pos++;
            }
        }
        return -1;
    }
    
    /**
     * Same flat counting as getPosition(String), matched by ContactId. It has no argument check
     * and gives -1 when nothing matches.
     */
    public int getPosition(long contactId) {
        int pos = 0;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (contactId == vo.ContactId) {
                    return pos;
                }
                pos++;
            }
        }
        return -1;
    }
    
    /**
     * Counts header rows like getPositionWithSection. Ids of zero or below give -1 without a
     * search.
     */
    public int getPostionWithSection(long contactId) {
        if (contactId <= 0) {
            return -1;
        }
        int pos = 0;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            pos++;
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (contactId == vo.ContactId) return pos;
                pos++;
            }
        }
        return -1;
    }
    
    /**
     * Searches only the shown data, so a contact hidden by a search gives null.
     */
    public String getScidByContactId(long contactId) {
        if (contactId > 0) {
            for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
                for (SearchResult.SearchContactVO vo : pair.second) {
                    if (contactId == vo.ContactId) return vo.SyncCid;
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Searches the full data and skips null sections, null contacts and contacts without a
     * SyncCid. The first match wins.
     */
    public long getContactIDByScid(String scid){
    	if(TextUtils.isEmpty(scid)){
    		return -1;
    	}
    	for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mOriginalData) {
    		if(pair == null || pair.second == null) continue;
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (vo == null  || vo.SyncCid == null) continue;
                if(vo.SyncCid.equals(scid)) return  vo.ContactId;
            }
        }
    	return -1;
    }

    /**
     * Re-sorts the current full data, usually after the order type changed.
     */
    public void doSort() {
        if (mOriginalData.isEmpty()) {
            return;
        }
        // The worker sorts this flat copy in place, so the section lists in mOriginalData keep
        // their order until the result replaces them.
        ArrayList<SearchResult.SearchContactVO> vos = toArrayList(mOriginalData);
        // The list is emptied while sorting, and mOriginalData keeps the old data until MSG_SORT
        // arrives.
        mSectionedData.clear();
        notifyDataSetChanged();
        
        L.d(TAG,"doSort :" + vos.size());
        // The counter is raised before the thread starts, so any add, update or remove during the
        // sort is queued, and the handler's decrement balances it.
        mMark++;
        new SortThread(vos).start();
    }

    /**
     * Drops any search by showing a fresh copy of the full data. mMark is not changed, so a
     * pending search result can still replace it.
     */
    public void reverse() {
        L.i(TAG, "reverse");
        mSectionedData = clonePairs(mOriginalData);
        notifyDataSetChanged();
        mCardsFragment.setCheckedSum();
    }

    /**
     * Both kinds of search start from a copy of the full data, so a new keyword is never narrowed
     * by the previous one. With no data, nothing starts and mMark stays unchanged.
     */
    public void doSearch(String keyword) {
        L.d(TAG, "doSearch: " + keyword);
        if (mOriginalData.isEmpty()) {
            return;
        }
        mMark++;
        if (mCardsFragment.isVoiceSearch()) {
            new VoiceFilterThread(keyword).start();
        } else {
            new FilterThread(keyword, clonePairs(mOriginalData), false).start();
        }
    }
    
    /**
     * 添加一个item
     * @param contactId 数据表中的_id字段
     */
    public boolean addItem(long contactId) {
        if (contactId <= 0) {
            return false;
        }
        // While jobs are pending, the id is queued once and false is returned. The contact is
        // added later by handleAsyncOperation.
        if (mMark > 0) {
            if (!mAddIds.contains(contactId)) {
                mAddIds.add(contactId);
            }
        } else {
            // The contact is looked up with getContact. A missing record returns false and changes
            // nothing.
            Contact c = DB.get().getContact(contactId);
            if (c != null) {
                SearchResult.SearchContactVO vo = SearchResult.SearchContactVO.fromContact(c);
                String keyword = mCardsFragment.getKeywords();
                boolean isAddToShownData = true;
                // The new contact joins the shown data only if it passes the active search. Voice
                // search uses the same 0.75 pinyin similarity as filterByVoice, and keyword search
                // uses the same Content substring test as filterKeyword.
                if (!TextUtils.isEmpty(keyword)) {
                    if (mCardsFragment.isVoiceSearch()) {
                        isAddToShownData = Distance.get().calculateSimilarityBetweenStrings(PinyinConverter.cnToSpell(keyword),
                                PinyinConverter.cnToSpell(vo.Name)) >= 0.75;
                    } else {
                        isAddToShownData = vo.Content.contains(keyword);
                    }
                }
                // The view is not notified here. Each handler path that runs handleAsyncOperation
                // notifies right after it, and direct callers get no notify from this method.
                return addItem(vo, isAddToShownData);
            }
            return false;
        }
        return false;
    }
    
    /**
     * Picks the insertion rule from the fragment's current order type, which is expected to match
     * the order the data was last sorted in. The same contact object goes into both lists.
     */
    private boolean addItem(SearchResult.SearchContactVO vo, boolean isAddToShownData) {
        switch (mCardsFragment.getSearchFilter().getSearchOrderType()) {
        case ByName :
            addItemOrderByName(vo, isAddToShownData);
            break;
        case ByCompany :
            addItemOrderByCompany(vo, isAddToShownData);
            break;
        case ByCallerLoc :
            addItemOrderByCallerloc(vo, isAddToShownData);
            break;
        default :
            addItemOrderByTime(vo, isAddToShownData);
        }
        return true;
    }
    
    /**
     * The section title is the time label of the contact. A new section is placed by the time of
     * each section's first contact, and a contact joining an existing section is placed by its own
     * time.
     */
    private void addItemOrderByTime(SearchResult.SearchContactVO vo, boolean addToShown) {
        String section = TimeUtil.millsToString(vo.Time);
        int index = getSectionIndex(mOriginalData, section);
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair;
        if (index < 0) {
            // For example, sections whose first contacts have times 300, 200 and 100 give index 2
            // for time 150, so the new section goes between 200 and 100.
            index = getSectionDestIndex(mOriginalData, vo.Time);
            pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(section, new ArrayList<SearchResult.SearchContactVO>());
            pair.second.add(vo);
            mOriginalData.add(index, pair);
        } else {
            addItemToSectionOrderByTime(mOriginalData.get(index).second, vo);
        }
        
        // When addToShown is false, only the full data gains the contact, and it appears once the
        // search is cleared or redone.
        if (addToShown) {
            index = getSectionIndex(mSectionedData, section);
            if (index < 0) {
                index = getSectionDestIndex(mSectionedData, vo.Time);
                pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(section, new ArrayList<SearchResult.SearchContactVO>());
                pair.second.add(vo);
                mSectionedData.add(index, pair);
            } else {
                addItemToSectionOrderByTime(mSectionedData.get(index).second, vo);
            }
        }
    }
    
    /**
     * Sections are keyed by the exact company string. An empty company matches an UNKNOWN section
     * only when that section comes first.
     */
    private void addItemOrderByCompany(SearchResult.SearchContactVO vo, boolean addToShown) {
        int index = getSectionIndex(mOriginalData, vo.OrgCompany);
        if (index < 0) {
            addToNewSectionOrderByCompany(mOriginalData, vo);
        } else {
            addItemToSectionOrderByName(mOriginalData.get(index).second, vo);
        }
        
        if (addToShown) { //同步到mSectionedData
            index = getSectionIndex(mSectionedData, vo.OrgCompany);
            if (index < 0) {
                addToNewSectionOrderByCompany(mSectionedData, vo);
            } else {
                addItemToSectionOrderByName(mSectionedData.get(index).second, vo);
            }
        }
    }
    
    /**
     * The section key is the first pinyin letter of the name, or UNKNOWN. Within a section,
     * contacts are placed by compareByString on their names.
     */
    private void addItemOrderByName(SearchResult.SearchContactVO vo, boolean addToShown) {
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair;
        String first = getFirstCharPinyin(vo.Name);
        if (TextUtils.isEmpty(first)) {
            first = UNKNOWN;
        }
        int index = getSectionIndex(mOriginalData, first);
        if (index < 0) {
            // '*' compares below 'A' to 'Z', so a new UNKNOWN section lands at index 0, where
            // getSectionIndex looks for it.
            index = getSectionDestIndex(mOriginalData, first);
            pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(first, new ArrayList<SearchResult.SearchContactVO>());
            pair.second.add(vo);
            mOriginalData.add(index, pair);
        } else {
            addItemToSectionOrderByName(mOriginalData.get(index).second, vo);
        }
        
        if (addToShown) { //同步到mSectionedData
            index = getSectionIndex(mSectionedData, first);
            if (index < 0) {
                index = getSectionDestIndex(mSectionedData, first);
                pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(first, new ArrayList<SearchResult.SearchContactVO>());
                pair.second.add(vo);
                mSectionedData.add(index, pair);
            } else {
                addItemToSectionOrderByName(mSectionedData.get(index).second, vo);
            }
        }
    }
    
    /**
     * Sections are keyed by province. Placement of a new section follows the order of the province
     * array, see addToNewSectionOrderByCallerloc.
     */
    private void addItemOrderByCallerloc(SearchResult.SearchContactVO vo, boolean addToShown) {
        int index = getSectionIndex(mOriginalData, vo.Province);
        if (index < 0) {
            addToNewSectionOrderByCallerloc(mOriginalData, vo);
        } else {
            addItemToSectionOrderByName(mOriginalData.get(index).second, vo);
        }
        
        if (addToShown) {
            index = getSectionIndex(mSectionedData, vo.Province);
            if (index < 0) {
                addToNewSectionOrderByCallerloc(mSectionedData, vo);
            } else {
                addItemToSectionOrderByName(mSectionedData.get(index).second, vo);
            }
        }
    }
    
    /**
     * @return 0 排序，1 只改变view即可，-1 啥都没干
     */
    public int updateItem(long oldId, long contactId) {
        L.d(TAG, "updateItem: " + contactId);
        L.d(TAG, "updateItem oldId: " + oldId);
        // Ids of zero or below are rejected. A positive oldId different from contactId means the
        // record was replaced under a new id.
        if (oldId <= 0 || contactId <= 0) {
            return -1;
        }
        if (mMark > 0) {
            // A replaced record is queued as a delete of the old id plus an add of the new one,
            // and any earlier queued add or update of the old id is dropped.
            if (oldId != contactId) {
                if (!mDeleteIds.contains(oldId)) {
                    mDeleteIds.add(oldId);
                }
                mAddIds.remove(Long.valueOf(oldId));
                mUpdateIds.remove(Long.valueOf(oldId));
                mAddIds.add(contactId);
            } else {
                // An update is queued only if the id is in no queue. A queued add reloads the
                // record anyway, and a queued delete removes it.
                if (!mUpdateIds.contains(contactId) && !mDeleteIds.contains(contactId) && !mAddIds.contains(contactId)) {
                    mUpdateIds.add(contactId);
                }
            }
        } else {
            // The record must already be in the full data, and the new record must load. Otherwise
            // -1 is returned with nothing changed.
            SearchResult.SearchContactVO voOriginal = getVOById(oldId, mOriginalData);
            L.d(TAG, "voOriginal: " + voOriginal);
            if (voOriginal == null) return -1;
            Contact contact = DB.get().getContact(contactId);
            if (contact == null) return -1;
            SearchResult.SearchContactVO newVO = SearchResult.SearchContactVO.fromContact(contact);
            L.d(TAG, "newVO: " + newVO);
            String section = getItemSection(voOriginal);
            String newSection = getItemSection(newVO);
            // Only a change of section title matters here. A change within the same section
            // updates the contact object in place and does not move it within its section.
            boolean isSectionChanged = !section.equals(newSection);
            L.d(TAG, "isSectionChanged: " + isSectionChanged);
            SearchResult.SearchContactVO voShown = getVOById(oldId, mSectionedData);
            // The shown data normally holds the same object as the full data, because clonePairs
            // copies lists, not contacts. The two differ only when the contact is not shown.
            if (voShown != voOriginal) {
                L.d(TAG, "voShown: " + voShown);
            }

            // A hidden contact is updated silently. On a section change it is removed from the
            // full data and re-added to the full data only, and -1 tells the caller that nothing
            // visible changed.
            if (voShown == null) { //搜索显示板中不存在
                if (!isSectionChanged) {
                    voOriginal.set(newVO);
                } else {
                    removeItemData(oldId, mOriginalData);
                    addItem(newVO, false);
                }
                return -1;
            } else {
                View view = getItemViewByContactId(oldId);
                if (!isSectionChanged) {
                    voShown.set(newVO);

                    if (view != null && view.getTag() instanceof ViewHolder) {
                        L.d(TAG, "updateItem View NOT NULL");
                        ViewHolder holder = (ViewHolder) view.getTag();

                        // The row is retagged with the new id, so image loads and later lookups by
                        // contactId find this row.
                        holder.img.setTag(contactId);
                        holder.check.setChecked(voShown.isChecked);
                        highLight(holder.name, voShown.Name);
                        highLight(holder.orgCompany, voShown.OrgCompany);
                        highLight(holder.orgTitle, voShown.OrgTitle);
                    }
                    return 1;
                } else {
                    // When a shown contact changes section, the data is not touched here.
                    // Returning 0 leaves the move to a re-sort by the caller.
                    return 0;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Linear search that skips null sections and contacts. Ids of zero or below, and null or empty
     * lists, give null.
     */
    private SearchResult.SearchContactVO getVOById(long contactId, ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list) {
        if (contactId <=0 || list == null || list.isEmpty()) {
            return null;
        }
        L.d(TAG, "getVOById: " + list.size());
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : list) {
            if (pair == null || pair.second == null) continue;
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (vo == null) continue;
                if (vo.ContactId == contactId) return vo;
            }
        }
        return null;
    }
    
    /**
     * 删除一个item
     */
    public int removeItem(long contactId) {
        // The result is -1 when nothing was removed or the removal was queued, 0 when the contact
        // was removed from the full data only, and 1 when it was removed from the shown data too,
        // which also notifies the view.
        int result = -1;
        if (contactId <= 0) { 
            return result;
        }

        // Queued removals cancel any queued add or update of the same id, so the replay does not
        // bring the contact back.
        if (mMark > 0) {
            if (!mDeleteIds.contains(contactId)) {
                mDeleteIds.add(contactId);
            }
            mUpdateIds.remove(Long.valueOf(contactId));
            mAddIds.remove(Long.valueOf(contactId));
        } else {
            if (removeItemData(contactId, mOriginalData)) {
                result++;
                if (removeItemData(contactId, mSectionedData)) {
                    result++;
                    notifyDataSetChanged();
                }
            }
        }
        return result;
    }
    
    /**
     * Removes the first contact with this id and drops its section once it is empty. It returns
     * whether anything was removed.
     */
    private boolean removeItemData(long contactId, ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list) {
        boolean isRemoved = false;
        if (contactId <= 0 || list == null) {
            return isRemoved;
        }
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : list) {
            if (pair == null || pair.second == null) continue;
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (vo == null) continue;
                if (vo.ContactId == contactId) {
                    pair.second.remove(vo);
                    if (pair.second.isEmpty()) {
                        list.remove(pair);
                    }
                    isRemoved = true;
                    // Leaving both loops right after removing avoids continuing a for-each loop
                    // over lists that were just modified, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
            if (isRemoved) break;
        }

        return isRemoved;
    }
    
    /**
     * New outer and section lists with the same titles and contact objects. Filters can then
     * remove entries from the copy, while check state and set() updates stay visible in both
     * lists.
     */
    private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> clonePairs(List<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list) {
        ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> newPairs = new ArrayList<Pair<String,ArrayList<SearchResult.SearchContactVO>>>();
        //影子复制
        Pair<String, ArrayList<SearchResult.SearchContactVO>> group;
        ArrayList<SearchResult.SearchContactVO> vos;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : list) {
            vos = new ArrayList<SearchResult.SearchContactVO>(pair.second);
            group = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(pair.first, vos);
            newPairs.add(group);
        }
        return newPairs;
    }
    
    /**
     * Flattens sections in their current order and skips null sections, such as the separator used
     * by SortThread.
     */
    private ArrayList<SearchResult.SearchContactVO> toArrayList(ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list) {
        ArrayList<SearchResult.SearchContactVO> result = new ArrayList<SearchResult.SearchContactVO>();
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : list) {
           if (pair == null || pair.second == null) continue;
           result.addAll(pair.second);
        }
        return result;
    }
    
    /**
     * Narrows the current shown data, for example as a keyword grows, instead of refiltering the
     * full data. Unlike doSearch, it runs even when the data is empty.
     */
    public void evolutionSearch(String keyword) {
        L.d(TAG, "evolutionSearch " + keyword);
        mMark++;
        new FilterThread(keyword, clonePairs(mSectionedData), true).start();
    }
    
  //加载图片的回调函数
    private ImageLoaderTask.OnImageLoadListener mImageLoadListener = new ImageLoaderTask.OnImageLoadListener() {
        @Override
        public void onImageLoad(Object tag, Bitmap b) {
            // The lookup uses the tag given to ImageLoaderTask. If the row was rebound to another
            // contact, the tag no longer matches and the bitmap is discarded.
            View view = mListView.findViewWithTag(tag);
            if (view == null || !(view instanceof ImageView)) {
                return;
            }
            
            ImageView img = (ImageView) view;
          //如果图片为空
            if (b != null && !b.isRecycled()) {
                img.setImageBitmap(b);
            } else {
                img.setImageResource(R.drawable.def_portrait);
            }
        }
        
    };

    /**
     * Shares the same listener, so other callers' loads are applied by matching tags in this list
     * view.
     */
    public ImageLoaderTask.OnImageLoadListener getImageLoadListener() {
        return mImageLoadListener;
    }

  /**
   * Unlike doSort, the shown rows stay until the sorted result arrives. The worker sorts the given
   * list in place.
   */
  public void reset(ArrayList<SearchResult.SearchContactVO> list) {
        mMark++;
        new SortThread(list).start();
    }
    
    
    /**
     * Empties both lists without notifying the view and without touching mMark or the id queues.
     */
    public void clear() {
        mSectionedData.clear();
        mOriginalData.clear();
    }

    public boolean isCheckMode() {
        return isCheckMode;
    }

    /**
     * Only changes the flag. Checkbox visibility follows when rows are next bound.
     */
    public void setCheckMode(boolean isCheckMode) {
        this.isCheckMode = isCheckMode;
    }
    
    /**
     * Only shown contacts are considered, so checked contacts hidden by a search are left out.
     */
    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (vo.isChecked) ids.add(vo.ContactId);
            }
        }
        return ids;
    }
    
    public int getCheckedSum() {
        int sum = 0;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                if (vo.isChecked) {
                    sum++;
                }
            }
        }
        return sum;
    }
    
    /**
     * Ids are in display order, without header rows.
     */
    public long[] getShownIds() {
        long[] ids = new long[getItemCount()];
        int index = 0;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                ids[index++] = vo.ContactId;
            }
        }
        return ids;
    }
    
    /**
     * Same order and sizing as getShownIds, but collects SyncCid values, which may be null.
     */
    public String[] getShownCids() {
        String[] cids = new String[getItemCount()];
        int index = 0;
        for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pair : mSectionedData) {
            for (SearchResult.SearchContactVO vo : pair.second) {
                cids[index++] = vo.SyncCid;
            }
        }
        return cids;
    }
    
    /**
     * @param vo
     * @return 搜索时序所在条目段名
     */
    private String getItemSection(SearchResult.SearchContactVO vo) {
        // The section title a contact would get under the current order type. updateItem only
        // compares two of these, so both sides are computed the same way.
        if (vo == null) return null;
        String section = null;
        switch (mCardsFragment.getSearchFilter().getSearchOrderType()) {
        case ByName : 
            section = String.valueOf(vo.NameFirstChar);
            break;
        case ByCompany : 
            section = TextUtils.isEmpty(vo.OrgCompany) ? UNKNOWN : vo.OrgCompany;
            break;
        case ByCallerLoc :
            section = TextUtils.isEmpty(vo.Province) ? UNKNOWN : vo.Province;
            break;
        default :
            section = TimeUtil.millsToString(vo.Time);
        }
        return section;
    }
    
    /**
     * Empty text clears the view, so a reused row does not keep an old value.
     */
    private void highLight(TextView view, String txt) {
        if (TextUtils.isEmpty(txt)) {
            view.setText("");
            return;
        }
        String keywords = mCardsFragment.getKeywords();
        if (TextUtils.isEmpty(keywords)) {
            view.setText(txt);
        } else {
            // Both the text and the keyword are HTML-encoded before replacing, so markup
            // characters in contact data display as text and the keyword still matches the encoded
            // text. For example, "A&B Co" with keyword "B" becomes "A&amp;<font
            // color='red'>B</font> Co". Matching is case-sensitive and marks every occurrence.
            String style = "<font color='red'>" + TextUtils.htmlEncode(keywords) + "</font>"; 
            txt = TextUtils.htmlEncode(txt).replace(TextUtils.htmlEncode(keywords), style);
            view.setText(Html.fromHtml(txt));
        }
    }

    /**
     * @return 名称匹配的段的下标，未找到为-1；名称为空时匹配开头的未知段
     */
    private int getSectionIndex(ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list, String str) {
        // Titles are compared ignoring case.
        if (list == null) return -1;
        if (!TextUtils.isEmpty(str)) {
            for (int i = 0; i < list.size(); i++) {
                if (str.equalsIgnoreCase(list.get(i).first)) {
                    return i;
                }
            }
        } else {
            if (!list.isEmpty() && UNKNOWN.equals(list.get(0).first)) 
                return 0;
        }
        
        return -1;
    }
    
    /**
     * Binary search for the insertion point among titles sorted with String.compareTo. It returns
     * -1 on an exact match, so callers use it only after getSectionIndex found none. For example,
     * titles [*, A, C] give 2 for "B".
     */
    private int getSectionDestIndex(ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list, String str) {
        if (list == null || list.isEmpty()) return 0;
        
        String part;
        int cmp;
        int low = 0;
        int high = list.size() - 1;
        int mid;
        while (low <= high) {
            mid = (low + high) / 2;
            part = list.get(mid).first;
            cmp = str.compareTo(part);
            if (cmp > 0) {
                low = mid + 1;
            } else if (cmp < 0) {
                high = mid - 1;
            } else {
                return -1;
            }
        }
        return low;
    }
    
    /**
     * Sections are ordered by descending time of their first contact. It returns -1 for a null
     * list or when a section's first contact has exactly this time.
     */
    private int getSectionDestIndex(ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list, long time) {
        if (list == null) {
            return -1;
        }
        if (list.isEmpty()) {
            return 0;
        }
        long part;
        long diff;
        int low = 0;
        int high = list.size() - 1;
        int mid;
        while (low <= high) {
            mid = (low + high) / 2;
            part = list.get(mid).second.get(0).Time;
            diff = time - part;
            if (diff < 0) {
                low = mid + 1;
            } else if (diff > 0) {
              high = mid - 1;
            } else {
                return -1;
            }
        }
        return low;
    }
    
    /**
     * Province sections follow the order of R.array.provinces. The new section goes after every
     * existing section with an earlier province, and after a leading UNKNOWN section. With the
     * array [P0, P1, P2] and data [*, P0, P2], a new P1 section goes to index 2. Provinces not in
     * the array join the leading UNKNOWN section, which is created at index 0 if missing.
     */
    private void addToNewSectionOrderByCallerloc(ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> data,
            SearchResult.SearchContactVO vo) {
        // The province order comes from the string array resource, read again on each call.
        List<String> list = Arrays.asList(mCardsFragment.getResources().getStringArray(R.array.provinces));
        String province = vo.Province;
        int index = list.indexOf(province);
        int section = 0;
        if (index >= 0) {
            for (Pair<String, ArrayList<SearchResult.SearchContactVO>> pairSection : data) {
                int temp = list.indexOf(pairSection.first);
                // Sections not in the array, including UNKNOWN, are not counted, which is why a
                // leading UNKNOWN section is added separately below.
                if (temp >= 0 && temp < index) section++;
            }
            if (!data.isEmpty() && data.get(0).first.equals(UNKNOWN)) {
                section++;
            }
        } else {
            province = UNKNOWN; //不在省份列表中则当做未知处理
            if (!data.isEmpty() && data.get(0).first.equals(UNKNOWN)) {
                addItemToSectionOrderByName(data.get(0).second, vo);
                return;
            }
        }
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(province, new ArrayList<SearchResult.SearchContactVO>());
        pair.second.add(vo);
        data.add(section, pair);
    }
    
    /**
     * Inserts a new company section. Titles with no leading letter come first, and the rest are
     * grouped by their first pinyin letter. For example, with [*, Bank, Delta], a new "Cargo"
     * skips "*", passes "Bank" (B comes before C) and stops at "Delta", so it goes to index 2.
     */
    private void addToNewSectionOrderByCompany(ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> data, SearchResult.SearchContactVO vo) {
        String company = vo.OrgCompany;
        if (TextUtils.isEmpty(company)) {
            company = UNKNOWN;
        }
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair;
        String temp;
        String tmpFirst = getFirstCharPinyin(company);
        int index = -1;
        int lastIndex = -1;
        if (tmpFirst == null) {//公司名无首字母，从第一段开始比较
            lastIndex = 0;
        }
        // The loop looks for the first section that should follow the new company. Until the same
        // letter is reached, only first letters are compared; from then on, titles are compared
        // too.
        for (int i = 0; i < data.size(); i++) {
            pair = data.get(i);
            temp = getFirstCharPinyin(pair.first);
            if (lastIndex > -1) {//已到达同首字母的段，逐个比较公司名
                if (tmpFirst == null) {
                    if (temp != null || pair.first.compareTo(company) > 0) {
                        index = i;
                        break;
                    }
                } else if (temp.compareTo(tmpFirst) > 0 || pair.first.compareTo(company) > 0) {
                    index = i;
                    break;
                }
            } else {
                if (temp == null) {//无首字母的段，继续
                    continue;
                }
                if (temp.compareTo(tmpFirst) == 0) {//已经有了同首字母的段
                    lastIndex = i;
                } else if (temp.compareTo(tmpFirst) > 0) {
                    index = i;
                    break;
                }
            }

          
        }
        if (index < 0) {//未找到位置，则加到最后
            index = data.size();
        }
        
        pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(company, new ArrayList<SearchResult.SearchContactVO>());
        pair.second.add(vo);
        data.add(index, pair);
    }
    
    /**
     * Returns the uppercase first letter of the string, or null. A Chinese first character is
     * spelled with cnToSpell and the first character of that spelling is used. For example,
     * "apple" gives "A", while "3M", "*" and null give null.
     */
    private String getFirstCharPinyin(String str) {
        String defValueString = null;
        if (!TextUtils.isEmpty(str)) {
            if (PinyinConverter.isChinese(str.charAt(0))){
                str = PinyinConverter.cnToSpell(str.substring(0, 1)).substring(0, 1);
            }
            str = str.toUpperCase();
            if (str.charAt(0) <= 'Z' && str.charAt(0) >= 'A') {
                defValueString = str.substring(0, 1);
            }
        }
        return defValueString;
    }

    /**
     * Groups contacts by province in the order of the province array, and by name within a
     * province.
     */
    private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> sortByCallerloc(ArrayList<SearchResult.SearchContactVO> vos) {
        L.d(TAG, "sortByCallerloc");
        ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> datas = new ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>();
        String[] provinces = mCardsFragment.getResources().getStringArray(R.array.provinces);
        final HashMap<String, Integer> dictionary = new HashMap<String, Integer>(32);
        for (int i = 0; i < provinces.length; i++) {
            dictionary.put(provinces[i], i);
        }
        Collections.sort(vos, new Comparator<SearchResult.SearchContactVO>() {
            @Override
            public int compare(SearchResult.SearchContactVO o1, SearchResult.SearchContactVO o2) {
                int index1 = -1;
                if (dictionary.containsKey(o1.Province)) {
                    index1 = dictionary.get(o1.Province);
                }
                int index2 = -1;
                if (dictionary.containsKey(o2.Province)) {
                    index2 = dictionary.get(o2.Province);
                }
                // Provinces missing from the array, including null, get -1, so they sort ahead of
                // every listed province and end up as one leading UNKNOWN section.
                return index1 < index2 ? -1 : index1 > index2 ? 1 : compareByName(o1, o2);
            }
        });
        
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = null;
        String tmp = null;
        for (SearchResult.SearchContactVO vo : vos ) {
            String current = vo.Province;
            // A province that is not in the array, including null, is grouped under UNKNOWN.
            if (dictionary.get(current) == null) {
                current = UNKNOWN;
            }
            if (!current.equals(tmp)) {
                pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(current, new ArrayList<SearchResult.SearchContactVO>());
                datas.add(pair);
            }
            pair.second.add(vo);
            tmp = current;
        }
        L.d(TAG, "sortByCallerloc return");
        return datas;
    }
    
    /**
     * Orders by NameFirstChar first. On equal first chars, two empty names put the larger Time
     * first, an empty name goes before a non-empty one, and two names compare with
     * String.compareTo.
     */
    private int compareByName(SearchResult.SearchContactVO o1, SearchResult.SearchContactVO o2) {
        int result = -1;
        int compare = o1.NameFirstChar - o2.NameFirstChar;
      //英文优先
        if (compare < 0) {
            result = -1;
        } else if (compare > 0) {
            result = 1;
        } else if (TextUtils.isEmpty(o1.Name) && TextUtils.isEmpty(o2.Name)) {
            if (o1.Time < o2.Time) {
                result = 1;
            }
        } else if (!TextUtils.isEmpty(o1.Name)) {//o1名字非空
            if (TextUtils.isEmpty(o2.Name)) {//o2名字为空
                result = 1;
            } else {//都非空
                compare = o1.Name.compareTo(o2.Name);
                result = compare;
            }
        }
        return result;
    }
    /**
     * Sorts by compareByName, then starts a new section whenever the first pinyin letter of the
     * name changes.
     */
    private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> sortByName(ArrayList<SearchResult.SearchContactVO> vos) {
        L.d(TAG, "sortByName");
        ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> datas = new ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>();
        Collections.sort(vos, new Comparator<SearchResult.SearchContactVO>() {
            @Override
            public int compare(SearchResult.SearchContactVO o1, SearchResult.SearchContactVO o2) {
                return compareByName(o1, o2);
            }
        });
        
        L.d(TAG,"sortByName sort finish");
        String tmp = null;
        String current;
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = null;
        for (SearchResult.SearchContactVO vo : vos ) {//首字符不是字母时返回null
            current = getFirstCharPinyin(vo.Name);
            if (TextUtils.isEmpty(current)) {
                current = UNKNOWN;
            }
            if (!current.equals(tmp)) {
                pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(current, new ArrayList<SearchResult.SearchContactVO>());
                datas.add(pair);
            }
            pair.second.add(vo);
            tmp = current;
        }
        L.d(TAG, "sortByName return");
        return datas;
    }
    
    /**
     * 先按照拼音取一级分类
     * 再按照companyName二级
     */
    private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> sortByCompany(ArrayList<SearchResult.SearchContactVO> vos) {
        L.d(TAG, "sortByCompany");
        ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> datas = new ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>();
        // CompanyFirstChar decides first. On a tie, two empty companies fall back to
        // compareByName, an empty company goes before a non-empty one, and two companies compare
        // as strings and then by name.
        Collections.sort(vos, new Comparator<SearchResult.SearchContactVO>() {
            @Override
            public int compare(SearchResult.SearchContactVO o1, SearchResult.SearchContactVO o2) {
                int result = -1;
                int compare = o1.CompanyFirstChar - o2.CompanyFirstChar;
              //英文优先
                if (compare < 0) {
                    result = -1;
                } else if (compare > 0) {
                    result = 1;
                } else if (TextUtils.isEmpty(o1.OrgCompany) && TextUtils.isEmpty(o2.OrgCompany)) {
                  result = compareByName(o1, o2);
                } else if (!TextUtils.isEmpty(o1.OrgCompany)) {//O1 非空
                  if (TextUtils.isEmpty(o2.OrgCompany)) {//O2 空
                      result = 1;
                  } else {// 都非空
                      compare = o1.OrgCompany.compareTo(o2.OrgCompany);
                      result = compare != 0 ? compare : compareByName(o1, o2);
                  }
                }
                
                return result;
            }
        });
        L.d(TAG,"sortByCompany sort finish");
        String tmp = null;
        String current;
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = null;
        // Each distinct company string becomes its own section, and empty companies share UNKNOWN.
        // A new section starts whenever the title differs from the previous contact's.
        for (SearchResult.SearchContactVO vo : vos ) {
            current = vo.OrgCompany;
            if (TextUtils.isEmpty(current)) {
                current = UNKNOWN;
            }
            if (!current.equals(tmp)) {
                pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(current, new ArrayList<SearchResult.SearchContactVO>());
                datas.add(pair);
            }
            pair.second.add(vo);
            tmp = current;
        }
        L.d(TAG, "sortByCompany return");
        return datas;
    }
    
    /**
     * Used for ordering within a section. A string with no leading letter goes first, and two
     * strings with letters compare by letter and then as whole strings. For example, "Bob" against
     * "alice" compares B with A and is positive.
     */
    private int compareByString(String s1, String s2) {
        String tmpFirst1 = getFirstCharPinyin(s1);
        String tmpFirst2 = getFirstCharPinyin(s2);
        int result = 0;
        if (TextUtils.isEmpty(tmpFirst1)) {
            result = -1;
        } else {
            if (TextUtils.isEmpty(tmpFirst2)) {
                result = 1;
            } else {
                result = tmpFirst1.compareTo(tmpFirst2);
                if (result == 0) result = s1.compareTo(s2);
            }
        }
        return result;
    }
    /**
     * Newest contacts first. A new section starts whenever the time label changes from the
     * previous contact's.
     */
    private ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> sortByTime(ArrayList<SearchResult.SearchContactVO> vos) {
        L.d(TAG, "sortByTime");
        ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> datas = new ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>>();
      //降序
        Collections.sort(vos, new Comparator<SearchResult.SearchContactVO>() {
            @Override
            public int compare(SearchResult.SearchContactVO o1, SearchResult.SearchContactVO o2) {
                return o1.Time > o2.Time ? -1 : (o1.Time < o2.Time ? 1 : 0);
            }
        });
        L.d(TAG, "sortByTime sort");
        String tmp = null;
        String current;
        Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = null;
        // Since tmp starts as null and every label is non-null, the first contact always opens a
        // section.
        for (SearchResult.SearchContactVO vo : vos ) {
            current = TimeUtil.millsToString(vo.Time);
            if (!current.equals(tmp)) {
                pair = new Pair<String, ArrayList<SearchResult.SearchContactVO>>(current, new ArrayList<SearchResult.SearchContactVO>());
                datas.add(pair);
            }
            pair.second.add(vo);
            tmp = current;
        }
        L.d(TAG, "sortByTime return");
        return datas;
    }
    
    /**
     * Binary search for the slot after all names that compare equal or lower. For example, [Amy,
     * Bob, Dan] with Cat checks Bob, moves right, then checks Dan and inserts at 2.
     */
    private void addItemToSectionOrderByName(ArrayList<SearchResult.SearchContactVO> vos, SearchResult.SearchContactVO child) {
        SearchResult.SearchContactVO tmp;
        int low = 0;
        int high = vos.size() - 1;
        int mid;
        while (low <= high) {
            mid = (low + high) /2;
            tmp = vos.get(mid);
            // Going right on equal names places a new contact after existing ones with the same
            // name.
            if (compareByString(child.Name, tmp.Name) >= 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        } 
        vos.add(low, child);
    }
    
    /**
     * The section is kept in descending time order. For example, times [500, 300, 100] with a new
     * 300 give index 1, so it goes before the existing contact with the same time.
     */
    private void addItemToSectionOrderByTime(ArrayList<SearchResult.SearchContactVO> vos, SearchResult.SearchContactVO child) {
        SearchResult.SearchContactVO tmp;
        int low = 0;
        int high = vos.size() - 1;
        int mid;
        while (low <= high) {
            mid = (low + high) /2;
            tmp = vos.get(mid);
            // A negative difference means the new contact is older than the one checked, so the
            // search moves toward the end.
            if (child.Time - tmp.Time < 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        } 
        vos.add(low, child);
    }
    
    /**
     * Removes contacts whose pinyin name similarity to the keyword is below 0.75, then drops null
     * and empty sections. It returns true when anything was removed, including sections that were
     * already empty.
     */
    private boolean filterByVoice(String keyword, ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list) {
        boolean isChanged = false;
        Iterator<Pair<String, ArrayList<SearchResult.SearchContactVO>>> iterator = list.iterator();
        Iterator<SearchResult.SearchContactVO> iteratorVO;
        SearchResult.SearchContactVO vo;
        while (iterator.hasNext()) {
            Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = iterator.next();
            if (pair != null && !ArrayUtils.isEmpty(pair.second)) {
                iteratorVO = pair.second.iterator();
                while (iteratorVO.hasNext()) {
                    vo = iteratorVO.next();
                    if (Distance.get().calculateSimilarityBetweenStrings(PinyinConverter.cnToSpell(keyword), 
                            PinyinConverter.cnToSpell(vo.Name)) < 0.75) {
                        iteratorVO.remove();
                        isChanged = true;
                    }
                }
            }
            if (pair == null || ArrayUtils.isEmpty(pair.second)) { //全被删掉完
                isChanged = true;
                iterator.remove();
            }
        }
        return isChanged;
    }

    /**
     * Keeps contacts whose Content contains the keyword, case-sensitive. Null contacts and null
     * Content are removed. The return value follows the same rule as filterByVoice.
     */
    private boolean filterKeyword(String keyword, ArrayList<Pair<String, ArrayList<SearchResult.SearchContactVO>>> list) {
        boolean isChanged = false;
        Iterator<Pair<String, ArrayList<SearchResult.SearchContactVO>>> iterator = list.iterator();
        Iterator<SearchResult.SearchContactVO> iteratorVO;
        SearchResult.SearchContactVO vo;
        while (iterator.hasNext()) {
            Pair<String, ArrayList<SearchResult.SearchContactVO>> pair = iterator.next();
            if (pair != null && !ArrayUtils.isEmpty(pair.second)) {
                iteratorVO = pair.second.iterator();
                while (iteratorVO.hasNext()) {
                    vo = iteratorVO.next();
                    if (vo == null || vo.Content == null || !vo.Content.contains(keyword)) {
                        iteratorVO.remove();
                        isChanged = true;
                    }
                }
            }
            if (pair == null || ArrayUtils.isEmpty(pair.second)) { //全被删掉完
                isChanged = true;
                iterator.remove();
            }
        }
        return isChanged;
    }
   
    /**
     * Replays queued changes after a result was applied, in the order adds, deletes, updates.
     * mMark is zero at every call here, so addItem takes its direct path and never appends to
     * mAddIds while this loop walks it.
     */
    private void handleAsyncOperation() {
        for (Long contactId : mAddIds) {
            addItem(contactId);
        }
        // The shown data is a subset of the full data, so it is only touched when the full data
        // held the contact.
        for (Long contactId : mDeleteIds) {
            if (removeItemData(contactId, mOriginalData)) {
                removeItemData(contactId, mSectionedData);
            }
        }
        // An update is replayed as remove plus re-add from the current record, which puts the
        // contact into its proper section and place. Ids no longer in the full data are skipped.
        for (Long contactId : mUpdateIds) {
            if (removeItemData(contactId, mOriginalData)) {
                removeItemData(contactId, mSectionedData);
                addItem(contactId);
            }
        } 
        
        // The queues are emptied after the replay, so the next result does not apply them again.
        mDeleteIds.clear();
        mAddIds.clear();
        mUpdateIds.clear();
    }
}
