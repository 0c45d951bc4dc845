/*
 * Binds each ImportFromSystemItem to a row showing its name, a checkbox and a portrait. It holds
 * the caller's list by reference, so items the activity adds appear after notifyDataSetChanged. A
 * tap anywhere on the row toggles both the checkbox and the item's checked flag. The portrait is
 * decoded from the item's byte buffer on every bind, or falls back to a default image.
 */
package com.selnoren.scanner.importContact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnoren.scanner.R;

import java.util.List;

public class ImportFromSystemAdapter extends BaseAdapter{
	private List<ImportFromSystemItem> items;
	private LayoutInflater mInflater;
	
	public ImportFromSystemAdapter(Context c,List<ImportFromSystemItem> items)
	{
		this.items = items;
		mInflater = LayoutInflater.from(c);
	}
	public void selectAll()
	{
		for (ImportFromSystemItem item : items)
		{
			item.setChecked(true);
		}
		notifyDataSetChanged();
	}
	
	public void disselectAll()
	{
		for (ImportFromSystemItem item : items)
		{
			item.setChecked(false);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ImportFromSystemItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Rows are recycled; a new view stores its ViewHolder in its tag so later binds skip
		// findViewById.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.import_from_system_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.mPortrait = (ImageView) convertView.findViewById(R.id.import_from_system_portrait);
			holder.mNameText = (TextView) convertView.findViewById(R.id.import_from_system_name);
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.import_from_system_check);
			holder.mLayout = (RelativeLayout) convertView.findViewById(R.id.import_from_system_layout);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.mNameText.setText(getItem(position).getName());
		holder.mCheckBox.setChecked(getItem(position).isChecked());
		// The listener is set again on every bind so it captures the current position; a recycled
		// row would otherwise toggle the item it showed before.
		holder.mLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// View and item are flipped together, so they stay in step without a full
				// notifyDataSetChanged.
				holder.mCheckBox.setChecked(!holder.mCheckBox.isChecked());
				getItem(position).setChecked(!getItem(position).isChecked());
			}});
		
		// The checkbox does not take taps itself, so it cannot change state apart from the item;
		// the row listener is the only toggle path.
		holder.mCheckBox.setClickable(false);
		
		byte [] buffer = getItem(position).getBuffer();
		if(buffer != null)
	    {
	    	// Decoded on every bind with no caching.
	    	Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
	    	holder.mPortrait.setImageBitmap(bitmap);
	    }
		
	    else
	    {
	    	// Needed on recycled rows, which may still hold the previous contact's bitmap.
	    	holder.mPortrait.setImageResource(R.drawable.def_portrait);
	    }
		
		return convertView;
	}
	
	private class ViewHolder{
		private CheckBox mCheckBox;
		private TextView mNameText;
		private ImageView mPortrait;
		private RelativeLayout mLayout;
	}
}
