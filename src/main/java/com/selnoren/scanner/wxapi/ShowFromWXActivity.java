/*
 * Shows a title and an image taken from its launch intent: the "title" extra goes into the text
 * view, and the file named by the "path" extra is decoded into the image view.
 */
package com.selnoren.scanner.wxapi;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnoren.scanner.BaseActivity;
import com.selnoren.scanner.R;

public class ShowFromWXActivity extends BaseActivity {

	private ImageView image;
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_from_wx);
		image = (ImageView) findViewById(R.id.sfw_image);
		title = (TextView) findViewById(R.id.sfw_title);
		title.setText(getIntent().getStringExtra("title"));
		image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
	}
	
}
