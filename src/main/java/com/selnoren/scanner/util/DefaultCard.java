/*
 * Renders a contact as a business-card image and saves it as a JPEG. generateDefaultCard takes the
 * first organization, the first postal address and the first email, and sorts the phone numbers
 * into fax, mobile and other. It then draws them onto the card background: the name and job title
 * right-aligned on the right, and labelled fields left-aligned down the left. The static cursors
 * left_y and right_y and the flag mIsEnglish are shared by those drawing steps and reset at each
 * call; the flag is set by the name and then by the job title, and it picks English or default
 * labels. isEnglish chooses whether simpleDraw or drawWords splits long text into lines.
 */
package com.selnoren.scanner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.ContactsContractEntities;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.model.ContactUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class DefaultCard {
	
	/**
	 * In the left column, labels start at x 35 and values at x 110, so a label and its value share
	 * one baseline.
	 */
	private static final int LEFT_TITLE_START_X = 35; 
	private static final int LEFT_CONTENT_START_X = 110;
	
	/**
	 * Baseline steps in pixels: 30 per line on the left at text size 25, and 50 per job-title line
	 * on the right at size 40.
	 */
	private static final int LEFT_VERTICAL_GAP = 30;
	private static final int RIGHT_VERTICAL_GAP = 50;
	/**
	 * The left column's first baseline is 170, RIGHT_X is the right edge for right-aligned text,
	 * and the job title starts at 190, below the name drawn at 130.
	 */
	private static final int LEFT_START_Y = 170;
	private static final int RIGHT_X = 750;
	private static final int JOBTITLE_Y = 190;
	
	/**
	 * Phone type codes matched against getType() when sorting numbers; any other type is stored as
	 * tel.
	 */
	public static final int TYPE_FAX_HOME = 5;
	public static final int TYPE_FAX_WORK = 4;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_WORK_MOBILE = 17;
	
	/**
	 * Drawing cursors and the label-language flag, carried between the steps of one call; they are
	 * static, so each call resets them before drawing.
	 */
	private static int left_y = LEFT_START_Y;
	private static int right_y = JOBTITLE_Y;
	private static boolean mIsEnglish = false;
	
	/**
	 * Returns filePath once the JPEG is written, or null for a null contact, an empty path, a file
	 * that cannot be created, an empty written file or any exception. Missing fields stay empty
	 * strings and are not drawn.
	 */
	public static String generateDefaultCard(Contact contact, String filePath){
		if(contact == null || TextUtils.isEmpty(filePath)){
			L.d("generateDefaultCard", "contact or fileName is null");
			return null;
		}
		
		// Without this reset, the previous card's cursors would push this card's lines further
		// down and its language flag would carry over.
		left_y = LEFT_START_Y;
		right_y = JOBTITLE_Y;
		mIsEnglish = false;
		
		String name=""; 
		String address="";
		String jobTitle = "";
		String email="";
		String tel="";
		String mobile="";
		String fax="";
		String postcode="";
		String company="";
		
		if(contact.getName()!=null){
			name = contact.getName().getDisplayName();
		}
		
		ArrayList<ContactsContractEntities.Organization> organizations = contact.getOrganizations();
		if(!ArrayUtils.isEmpty(organizations)){
			// Only the first organization is used; a null title or company is treated as absent by
			// the later TextUtils.isEmpty checks.
			jobTitle = organizations.get(0).getTitle();
			company = organizations.get(0).getCompany();
		}
		ArrayList<ContactsContractEntities.StructuredPostal> structuredPostals = contact.getStructuredPostals();
		if(!ArrayUtils.isEmpty(structuredPostals)){
			address = ContactUtils.getAddress(structuredPostals.get(0));
			postcode = structuredPostals.get(0).getPostcode();
		}
		ArrayList<ContactsContractEntities.Email> emails = contact.getEmails();
		if(!ArrayUtils.isEmpty(emails)){
			email = emails.get(0).getAddress();
		}
		ArrayList<ContactsContractEntities.Phone> phones = contact.getPhones();
		int phoneSize;	
		if(!ArrayUtils.isEmpty(phones)){
			phoneSize = phones.size();
			// Each number goes into one of three slots, and a later number of the same category
			// overwrites an earlier one. The scan stops early once all three slots hold a number.
			for(int i = 0; i < phoneSize; i++){
				int mPhoneType = phones.get(i).getType();
				switch (mPhoneType) {
				case TYPE_FAX_WORK:
				case TYPE_FAX_HOME:
					fax = phones.get(i).getNumber();
					break;
				case TYPE_WORK_MOBILE:
				case TYPE_MOBILE:
					mobile = phones.get(i).getNumber();
					break;
				default:
					tel = phones.get(i).getNumber();
				    break;
			    }
				if(!TextUtils.isEmpty(fax) && !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(tel)){
					break;
				}
			}		
		}
		
		// One Paint is reused, and its size and alignment change before each group, so the groups
		// must stay in this order.
		Paint paint = new Paint(); 
		paint.setTextSize(70);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setColor(Color.BLACK);
		
	    Bitmap bmpBg = BitmapFactory.decodeResource(App.get().getResources(), R.drawable.default_business_card_pic); 
	    // The card is composed at 800x481 and scaled down to 400x240 on save; the background is
	    // drawn unscaled at the origin.
	    Bitmap mBitmap = Bitmap.createBitmap(800, 481, Bitmap.Config.RGB_565);
	    Canvas mCanvas = new Canvas(mBitmap);
	    mCanvas.drawBitmap(bmpBg, 0, 0, paint);
	    
	    if(!TextUtils.isEmpty(name)){
	    	name = name.trim();
	    	// Only the first character decides. An English name keeps 15 characters and any other
	    	// name keeps 8, so a 20-letter Latin name is cut to its first 15.
	    	if(isEnglish(name)){
		    	mIsEnglish = true;
		    	if(name.length()>15){
		    		name = name.substring(0,15);
		    	}
		    }else{
		    	mIsEnglish = false;
		    	if(name.length()>8){
			    	name = name.substring(0,8);
			    }
		    }
	    	mCanvas.drawText(name, RIGHT_X, 130, paint); //姓名
	    }
	    
	    paint.setTextSize(40);
		if(!TextUtils.isEmpty(jobTitle)){
			String trim = jobTitle.trim();
			// The job title overrides the language flag set by the name, so it decides the left
			// labels whenever it is present.
			if(isEnglish(trim)){
				mIsEnglish = true;
				ArrayList<String> lineStrings;
		    	String []tmp = trim.split(" ");
		    	// A single word cannot wrap on spaces, so it is cut into 15-character chunks,
		    	// while several words are wrapped by drawWords. At most three lines are drawn, 50
		    	// pixels apart.
		    	if(tmp.length==1){
		    		lineStrings = simpleDraw(tmp[0],15);
		    		for(int i = 0;i < lineStrings.size();i++){
		    			if(i<3){
		    				mCanvas.drawText(lineStrings.get(i), RIGHT_X, right_y, paint);
							right_y+=RIGHT_VERTICAL_GAP;
		    			}
		    		}
		    	}else{
		    		lineStrings = drawWords(tmp, 15);
		    		for(int i = 0;i < lineStrings.size();i++){
		    			if(i<3){
		    				mCanvas.drawText(lineStrings.get(i), RIGHT_X, right_y, paint);
							right_y+=RIGHT_VERTICAL_GAP;
		    			}
		    		}
		    	}
		    	
		    }else{
		    	mIsEnglish = false;
		    	// Non-English titles are cut every 8 characters; for example, 20 characters give
		    	// lines of 8, 8 and 4.
		    	ArrayList<String> lineStrings = simpleDraw(trim, 8);
				for(int i = 0;i < lineStrings.size();i++){
					if(i<3){
						mCanvas.drawText(lineStrings.get(i), RIGHT_X, right_y, paint);
						right_y+=RIGHT_VERTICAL_GAP;
					}
				}
		    }
		}
	    // The left column uses smaller text, growing rightwards from each start x.
	    paint.setTextSize(25);
	    paint.setTextAlign(Paint.Align.LEFT);
	    if(!TextUtils.isEmpty(address)){
	    	String trim = address.trim();
	    	// The label is drawn on the current baseline before any value line advances left_y, so
	    	// it lines up with the first value line.
	    	if(mIsEnglish){
	    		mCanvas.drawText(App.get().getString(R.string.default_card_address_en), LEFT_TITLE_START_X, left_y, paint);
	    	}else{
	    		mCanvas.drawText(App.get().getString(R.string.default_card_address), LEFT_TITLE_START_X, left_y, paint);
	    	}
	    	// The limits differ by path: an unbroken Latin string gets up to 3 chunks of 24,
	    	// word-wrapped text gets 2 lines of up to 24, and other scripts get 2 chunks of 12.
	    	// Anything beyond is dropped.
	    	if(isEnglish(trim)){
		    	String []tmp = trim.split(" ");
		    	ArrayList<String> lineStrings;
		    	if(tmp.length==1){
		    		lineStrings = simpleDraw(tmp[0],24);
		    		for(int i = 0;i < lineStrings.size();i++){
		    			if(i<3){
							mCanvas.drawText(lineStrings.get(i), LEFT_CONTENT_START_X, left_y, paint);
							left_y+=LEFT_VERTICAL_GAP;
		    			}
		    		}
		    	}else{
		    		lineStrings = drawWords(tmp, 24);
		    		for(int i = 0;i < lineStrings.size();i++){
		    			if(i<2){
							mCanvas.drawText(lineStrings.get(i), LEFT_CONTENT_START_X, left_y, paint);
							left_y+=LEFT_VERTICAL_GAP;
		    			}
		    		}
		    	}
		    }else{
		    	ArrayList<String> lineStrings = simpleDraw(trim, 12);
		    	for(int i = 0;i < lineStrings.size();i++){
		    		if(i<2){
						mCanvas.drawText(lineStrings.get(i), LEFT_CONTENT_START_X, left_y, paint);
						left_y+=LEFT_VERTICAL_GAP;
		    		}
				}
		    }
	    }
	    // The company uses the same layout rules as the address and continues below wherever the
	    // address left left_y.
	    if(!TextUtils.isEmpty(company)){
	    	String trim = company.trim();
	    	if(mIsEnglish){
	    		mCanvas.drawText(App.get().getString(R.string.default_card_company_en), LEFT_TITLE_START_X, left_y, paint);
	    	}else{
	    		mCanvas.drawText(App.get().getString(R.string.default_card_company), LEFT_TITLE_START_X, left_y, paint);
	    	}
	    	if(isEnglish(trim)){
		    	String []tmp = trim.split(" ");
		    	ArrayList<String> lineStrings;
		    	if(tmp.length==1){
		    		lineStrings = simpleDraw(tmp[0],24);
		    		for(int i = 0;i < lineStrings.size();i++){
		    			if(i<3){
							mCanvas.drawText(lineStrings.get(i), LEFT_CONTENT_START_X, left_y, paint);
							left_y+=LEFT_VERTICAL_GAP;
		    			}
		    		}
		    	}else{
		    		lineStrings = drawWords(tmp, 24);
		    		for(int i = 0;i < lineStrings.size();i++){
		    			if(i<2){
							mCanvas.drawText(lineStrings.get(i), LEFT_CONTENT_START_X, left_y, paint);
							left_y+=LEFT_VERTICAL_GAP;
		    			}
		    		}
		    	}
		    }else{
		    	ArrayList<String> lineStrings = simpleDraw(trim, 12);
		    	for(int i = 0;i < lineStrings.size();i++){
		    		if(i<2){
						mCanvas.drawText(lineStrings.get(i), LEFT_CONTENT_START_X, left_y, paint);
						left_y+=LEFT_VERTICAL_GAP;
		    		}
				}
		    }
	    }
	    // The remaining fields take one unwrapped line each, in the order email, tel, fax, mobile,
	    // postcode; a skipped field leaves no gap.
	    if(!TextUtils.isEmpty(email)){
	    	if(mIsEnglish){
	    		mCanvas.drawText(App.get().getString(R.string.default_card_email_en), LEFT_TITLE_START_X, left_y, paint);
	    	}else{
	    		mCanvas.drawText(App.get().getString(R.string.default_card_email), LEFT_TITLE_START_X, left_y, paint);
	    	}
	    	mCanvas.drawText(email, LEFT_CONTENT_START_X, left_y, paint);
	    	left_y+=LEFT_VERTICAL_GAP;
	    }
	    if(!TextUtils.isEmpty(tel)){
	    	if(mIsEnglish){
	    		mCanvas.drawText(App.get().getString(R.string.default_card_tel_en), LEFT_TITLE_START_X, left_y, paint);
	    	}else{
	    		mCanvas.drawText(App.get().getString(R.string.default_card_tel), LEFT_TITLE_START_X, left_y, paint);
	    	}
	    	mCanvas.drawText(tel, LEFT_CONTENT_START_X, left_y, paint);
	    	left_y+=LEFT_VERTICAL_GAP;
	    }
	    if(!TextUtils.isEmpty(fax)){
	    	if(mIsEnglish){
	    		mCanvas.drawText(App.get().getString(R.string.default_card_fax_en), LEFT_TITLE_START_X, left_y, paint);
	    	}else{
	    		mCanvas.drawText(App.get().getString(R.string.default_card_fax), LEFT_TITLE_START_X, left_y, paint);
	    	}
	    	mCanvas.drawText(fax, LEFT_CONTENT_START_X, left_y, paint);
	    	left_y+=LEFT_VERTICAL_GAP;
	    }
	    if(!TextUtils.isEmpty(mobile)){
	    	if(mIsEnglish){
	    		mCanvas.drawText(App.get().getString(R.string.default_card_mobile_en), LEFT_TITLE_START_X, left_y, paint);
	    	}else{
	    		mCanvas.drawText(App.get().getString(R.string.default_card_mobile), LEFT_TITLE_START_X, left_y, paint);
	    	}
	    	mCanvas.drawText(mobile, LEFT_CONTENT_START_X, left_y, paint);
	    	left_y+=LEFT_VERTICAL_GAP;
	    }
	    if(!TextUtils.isEmpty(postcode)){
	    	if(mIsEnglish){
	    		mCanvas.drawText(App.get().getString(R.string.default_card_postcode_en), LEFT_TITLE_START_X, left_y, paint);
	    	}else{
	    		mCanvas.drawText(App.get().getString(R.string.default_card_postcode), LEFT_TITLE_START_X, left_y, paint);
	    	}
	    	mCanvas.drawText(postcode, LEFT_CONTENT_START_X, left_y, paint);
	    	left_y+=LEFT_VERTICAL_GAP;
	    }
		mCanvas.save(Canvas.ALL_SAVE_FLAG);
		mCanvas.restore();
		
		FileOutputStream fOut = null;
		Bitmap scaledBitmap = null;
		try {
			// A null file means it could not be created. Returning here still runs the finally
			// block, which frees the bitmaps.
			File f = FileHelper.createFile(filePath);
			if(f==null){
				return null;
			}
			fOut = new FileOutputStream(f);
			
			//compress bitmap
			scaledBitmap = Bitmap.createScaledBitmap(mBitmap, 400, 240, true);
			// The 400x240 copy is saved as a JPEG at quality 100. A zero-length result counts as
			// failure, so the file is deleted and null returned.
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			
			if(f.length() == 0){
				f.delete();
				filePath = null;
			}
		} catch (Exception ex) {
			filePath = null;
		}finally{
			// The bitmaps are recycled on every path, including the early return and exceptions;
			// the checks skip any bitmap never created or already recycled.
			FileHelper.close(fOut);
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			if (bmpBg != null && !bmpBg.isRecycled()) {
				bmpBg.recycle();
			}
			if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
				scaledBitmap.recycle();
			}
		}
		return filePath;
	}
	
	/**
	 * Returns true only when the first character is an ASCII letter or digit, and the rest is not
	 * checked. A string starting with a digit, such as a street number, counts as English; null or
	 * empty does not.
	 */
	private static boolean isEnglish(String trim) {
		if(!TextUtils.isEmpty(trim)){
			if(trim.charAt(0)>='a'&&trim.charAt(0)<='z'
					||trim.charAt(0)>='A'&&trim.charAt(0)<='Z'
					||trim.charAt(0)>='0'&&trim.charAt(0)<='9'){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Cuts the string into consecutive chunks of lengthOfLine characters, with a shorter last
	 * chunk and never an empty one: length 20 at 8 gives 8, 8, 4, and length 16 gives 8, 8. Breaks
	 * can fall mid-word.
	 */
	private static ArrayList<String> simpleDraw(String string, int lengthOfLine){
    	ArrayList<String> lineStrings = new ArrayList<String>();
    	for(int i=0;i<=string.length()/lengthOfLine;i++){
    		if(i==string.length()/lengthOfLine){
    			if(!TextUtils.isEmpty(string.substring(i*lengthOfLine))){
    				lineStrings.add(string.substring(i*lengthOfLine));
    			}
    		}else{
    			lineStrings.add(string.substring(i*lengthOfLine, (i+1)*lengthOfLine));
    		}
    	}
    	return lineStrings;
    }
    
    /**
     * Greedy word wrap: a word joins the current line when the line plus the word, without the
     * joining space, is shorter than lengthOfLine. Otherwise j moves to a new line and i steps
     * back so the same word starts it. At 15, Senior Software Engineer gives "Senior Software" (14
     * checked) and "Engineer". A word longer than the limit still gets a line of its own.
     */
    private static ArrayList<String> drawWords(String[] string,int lengthOfLine){
    	ArrayList<String> lineStrings = new ArrayList<String>();
    	int j=0;
		for(int i=0;i<string.length;i++){
    		if(lineStrings.size()==j){
    			lineStrings.add(string[i]);
    		}else{
    			if((lineStrings.get(j)+string[i]).length()<lengthOfLine){
    				lineStrings.set(j, lineStrings.get(j)+" "+string[i]);
    			}else{
    				j+=1;
    				i-=1;
    			}
    		}
		}
		return lineStrings;
    }

}
