/*
 * Holds shared application identifiers as public static fields that any code may reassign.
 */
package com.evtalix.h5qp;

/**
 * Description:常量类
 */
public class Constants {
	/**
	 * 百度ID以及key
	 */
	public static long BAIDU_CPL_APP_ID= 0L;
	public static String BAIDU_CPL_APP_SECRET_KEY="YOUR_BAIDU_CPL_APP_SECRET_KEY";

}
