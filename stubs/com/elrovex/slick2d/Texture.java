/*
 * Stand-in for the slick2d renderer's texture (the maker's OpenGL library, not available here):
 * a bitmap decoded from a drawable resource.
 */
package com.elrovex.slick2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Texture {

	final Bitmap bitmap;

	public Texture(Context context, int resId) {
		bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
