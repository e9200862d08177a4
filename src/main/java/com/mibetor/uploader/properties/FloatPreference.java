/*
 * Android preference that stores a float and shows the current value as its summary.
 */
package com.mibetor.uploader.properties;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The preference, holding values as floats.
 */
public final class FloatPreference extends Preference {
	private static final float DEFAULT_VALUE = 0.0f;
	
	public 
	FloatPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected
	void
	onSetInitialValue(final boolean restore, final Object defaultValue) {
		float value;
		// Restoring reads the persisted float, falling back to 0.0; otherwise the default from the
		// attributes is persisted, so defaultValue must be a Float.
		if (restore) {
			value = getPersistedFloat(DEFAULT_VALUE);
		}
		else {
			value = ((Float)defaultValue).floatValue();
			persistFloat(value);
		}
		
		setSummary(String.valueOf(value));
	}
	
	@Override
	protected
	Object
	onGetDefaultValue(final TypedArray a, final int index) {
		// Reads the default attribute as a float, 0.0 if it is absent.
		return Float.valueOf(a.getFloat(index, DEFAULT_VALUE));
	}
}
