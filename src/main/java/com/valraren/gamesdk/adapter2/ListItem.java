package com.valraren.gamesdk.adapter2;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of a list; each item builds or fills its own row view.
 */
public abstract class ListItem {
	
	/* 
	 * Get the data behind this item
	 */
	public abstract Object getItem();
	
	 /*
	 * Map from the data into the view
	 * return view
	 */
	public abstract View getView(LayoutInflater inflater, View view);;
	
}
