/*
 * Plugin entry point that holds the icon shown in the server list and switches it at each
 * configured time of day. initIcon picks the image for the latest time already passed. schedule
 * starts one daily task per time that swaps its image in later. Both run on enable and again on
 * reload.
 */
package cz.peldavan.daytimeiconbungeecord;

import cz.peldavan.daytimeiconbungeecord.commands.ReloadCmd;
import cz.peldavan.daytimeiconbungeecord.events.ServerListPing;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;

public final class DayTimeIconBungeecord extends Plugin
{
	private static DayTimeIconBungeecord instance;

	/**
	 * Volatile because scheduler threads and the reload command write it while ping handlers read
	 * it on other threads.
	 */
	private static volatile BufferedImage currentImage;

	private static ScheduledExecutorService scheduler;

	public DayTimeIconBungeecord()
	{
		instance = this;
	}

	@Override
	public void onEnable()
	{
		registerCommandsAndEvents();

		// Must run before initIcon and schedule, which both read Config.timestamps.
		Config.loadConfig();

		initIcon();
		schedule();
	}

	@Override
	public void onDisable()
	{
		if (scheduler != null)
			scheduler.shutdownNow();
	}

	public static void initIcon()
	{
		LocalTime now = LocalTime.now();

		ArrayList<LocalTime> timestamps = new ArrayList<>(Config.timestamps.keySet());

		Collections.sort(timestamps);

		if (timestamps.isEmpty())
			return;

		LocalTime resultTimeStamp = timestamps.get(0);

		for (LocalTime timestamp : timestamps)
		{
			// With times 06:00 and 18:00, at 12:00 this ends on 06:00; at 03:00 nothing is before
			// now, so the 06:00 start remains and the check below swaps it for 18:00.
			if (timestamp.isAfter(resultTimeStamp) && timestamp.isBefore(now))
				resultTimeStamp = timestamp;
		}

		// No timestamp has passed today yet, so the last one from yesterday applies
		if (resultTimeStamp.isAfter(now))
		{
			resultTimeStamp = timestamps.get(timestamps.size() - 1);
		}

		setCurrentImage(Config.timestamps.get(resultTimeStamp));
	}

	public static void schedule()
	{
		// Stop the tasks of a previous schedule before starting new ones
		if (scheduler != null)
			scheduler.shutdownNow();

		// One thread per time; each task first fires at its time's next occurrence, then every 24
		// hours. At 20:15 a time of 18:00 has passed, so it moves to tomorrow with a 21h45m delay.
		scheduler = Executors.newScheduledThreadPool(Config.timestamps.size());

		for (LocalTime timestamp : Config.timestamps.keySet())
		{
			LocalDateTime now = LocalDateTime.now();
			LocalDateTime nextRun = now.withHour(timestamp.getHour()).withMinute(timestamp.getMinute()).withSecond(0).withNano(0);
			if(nextRun.isBefore(now))
			{
				nextRun = nextRun.plusDays(1);
			}

			long initialDelay = Duration.between(now, nextRun).toMillis();

			scheduler.scheduleAtFixedRate(new IconChangerRunnable(Config.timestamps.get(timestamp)), initialDelay,
					TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
		}
	}

	public static void setCurrentImage(BufferedImage currentImage)
	{
		DayTimeIconBungeecord.currentImage = currentImage;
	}

	public static BufferedImage getCurrentImage()
	{
		return currentImage;
	}

	public static DayTimeIconBungeecord getInstance()
	{
		return instance;
	}

	private void registerCommandsAndEvents()
	{
		getProxy().getPluginManager().registerCommand(this, new ReloadCmd());
		getProxy().getPluginManager().registerListener(this, new ServerListPing());
	}
}
