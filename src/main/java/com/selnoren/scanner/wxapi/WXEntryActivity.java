/*
 * Entry screen for WX callbacks and for sending content to WX. onCreate hands the launch intent to
 * the app-wide WX API, which calls back onReq or onResp with this activity as handler. A type-4
 * request opens ContactDetailActivity and a response closes the screen. Otherwise the two buttons
 * forward the launch extras to PanelActivity or PreviewActivity, and before either launch the
 * activity registers itself with FinishActivityUtil so a later screen can close it.
 */
package com.selnoren.scanner.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.selnoren.scanner.App;
import com.selnoren.scanner.BaseActivity;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.cardcapture.PreviewActivity;
import com.selnoren.scanner.cardcase.ContactDetailActivity;
import com.selnoren.scanner.util.DisplayHelp;
import com.selnoren.scanner.util.FinishActivityUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

public class WXEntryActivity extends BaseActivity implements OnClickListener,
		IWXAPIEventHandler {

	private Button mSendCard;
	private Button mSendPic;
	/**
	 * Starts true and is cleared only by a type-4 request; it decides whether the first-time help
	 * is shown.
	 */
	private boolean mIsSend = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_entry);
		
		// Runs before the mIsSend check below, because onReq may clear the flag during this call,
		// and the help is then skipped.
		App.get().getWXapi().handleIntent(getIntent(), this);
		
		mSendCard = (Button) findViewById(R.id.wx_send_card);
		mSendPic = (Button) findViewById(R.id.wx_send_pic);
		
		mSendCard.setOnClickListener(this);
		mSendPic.setOnClickListener(this);
		
		if(mIsSend)
		DisplayHelp.get().displayHelp(this, "from_wx_firsttime", false, R.drawable.from_wx_help);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
        // Only type 4 is handled, cast to ShowMessageFromWX.Req; other request types are ignored.
        case 4:
        	mIsSend = false;
            goToShowMsg((ShowMessageFromWX.Req) req);
            break;
        default:
            break;
		}
	}
	
	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;		
		// The media object must be a WXAppExtendObject or the cast throws. Its extInfo is passed
		// on as "length" and its filePath as "path".
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

		Intent intent =  new Intent();
		intent.putExtra("length", obj.extInfo);
		intent.putExtra("path", obj.filePath);
		intent.putExtra("intent_flag_action", 10);
		intent.setClass(this, ContactDetailActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onResp(BaseResp arg0) {
		// Any response, whatever its result, closes this screen.
		finish();
		
	}

	@Override
	public void onClick(View v) {
		if(v == mSendCard){
			Intent intent = new Intent();
			// Both buttons pass this activity's full launch extras under wx_bundle, the key
			// SendToWxActivity reads for its transaction. Only the flag and the target differ: 9
			// for PanelActivity, 7 for PreviewActivity.
			intent.putExtra("wx_bundle", getIntent().getExtras());
			intent.putExtra("intent_flag_action", 9);
			intent.setClass(this, PanelActivity.class);
			// This screen stays open, and SendToWxActivity finishes it through FinishActivityUtil
			// once its reply is sent.
			FinishActivityUtil.setActivity(this);
			startActivity(intent);
		}else if(v == mSendPic){
			Intent intent = new Intent();
			intent.putExtra("wx_bundle", getIntent().getExtras());
			intent.putExtra("intent_flag_action", 7);
			intent.setClass(this, PreviewActivity.class);
			FinishActivityUtil.setActivity(this);
			startActivity(intent);
		}
	}

}
