package com.allerio.android.utils;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Saves preference edits with the asynchronous apply() on the platforms that have it (API 9 on)
 * and with commit() on older ones.
 */
public class SharedPreferencesCompat {
	/**
	 * Looked up once, when the class loads. It is null where Editor has no apply().
	 */
	private static final Method sApplyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		try {
			return SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * When apply() fails by reflection, commit() writes the edit instead, synchronously.
	 */
	public static void apply(SharedPreferences.Editor editor) {
		if (sApplyMethod != null) {
			try {
				sApplyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException e) {
				// fall back to commit
			} catch (IllegalAccessException e) {
				// fall back to commit
			}
		}
		editor.commit();
	}
}
