/*
 * Parses a converter description into a mode, an autorotation flag, a thumbnail size and a JPEG
 * quality, which default to OFF, false, 96x96 and 100. The description is either a bare mode name
 * or a comma-separated parameter list, and unparsable values leave the defaults. The license check
 * uses requiresProVersion to decide whether the settings need a Pro edition.
 */
package com.mibetor.uploader.properties;

import java.util.ArrayList;

/*
 * This class is a wrapper around image/video
 * converter descriptions.
 */
public final class Converter {
	private static final String PARAM_MODE = "mode"; 
	private static final String PARAM_AUTOROTATE = "autorotate";
	private static final String PARAM_SIZE = "size";
	private static final String PARAM_QUALITY = "jpegquality";

	public
	enum Mode {OFF, SOURCE, THUMBNAIL, LOW, MEDIUM, HIGH}
	
	private Mode mMode = Mode.OFF;
	private boolean mAutorotate = false;
	private int mWidth = 96;
	private int mHeight = 96;
	private int mQuality = 100;
	
	public
	Converter(final String description) {
		if (description == null || description.length() <= 0) {
			return;
		}
		final ArrayList<String> params = new ArrayList<String>();
		final ArrayList<String> values = new ArrayList<String>();
		Settings.parseParamString(description, params, values, ",");
		// If the text does not yield matching, non-empty parameter lists, the whole description is
		// read as a mode name, e.g. "thumbnail" gives THUMBNAIL; an unknown name leaves OFF.
		if (params.size() != values.size() || params.size() <= 0) {
			try {
				mMode = Mode.valueOf(description.toUpperCase());
			}
			catch (final Exception e) {
				// Do nothing
			}
			return;
		}
		
		for (int i = 0; i < params.size(); i++) {
			final String param = params.get(i).toLowerCase();
			final String value = values.get(i).toLowerCase();
			
			if (param.equalsIgnoreCase(PARAM_MODE)) {
				try {
					mMode = Mode.valueOf(value.toUpperCase());
				}
				catch (final Exception e) {
					// Do nothing
				}
			}
			else if (param.equalsIgnoreCase(PARAM_AUTOROTATE)) {
				mAutorotate = Boolean.parseBoolean(value);
			}
			else if (param.equalsIgnoreCase(PARAM_SIZE)) {
				// "200x100" sets 200 by 100 and "150" sets 150 by 150; more than two parts or a
				// non-numeric part leaves the size unchanged.
				final String[] dimensions = value.split("x");
				if (dimensions == null || dimensions.length < 1 || dimensions.length > 2) {
					continue;
				}
				try {
					final int width = Integer.parseInt(dimensions[0]);
					final int height = dimensions.length == 2 ?
								Integer.parseInt(dimensions[1]) : width;
					mWidth = width;
					mHeight = height;
				}
				catch (final Exception e) {
					// Do nothing
				}
			}
			else if (param.equalsIgnoreCase(PARAM_QUALITY)) {
				try {
					mQuality = Integer.parseInt(value);
				}
				catch (final Exception e) {
					// Do nothing
				}
			}
		}
	}
	
	public
	Mode
	getMode() {
		return mMode;
	}
	
	public
	boolean
	getAutorotate() {
		return mAutorotate;
	}
	
	public
	int
	getWidth() {
		// Size applies only in THUMBNAIL mode; every other mode reports Integer.MAX_VALUE for both
		// dimensions.
		return mMode == Mode.THUMBNAIL ? mWidth : Integer.MAX_VALUE;
	}

	public
	int
	getHeight() {
		return mMode == Mode.THUMBNAIL ? mHeight : Integer.MAX_VALUE;
	}
	
	public
	int
	getQuality() {
		return mQuality;
	}
	
	public
	boolean
	requiresProVersion() {
		// True for THUMBNAIL, LOW, MEDIUM or HIGH, and for SOURCE with autorotation or quality
		// below 100; e.g. SOURCE at quality 90 needs Pro, while OFF never does.
		return (
			(
				(mMode != Mode.SOURCE && mMode != Mode.OFF)
				||
				(mMode == Mode.SOURCE  && (mAutorotate || mQuality < 100))
			)
		);
	}
}
