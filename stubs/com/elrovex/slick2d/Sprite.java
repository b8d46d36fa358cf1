/*
 * Stand-in for the slick2d renderer's sprite (the maker's OpenGL library, not available here):
 * a texture drawn at the centre, rotated (degrees) and scaled.
 */
package com.elrovex.slick2d;

public class Sprite {

	public float scaleX = 1;
	public float scaleY = 1;
	public float rotation = 0;
	private final Texture texture;

	public Sprite(Texture texture) {
		this.texture = texture;
	}

	public void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void draw(Graphics2D gl) {
		gl.loadIdentity();
		gl.rotate(rotation);
		gl.scale(scaleX, scaleY);
		gl.drawTexture(texture);
	}
}
