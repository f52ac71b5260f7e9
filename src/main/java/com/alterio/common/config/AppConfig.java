/*
 * Holds app settings: a Properties table supplied from outside, plus four name lists read lazily
 * from string-array resources. checkInvoke combines those lists to decide whether a name may be
 * called. getInstance hands out one shared object created on its first call. Each list getter
 * loads its array the first time through AutoUpdate.activity, so that activity must be set before
 * any list getter or checkInvoke is used.
 */
package com.alterio.common.config;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.lovedance.commonlibrary.R;
import com.alterio.util.CommonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AppConfig {
	private List<String> mainBlacklist;
	private List<String> mainWhitelist;
	private List<String> commonBlacklist;
	private List<String> commonWhitelist;
	private Properties pro;
	private static AppConfig configInstance;

	private AppConfig() {

	}

	/**
	 * Returns null when no Properties have been set or the key is absent; a non-String value under
	 * the key fails the cast with ClassCastException.
	 */
	public String getPropertie(String key) {// 获取key所对应的值
		if (pro != null) {
			if (pro.containsKey(key)) {
				return (String) pro.get(key);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public void setProperties(Properties pro) {
		this.pro = pro;
	}

	public static AppConfig getInstance() {
		if(configInstance == null){
			configInstance = new AppConfig();
		}
		return configInstance;
	}

	/**
	 * 不在黑名单中，或在白名单中（主白名单为空时使用公共白名单）时允许调用
	 */
	public boolean checkInvoke(String name) {
		// && binds tighter than ||, so a blacklist hit can still be overridden: a name in the
		// common blacklist that is also in a non-empty main whitelist returns true, while the
		// common whitelist counts only when the main whitelist is empty.
		return !getMainBlacklist().contains(name) && !getCommonBlacklist().contains(name)
				|| CommonUtils.isNotEmpty(getMainWhitelist()) && getMainWhitelist().contains(name)
				|| CommonUtils.isEmpty(getMainWhitelist()) && CommonUtils.isNotEmpty(getCommonWhitelist())
						&& getCommonWhitelist().contains(name);
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the resource array, cached after the first
	 * call.
	 */
	public List<String> getCommonBlacklist(){
		if(commonBlacklist == null){
			String[] commonBlackArray = AutoUpdate.activity.getResources().getStringArray(R.array.commonBlacklist);
			commonBlacklist = Arrays.asList(commonBlackArray);
		}
		return commonBlacklist;
	}

	public List<String> getCommonWhitelist(){
		if(commonWhitelist == null){
			String[] commonWhiteArray = AutoUpdate.activity.getResources().getStringArray(R.array.commonWhitelist);
			commonWhitelist = Arrays.asList(commonWhiteArray);
		}
		return commonWhitelist;
	}

	public List<String> getMainBlacklist(){
		if(mainBlacklist == null){
			String[] blackArray = AutoUpdate.activity.getResources().getStringArray(R.array.mainBlacklist);
			mainBlacklist = Arrays.asList(blackArray);
		}
		return mainBlacklist;
	}

	public List<String> getMainWhitelist(){
		if(mainWhitelist == null){
			String[] whiteArray = AutoUpdate.activity.getResources().getStringArray(R.array.mainWhitelist);
			mainWhitelist = Arrays.asList(whiteArray);
		}
		return mainWhitelist;
	}
}
