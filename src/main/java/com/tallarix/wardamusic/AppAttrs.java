package com.tallarix.wardamusic;

/**
 * The app's styleables, from res/values/attrs.xml.
 */
final class AppAttrs {

	static final class Styleable {

		/**
		 * Index 0 the mode flags (1 width-driven, 2 height-driven), 1 heightRatio, 2 the
		 * ancestor's id, 3 widthRatio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

	}

}
