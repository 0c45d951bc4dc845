package com.alipay;

/**
 * 签约合作者身份ID
 * 
 */
public class PartnerConfig {
	// 合作身份者id，以2088开头的16位纯数字
	public static final String PARTNER = "YOUR_PARTNER_ID";
	// 收款支付宝账号
	public static final String SELLER = "YOUR_SELLER_ID";
	
	// 支付宝公钥
	public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCrTTy6d+eliqxLdBcJ5MHHu241zkva3gqEbEs6 nQO2aq5BREMy1ym/1c5udNP1KIKDLYvMbhvG/6p5HfHkIyJPZEKNFPzzfbo/XGJT6wPyJUuSSRi4 qMQw+Chos2h40XUxtyrR7nQ2hPAsAQQimUgPpNu+7BA5R2obetQ+I9GFaQIDAQAB";
	// 回调地址
	public static final String CALL_BACK_URL = "http://payserver.example/wap/pay/callback_url.php";
	// 支付宝插件名
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20121018133442msp.apk";

	
}
