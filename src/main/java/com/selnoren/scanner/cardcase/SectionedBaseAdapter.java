package com.selnoren.scanner.cardcase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.selnoren.scanner.model.SearchResult.SearchContactVO;

/**
 * A list adapter of contacts split into sections. Every section is shown as one header row
 * followed by its items, so flat list positions count the headers: section 0's header is row 0,
 * its items rows 1..n, then section 1's header, and so on.
 * getItemView receives the flat position; subclasses turn it into an index in the section with
 * getRelativePositionInSection.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements SectionIndexer {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract SearchContactVO getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			count += getCountForSection(i) + 1;
		}
		return count;
	}

	/**
	 * The contact at a flat position, or null for a header row or a position out of range.
	 */
	@Override
	public SearchContactVO getItem(int position) {
		int section = getSectionForPosition(position);
		if (section < 0 || isSectionHeader(position)) {
			return null;
		}
		return getItem(section, getRelativePositionInSection(position));
	}

	@Override
	public long getItemId(int position) {
		int section = getSectionForPosition(position);
		if (section < 0 || isSectionHeader(position)) {
			return -1;
		}
		return getItemId(section, getRelativePositionInSection(position));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, position, convertView, parent);
	}

	public boolean isSectionHeader(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			if (position == start) {
				return true;
			}
			start += getCountForSection(i) + 1;
			if (position < start) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Index of the flat position inside its section (the first item is 0, the header gives -1).
	 */
	public int getRelativePositionInSection(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int end = start + getCountForSection(i) + 1;
			if (position < end) {
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}

	/**
	 * The flat position of the section's header row.
	 */
	@Override
	public int getPositionForSection(int section) {
		int position = 0;
		int count = Math.min(section, getSectionCount());
		for (int i = 0; i < count; i++) {
			position += getCountForSection(i) + 1;
		}
		return position;
	}

	/**
	 * The section a flat position belongs to, or -1 past the end.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (position < 0) {
			return -1;
		}
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			start += getCountForSection(i) + 1;
			if (position < start) {
				return i;
			}
		}
		return -1;
	}
}
