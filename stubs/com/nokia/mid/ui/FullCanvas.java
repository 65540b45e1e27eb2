// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
// Only what the game calls: a canvas that owns the whole screen, so that with no command bar the
// soft keys reach keyPressed as -6 and -7, like the arrow keys as -1 to -4.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand and setCommandListener. This
 * stub keeps Canvas's versions, so commands can still be added.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
