/*
 * Handles the daytimeicon-reload command: rereads the configuration, immediately selects the icon
 * for the current time and replaces every scheduled switch, then confirms in dark green.
 */
package cz.peldavan.daytimeiconbungeecord.commands;

import cz.peldavan.daytimeiconbungeecord.Config;
import cz.peldavan.daytimeiconbungeecord.DayTimeIconBungeecord;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.plugin.Command;

public class ReloadCmd extends Command
{
	public ReloadCmd()
	{
		super("daytimeicon-reload");
	}

	@Override
	public void execute(CommandSender sender, String[] args)
	{
		// Senders without daytimeicon.reload get no reply at all.
		if(!sender.hasPermission("daytimeicon.reload"))
			return;

		Config.loadConfig();

		DayTimeIconBungeecord.initIcon();
		DayTimeIconBungeecord.schedule();

		sender.sendMessage(new ComponentBuilder("DayTimeIcon configuration reloaded.").color(ChatColor.DARK_GREEN).create());
	}
}
