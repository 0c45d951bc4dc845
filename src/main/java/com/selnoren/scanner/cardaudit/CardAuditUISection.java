/*
 * Vertical container that accepts only CardAuditUIItem rows and keeps each row's tag equal to its
 * index. Adding through addView(View) or removing with removeViewAt renumbers all rows, and
 * removing the last one hides the section.
 */
package com.selnoren.scanner.cardaudit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Iterator;

public class CardAuditUISection extends LinearLayout implements Iterable<CardAuditUIItem> {
	public CardAuditUISection(Context context) {
		super(context);
	}

	public CardAuditUISection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    public void addView(View child) {
		// Only this one-argument addView checks the type; other overloads go straight to
		// LinearLayout.
		if(!(child instanceof CardAuditUIItem)) {
			throw new IllegalArgumentException("only CardAuditButton can be added!");
		}
		super.addView(child);
		updateChildrenTag();
    }
	
	public CardAuditUIItem getChildAt(int index) {
		// Casts, so it throws if a child of another type was added by another route.
		return (CardAuditUIItem)super.getChildAt(index);
	}

	public void removeViewAt(int index) {
		super.removeViewAt(index);
		if(getChildCount() == 0) {
			// An empty section hides itself; adding a row does not show it again.
			setVisibility(View.GONE);
		}
		updateChildrenTag();
	}

	private void updateChildrenTag() {
		int i = 0;
		for(CardAuditUIItem child : this) {
			child.setTag(i++);
		}
	}

	public CardAuditUIItem getLastView() {
		return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
	}

	@Override
	public Iterator<CardAuditUIItem> iterator() {
		return new Iterator<CardAuditUIItem>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < getChildCount();
			}

			@Override
			public CardAuditUIItem next() {
				return getChildAt(index++);
			}
			
			// Removal through the iterator does nothing.
			public void remove(){};

		};
	}	
}
