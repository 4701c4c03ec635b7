/*
 * Sets the favicon of each server list ping response to the plugin's current image.
 */
package cz.peldavan.daytimeiconbungeecord.events;

import cz.peldavan.daytimeiconbungeecord.DayTimeIconBungeecord;

import java.awt.image.BufferedImage;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerListPing implements Listener
{
	@EventHandler
	public void onServerListPing(ProxyPingEvent event)
	{
		ServerPing serverPing = event.getResponse();

		BufferedImage icon = DayTimeIconBungeecord.getCurrentImage();

		// With no image chosen yet, the response is left untouched, for example before the
		// configuration loads or after the image failed to read.
		if (icon == null)
			return;

		serverPing.setFavicon(Favicon.create(icon));

		event.setResponse(serverPing);
	}
}
