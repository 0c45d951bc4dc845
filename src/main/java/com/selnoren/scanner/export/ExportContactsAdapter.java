/*
 * Groups contacts into list sections keyed by the first letter of the name. A Chinese first
 * character is turned into its pinyin letter, and names that are empty or do not start with A–Z go
 * under "*". resetByName fills mPairs by binary insertion, keeping sections ordered by key and
 * contacts ordered by name inside each. Each row shows a checkbox tied to the contact's isChecked,
 * toggled by tapping the row. The card image loads asynchronously and is matched back to the row
 * through its ImageView tag.
 */
package com.selnoren.scanner.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcase.SectionedBaseAdapter;
import com.selnoren.scanner.model.SearchResult.SearchContactVO;
import com.selnoren.scanner.task.ImageLoaderTask;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PinyinConverter;

import java.util.ArrayList;
import java.util.List;

public class ExportContactsAdapter extends SectionedBaseAdapter {
	private static final String TAG = "ExportContactsAdapter";
	/**
	 * "*" (code 42) sorts before 'A' in compareTo, so this section always lands at index 0, which
	 * getSectionIndex relies on.
	 */
	private static final String UNKNOWN = "*";
	/**
	 * Cached section keys, rebuilt lazily by getSections and cleared on every notify.
	 */
	private String[] mSections;
	/**
	 * Pairs of section key and contacts, ordered by key.
	 */
	private List<Pair<String, List<SearchContactVO>>> mPairs;
	private Context mContext;
	private LayoutInflater mInflater;
	private OnItemCheckChangedListener mItemClickListener;
	private ListView mListView;

	public ExportContactsAdapter(Context context, ListView listView) {
		L.v(TAG, "ExportContactAdapter");
		mPairs = new ArrayList<Pair<String, List<SearchContactVO>>>();
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mListView = listView;
	}

	@Override
	public void notifyDataSetChanged() {
		this.mSections = null;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		this.mSections = null;
		super.notifyDataSetInvalidated();
	}

	@Override
	public String[] getSections() {
		if (this.mSections == null) {
			this.mSections = new String[this.mPairs.size()];
			for (int counter = 0; counter < this.mPairs.size(); ++counter) {
				this.mSections[counter] = this.mPairs
						.get(counter).first;
			}
		}
		return this.mSections;
	}

	/**
	 * Returns null rather than throwing when the section or position is out of range.
	 */
	@Override
	public SearchContactVO getItem(int section, int position) {
		SearchContactVO vo;
		if (section < 0 || section >= this.mPairs.size()) {
			vo = null;
		} else {
			Pair<String, List<SearchContactVO>> pair;
			if (position >= 0
					&& position < (pair = this.mPairs.get(section)).second
							.size()) {
				vo = pair.second.get(position);
			} else {
				vo = null;
			}
		}
		return vo;
	}

	@Override
	public long getItemId(int section, int position) {
		SearchContactVO vo = this.getItem(section, position);
		return vo == null ? -1l : vo.ContactId;
	}

	@Override
	public int getSectionCount() {
		return this.mPairs.size();
	}

	/**
	 * There is no bounds check here, so the section must be valid.
	 */
	@Override
	public int getCountForSection(int section) {
		return (this.mPairs.get(section)).second.size();
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_person_item, null);
			vh = new ViewHolder();
			vh.name = (TextView) convertView.findViewById(R.id.cpi_name);
			vh.orgCompany = (TextView) convertView.findViewById(R.id.cpi_company);
			vh.orgTitle = (TextView) convertView.findViewById(R.id.cpi_org_title);
			vh.img = (ImageView) convertView.findViewById(R.id.cpi_img);
			vh.root = (RelativeLayout) convertView.findViewById(R.id.cpi_content);
			vh.check = (CheckBox) convertView.findViewById(R.id.cpi_checkbox);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// position counts headers too, so it is turned into an index within the section first.
		final SearchContactVO vo = getItem(section, getRelativePositionInSection(position));
		
		if (vo == null) {
			throw new NullPointerException("vo CANNOT BE NULL!");
		}
		vh.img.setImageResource(R.drawable.def_portrait);
		// position - section - 1 is the contact's index ignoring the section's own header. For
		// example, flat position 5 in section 1 gives 3. The same value goes to ImageLoaderTask so
		// the listener can find this ImageView again.
		vh.img.setTag(position - section - 1);
		// The checkbox ignores taps so the row click handles them and isChecked on the contact
		// stays the only source of truth.
		vh.check.setClickable(false);
		vh.check.setVisibility(View.VISIBLE);
		vh.check.setChecked(vo.isChecked);
		vh.name.setText(vo.Name);
		vh.orgCompany.setText(vo.OrgCompany);
		vh.orgTitle.setText(vo.OrgTitle);
		final ViewHolder holder = vh;
		vh.root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener runs before the toggle, which lets the activity clear its bulk
				// selection.
				if (mItemClickListener != null) {
					mItemClickListener.onClick();
				}
				vo.isChecked = !vo.isChecked;
				holder.check.setChecked(vo.isChecked);
			}
		});
		// With no image path, the default portrait set above stays.
		if (!TextUtils.isEmpty(vo.FrontCardImg)) {
			new ImageLoaderTask(mImageLoadListener).execute(vo.FrontCardImg, position - section - 1);
		}
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contacts_list_header, null);
		}
		TextView txt = (TextView) convertView.findViewById(R.id.cpi_title);
		txt.setSingleLine(true);
		txt.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		Pair<String, List<SearchContactVO>> pair = mPairs.get(section);

		// Each header shows the section key and the number of contacts in it.
		String text = mContext.getString(R.string.contact_sum_in_section, pair.first, pair.second.size());
		txt.setText(text);
		return convertView;
	}

	/**
	 * Rebuilds every section but does not notify, so the caller must. For example, "Zoe" goes to
	 * "Z", and "3M" starts outside A–Z, so it goes to "*". A missing section is created at its
	 * sorted position; otherwise the contact is inserted by name.
	 */
	public void resetByName(List<SearchContactVO> list) {
		mPairs.clear();
		String current = null;
		for (SearchContactVO vo : list) {
			current = null;
			if (!TextUtils.isEmpty(vo.Name)) {
				// The name is non-empty here, so substring(0,1) is in range.
				current = vo.Name.substring(0, 1).toUpperCase();
				if(PinyinConverter.isChinese(current.charAt(0)))
					current = PinyinConverter.cnToSpell(current).toUpperCase().substring(0,1);
				if(current.charAt(0) < 'A' || current.charAt(0) > 'Z')
					current = null;
			}
			int section = getSectionIndex(current);
			
			if (section < 0) {
				Pair<String, List<SearchContactVO>> pair;
				if (TextUtils.isEmpty(current)) {
					pair = new Pair<String, List<SearchContactVO>>(UNKNOWN,
							new ArrayList<SearchContactVO>());
					current = UNKNOWN;
				} else
					pair = new Pair<String, List<SearchContactVO>>(current,
							new ArrayList<SearchContactVO>());
				pair.second.add(vo);
				section = getSectionDestIndex(current);
				mPairs.add(section, pair);
			} else {
				addItemToSectionOrderByName(section, vo);
			}
		}
	}
	
	public void setItemClickListener(OnItemCheckChangedListener itemClickListener) {
		mItemClickListener = itemClickListener;
	}

	public interface OnItemCheckChangedListener {
		public void onClick();
	}

	/**
	 * An empty key matches only when index 0 already holds "*".
	 */
	private int getSectionIndex(String section) {
		if (!TextUtils.isEmpty(section)) {
			for (int i = 0; i < mPairs.size(); i++) {
				if (section.equalsIgnoreCase(mPairs.get(i).first)) {
					return i;
				}
			}
		} else if (mPairs.isEmpty()
				|| !UNKNOWN.equals(mPairs.get(0).first)) {
			return -1;
		} else {
			return 0;
		}
		return -1;
	}
	
	/**
	 * Binary search returns the insertion point. For example, with keys [*, B, D], "C" gives 2. It
	 * returns -1 if the key exists, but it is only called for missing keys.
	 */
	private int getSectionDestIndex(String section) {
		if(mPairs.isEmpty())
			return 0;
		
		int l=0,h=mPairs.size()-1,m;
		while(l<=h){
			m=(l+h)/2;
			int r = section.compareTo(mPairs.get(m).first);
			if(r>0){
				l=m+1;
			}else if(r<0){
				h=m-1;
			}else
				return -1;
		}
		
		return l;
	}
	
	/**
	 * r >= 0 moves right, so equal names go after existing ones. An empty-named contact goes
	 * before named ones, and a named contact goes after empty-named ones.
	 */
	private void addItemToSectionOrderByName(int section, SearchContactVO vo) {
		Pair<String, List<SearchContactVO>> pair = mPairs.get(section);

		int l = 0, h = pair.second.size() - 1, m = 0;
		while (l <= h) {
			m = (l + h) / 2;

			SearchContactVO temp = pair.second.get(m);
			int r;
			if (TextUtils.isEmpty(temp.Name))
				r = 1;
			else if (TextUtils.isEmpty(vo.Name))
				r = -1;
			else
				r = vo.Name.compareTo(temp.Name);
			if (r >= 0) {
				l = m + 1;
			} else {
				h = m - 1;
			}
		}

		pair.second.add(l, vo);
	}
	

	private ImageLoaderTask.OnImageLoadListener mImageLoadListener = new ImageLoaderTask.OnImageLoadListener() {

		@Override
		public void onImageLoad(Object tag, Bitmap bitmap) {
			// If the row was recycled to another position, the tag no longer matches and the
			// bitmap is dropped. A null or recycled bitmap shows the default portrait.
			View view = mListView.findViewWithTag(tag);
			if (view != null && view instanceof ImageView) {
				ImageView img = (ImageView) view;
				if (bitmap == null || bitmap.isRecycled())
					img.setImageResource(R.drawable.def_portrait);
				else
					img.setImageBitmap(bitmap);
			}
		}
	};
	
	/**
	 * Caches a recycled row's child views so getItemView avoids repeated findViewById calls.
	 */
	private class ViewHolder {
		public TextView name, orgCompany, orgTitle;
		public ImageView img;
		public RelativeLayout root;
		public CheckBox check;
	}

}
