/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP Graphics
 * in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g){
		return new DirectGraphics(g);
	}
}
