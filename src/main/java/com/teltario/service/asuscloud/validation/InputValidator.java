package com.teltario.service.asuscloud.validation;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

	/**
	 * 檢查是否合法電子郵件，返回結果
	 * @param email 待檢查字串
	 * @return 檢查結果
     */
	public boolean isEmail(String email)
	{
		//檢查是否為合法email地址
		final Pattern pattern = Patterns.EMAIL_ADDRESS;
		// matches() needs the whole string to match, so an address inside other text is rejected.
		// A null argument throws NullPointerException.
		final Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * 檢查是否合法手機號碼，返回結果
	 * @param phone 待檢查字串
	 * @return 檢查結果
     */
	public boolean isPhone(String phone) {
		//檢查是否為合法電話號碼
		final Pattern pattern = Patterns.PHONE;
		final Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	/**
	 * 檢查是否合法生日字串，返回結果
	 * @param dateString 待檢查字串
	 * @return 檢查結果
     */
	public boolean isDateString(String dateString)
	{
		//檢查生日之合法性
		final String DATE_STYLE = "^\\d{4}[/]\\d{1,2}[/]\\d{1,2}$";
		final Pattern pattern = Pattern.compile(DATE_STYLE);
		final Matcher matcher = pattern.matcher(dateString);
		return matcher.matches();
	}
}
