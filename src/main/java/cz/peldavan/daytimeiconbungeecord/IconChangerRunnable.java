/*
 * Holds one image fixed at scheduling time and, on each run, publishes it as the current icon.
 */
package cz.peldavan.daytimeiconbungeecord;

import java.awt.image.BufferedImage;

public class IconChangerRunnable implements Runnable
{
	private BufferedImage icon;

	public IconChangerRunnable(BufferedImage icon)
	{
		this.icon = icon;
	}

	@Override
	public void run()
	{
		DayTimeIconBungeecord.setCurrentImage(icon);
	}
}
