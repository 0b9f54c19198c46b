/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws onto the
 * wrapped MIDP 2.0 Graphics: flips through drawRegion, ARGB 4444 pixels through drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_180 = 180;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g){
		this.g = g;
	}

	private static int transform(int manipulation){
		boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flip = (manipulation & FLIP_VERTICAL) != 0;
		// Only ROTATE_180 is honoured; Nokia's DirectGraphics also rotates by 90 and 270 degrees,
		// which this stub ignores.
		if((manipulation & 0x1FFF) == ROTATE_180){
			mirror = !mirror;
			flip = !flip;
		}
		if(mirror) return flip? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
		return flip? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation){
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
	}

	/** Draws 4444 ARGB pixels; format must be TYPE_USHORT_4444_ARGB. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format){
		int t = transform(manipulation);
		boolean mirror = t == Sprite.TRANS_MIRROR || t == Sprite.TRANS_ROT180;
		boolean flip = t == Sprite.TRANS_MIRROR_ROT180 || t == Sprite.TRANS_ROT180;
		int[] argb = new int[width * height];
		for(int row = 0; row < height; row++){
			for(int col = 0; col < width; col++){
				int p = pixels[offset + (flip? height - 1 - row : row) * scanlength + (mirror? width - 1 - col : col)];
				int a = transparency? (p >> 12 & 0xF) * 0x11 : 0xFF;
				argb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
			}
		}
		// The emulator's drawRGB throws on pixels outside the clip, so the area is clipped here.
		int x0 = Math.max(x, g.getClipX());
		int y0 = Math.max(y, g.getClipY());
		int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
		int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
		if(x1 > x0 && y1 > y0) g.drawRGB(argb, (y0 - y) * width + x0 - x, width, x0, y0, x1 - x0, y1 - y0, true);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor){
		int color = g.getColor();
		// Alpha is dropped here, so the triangle is opaque, unlike Nokia's, which blends by the
		// colour's alpha.
		g.setColor(argbColor & 0xFFFFFF);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.setColor(color);
	}
}
