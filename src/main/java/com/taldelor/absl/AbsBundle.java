/*
 * Wraps either a Properties or an Android Bundle, chosen at construction, and routes string and
 * serializable puts and gets to that one delegate. Its own inherited Properties table is not used
 * by these methods.
 */
package com.taldelor.absl;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Properties;

public class AbsBundle extends Properties {
	private Properties properties;
	private Bundle bundle;
	
	/**
	 * Any other argument, null included, throws NullPointerException, so afterwards exactly one
	 * delegate field is non-null.
	 */
	public AbsBundle(Object obj) {
		if (obj instanceof Properties )
			properties = (Properties)obj;
		else if (obj instanceof Bundle)
			bundle = (Bundle)obj;
		else 
			throw new NullPointerException();
	}
	
	public void putString(String key, String value) {
		if (properties != null) {
			properties.put(key, value);
		} else if (bundle != null) {
			bundle.putString(key, value);
		}
	}
	
	/**
	 * On the Properties path, getProperty returns null for a key whose value is not a String, such
	 * as one stored by putSerializable.
	 */
	public String getString(String key) {
		if (properties != null)
			return properties.getProperty(key);
		else if (bundle != null)
			return bundle.getString(key);
		else 
			return null;
	}

	public void putSerializable(String key, Serializable obj) {
		if (properties != null)
			properties.put(key, obj);
		else if (bundle != null)
			bundle.putSerializable(key, obj);
	}
	
	public Serializable getSerializable(String key) {
		if (properties != null)
			return (Serializable)properties.get(key);
		else if (bundle != null)
			return bundle.getSerializable(key);
		else 
			return null;
	}
}
