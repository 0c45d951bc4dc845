/*
 * Reads an XML stream of ReferenceSet elements into a list of ManualListReferences with a pull
 * parser. prase walks the events once. The list is made at the document start, and a ReferenceSet
 * start tag opens a record. Child tags inside the open record overwrite local working values, and
 * the matching end tag copies those values into a new ManualListReferences added to the list.
 * Child tags outside an open ReferenceSet are ignored.
 */
package com.selnoren.scanner.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManualListReferencesXmlPullParse {
	private static final String Str_ReferenceSet = "ReferenceSet";
	private static final String Str_model = "model";
	private static final String Str_preSize = "preSize";
	private static final String Str_capSize = "capSize";
	private static final String Str_preArea = "preArea";
	private static final String Str_preFrame = "preFrame";
	private static final String Str_PicFormat = "PicFormat";
	private static final String Str_WhiteBalance = "WhiteBalance";
	private static final String Str_FocusMode = "FocusMode";
	
	/**
	 * Returns the gathered records, or an empty list if there is no ReferenceSet. On
	 * XmlPullParserException or IOException it logs and returns what was gathered so far, which is
	 * null if the failure came before the start-document event was handled. A non-numeric size,
	 * area or format attribute throws NumberFormatException, which is not caught here.
	 */
	public static ArrayList<ManualListReferences> prase(InputStream assets){
		
		ArrayList<ManualListReferences> mList = null;
		boolean isFinishParsing = false;		//解析完毕
		boolean start_flag = false;			//成员开始标志
		
		//定义临时的成员变量
		String model = null;
		int previewSizeWidth = 0;
		int previewSizeHeight = 0;
		int captureSizeWidth = 0;
		int captureSizeHeight = 0;
		Rect previewArea = null;
		Rect previewFrame = null;
		// These are the defaults for a record without a PicFormat, WhiteBalance or FocusMode tag.
		// No working value is reset after a record is added, so a later ReferenceSet that lacks a
		// tag reuses the previous set's value.
		int PicFormat = ImageFormat.JPEG;
		String WhiteBalance = "auto";
		String FocusMode = "auto";
		
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(assets, "UTF-8");// 为Pull解释器设置要解析的XML数据
			int eventType = xmlPullParser.getEventType();// 触发第一个事件
			Log.i("XML", "parse is starting... eventType=="+eventType);
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(isFinishParsing){
					return mList;
				}
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					mList = new ArrayList<ManualListReferences>();
					break;

				case XmlPullParser.START_TAG:
					// Attributes are read by position, not by name, so their order in the XML
					// decides the meaning. For example, <preSize a="640" b="480"/> gives width 640
					// and height 480 whatever the attribute names are.
					String localname = xmlPullParser.getName();
					if (localname.equals(Str_ReferenceSet)) {
						Log.i("XML", "START_TAG & start_flag = true!  localname: "+localname);
						start_flag = true;
					} else if(start_flag){
						if(localname.equals(Str_model)){
							model = xmlPullParser.getAttributeValue(0);
						}else if(localname.equals(Str_preSize)){
							previewSizeWidth = Integer.parseInt(xmlPullParser.getAttributeValue(0));
							previewSizeHeight = Integer.parseInt(xmlPullParser.getAttributeValue(1));
						}else if(localname.equals(Str_capSize)){
							captureSizeWidth = Integer.parseInt(xmlPullParser.getAttributeValue(0));
							captureSizeHeight = Integer.parseInt(xmlPullParser.getAttributeValue(1));
						}else if(localname.equals(Str_preArea)){
							int n1 = Integer.parseInt(xmlPullParser.getAttributeValue(0));
							int n2 = Integer.parseInt(xmlPullParser.getAttributeValue(1));
							int n3 = Integer.parseInt(xmlPullParser.getAttributeValue(2));
							int n4 = Integer.parseInt(xmlPullParser.getAttributeValue(3));
							// The four values go to Rect(left, top, right, bottom) in document
							// order.
							previewArea = new Rect(n1, n2, n3, n4);
						}else if(localname.equals(Str_preFrame)){
							int n1 = Integer.parseInt(xmlPullParser.getAttributeValue(0));
							int n2 = Integer.parseInt(xmlPullParser.getAttributeValue(1));
							int n3 = Integer.parseInt(xmlPullParser.getAttributeValue(2));
							int n4 = Integer.parseInt(xmlPullParser.getAttributeValue(3));
							previewFrame = new Rect(n1, n2, n3, n4);
						}else if(localname.equals(Str_PicFormat)){
							PicFormat = Integer.parseInt(xmlPullParser.getAttributeValue(0));
						}else if(localname.equals(Str_WhiteBalance)){
							WhiteBalance  = xmlPullParser.getAttributeValue(0);
						}else if(localname.equals(Str_FocusMode)){
							FocusMode  = xmlPullParser.getAttributeValue(0);
						}
					}

					break;
				case XmlPullParser.END_TAG:
					localname = xmlPullParser.getName();
					if(localname.equals(Str_ReferenceSet)){
						if(start_flag){
							// Adding the record and clearing start_flag closes the set, and an end
							// tag with no open set adds nothing.
							mList.add(new ManualListReferences(
									model, previewSizeWidth, previewSizeHeight, captureSizeWidth,
									captureSizeHeight, previewArea, previewFrame, PicFormat,
									WhiteBalance, FocusMode));
							start_flag = false;
							Log.i("XML", "END_TAG & mList.add!  ");
						}
					}
					break;
					
				default:
					break;
				}

				eventType = xmlPullParser.next();//获得下一个触发事件
			}
		} catch (XmlPullParserException e) {
			Log.i("XML", " XmlPullParserException ");
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("XML", " IOException ");
			e.printStackTrace();
		}
		return mList;
	}
}
