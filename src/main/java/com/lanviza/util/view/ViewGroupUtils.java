package com.lanviza.util.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

	public static boolean isViewGroup(View view) {
		// False for null, since instanceof never matches null.
		return view instanceof ViewGroup;
	}
}
