/*
 * Loads config.yml from the plugin data folder into a map from time of day to icon image, plus an
 * update-interval value. If config.yml is absent, the bundled default is copied there first.
 * loadConfig needs the plugin instance to be set already. It refills the shared map that icon
 * selection and scheduling read.
 */
package cz.peldavan.daytimeiconbungeecord;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config
{
	private static File dataFolder;

	public static Map<LocalTime, BufferedImage> timestamps = new HashMap<>();

	public static int updateInterval;

	private static Configuration config;

	public static void loadConfig()
	{
		dataFolder = DayTimeIconBungeecord.getInstance().getDataFolder();

		createIfNotExists();

		try
		{
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(dataFolder, "config.yml"));
		}
		catch (IOException exception)
		{
			throw new UncheckedIOException(exception);
		}

		// Drop timestamps left over from a previous load
		timestamps.clear();

		for (String key : config.getSection("timestamps").getKeys())
		{
			BufferedImage image = null;

			try
			{
				// The value names a file without its extension, so a value of night loads
				// night.png from the data folder; a failed read is only logged and maps the time
				// to a null image.
				image = ImageIO.read(new File(dataFolder, config.getString("timestamps." + key) + ".png"));
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}

			// A key such as 18:00 becomes that LocalTime; a key that does not match H:mm throws
			// out of loadConfig and stops the load.
			timestamps.put(LocalTime.parse(key, DateTimeFormatter.ofPattern("H:mm")), image);
		}

		updateInterval = config.getInt("update-interval");
	}

	public static void createIfNotExists()
	{
		if (!dataFolder.exists())
			dataFolder.mkdir();

		File file = new File(dataFolder, "config.yml");

		if (!file.exists())
		{
			try (InputStream in = DayTimeIconBungeecord.getInstance().getResourceAsStream("config.yml"))
			{
				Files.copy(in, file.toPath());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
