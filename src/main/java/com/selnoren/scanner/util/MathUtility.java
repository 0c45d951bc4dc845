package com.selnoren.scanner.util;

import java.util.Locale;

public class MathUtility {
	/**    
	 * 精确到小数点后digits位（只保留小数点后 digits 位，直接截断)
	 *    
	 * @param srcDec 需要处理的double数据 	    
	 * @param digits 需要保留的位数
	 */    
    public static double cutOutDecimal(double srcDec, int digits){
        // The value is cut toward zero, so srcDec * 10^digits must fit in an int. For example,
        // 3.14159 with 2 digits gives 314, then 3.14.
        double tem = Math.pow(10, digits);
        int a = (int)(srcDec*tem);
        return a/tem;
    }
    /**    
	 * 精确到小数点后digits位，并四舍五入（保留小数点后 digits 位)
	 *    
	 * @param srcDec 需要处理的double数据 	    
	 * @param digits 需要保留的位数
	 */  
    public static double cutOutDecimalRound(double srcDec, int digits){
        // Locale.US keeps '.' as the decimal separator so that parseDouble accepts the text. For
        // example, 3.14159 with 2 digits becomes "3.14".
        String dstStr = String.format(Locale.US, "%." + digits + "f", srcDec);
        return Double.parseDouble(dstStr);
    }
}
