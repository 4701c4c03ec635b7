/*
 * Integration tests that copy the built plug-in jar into a plug-ins folder, start one proxy on it
 * for the whole class, and check server-list favicons and the reload command. Every test rewrites
 * config.yml through configure, which then runs daytimeicon-reload so the plug-in reads the new
 * file. The config captured at start and the red and blue images made in startProxy are shared by
 * all tests. The tests do not reset config.yml, so each one writes its own before it pings.
 */
package cz.peldavan.daytimeiconbungeecord;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.chat.BaseComponent;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.StandInProxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DayTimeIconIT
{
	private static final File PLUGINS = new File("target/it-plugins");

	private static final File DATA = new File(PLUGINS, "DayTimeIcon");

	private static final Path CONFIG = new File(DATA, "config.yml").toPath();

	/**
	 * Hours carry no leading zero, so 9:05 is written as "9:05", the same form for every key this
	 * test puts in config.yml.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm");

	private static StandInProxy proxy;

	/**
	 * Read right after the plug-ins are enabled and before any test writes config.yml, so the
	 * first-start check holds whatever order the tests run in.
	 */
	private static byte[] configAtStart;

	@BeforeClass
	public static void startProxy() throws IOException
	{
		// Emptying the data folder makes the plug-in's start a first start. Only plain files are
		// removed, and a failed delete is ignored.
		DATA.mkdirs();
		for (File file : DATA.listFiles())
			file.delete();
		// The plugin.jar system property gives the path of the built jar. REPLACE_EXISTING
		// overwrites the copy left by an earlier run.
		Files.copy(Paths.get(System.getProperty("plugin.jar")), PLUGINS.toPath().resolve("DayTimeIcon.jar"),
				StandardCopyOption.REPLACE_EXISTING);

		// The constructor enables the plug-in, which writes config.yml, so the file can only be
		// read after this line.
		proxy = new StandInProxy(PLUGINS);
		configAtStart = Files.readAllBytes(CONFIG);

		image("red", 0xFF0000);
		image("blue", 0x0000FF);
	}

	@Test
	public void firstStartWritesBundledConfigAndKeepsAnExistingOne() throws IOException
	{
		// Byte for byte, the file written on first start must equal the bundled resource.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), configAtStart);

		// After a reload, the file still holds the config written here, so the existing file was
		// not replaced by the bundled one.
		configure(true, fromNow(-60), "red");
		assertTrue(new String(Files.readAllBytes(CONFIG)).contains("red"));
	}

	@Test
	public void pingCarriesTheIconInForce() throws IOException
	{
		configure(true, fromNow(-60), "red", fromNow(60), "blue");
		assertEquals(favicon("red"), ping(null));

		// Before the first time of the day, the last time of the day applies
		configure(true, fromNow(60), "red", fromNow(120), "blue");
		// With both times an hour or more ahead, for example 11:00 and 12:00 at 10:00, no entry
		// has started yet today, so the 12:00 entry from the day before applies.
		assertEquals(favicon("blue"), ping(null));

		// A missing image leaves the favicon that the ping came with
		configure(true, fromNow(-60), "missing", fromNow(60), "blue");
		Favicon came = Favicon.create(ImageIO.read(new File(DATA, "red.png")));
		assertEquals(came.getEncoded(), ping(came));
	}

	@Test
	public void reloadNeedsThePermission() throws IOException
	{
		configure(true, fromNow(-60), "red");
		// Without the permission the sender is sent nothing, and the favicon stays red.
		assertEquals(Collections.emptyList(), configure(false, fromNow(-60), "blue"));
		assertEquals(favicon("red"), ping(null));

		// Messages are compared as legacy text, so the colour shows as a ChatColor prefix.
		assertEquals(Collections.singletonList(ChatColor.DARK_GREEN + "DayTimeIcon configuration reloaded."),
				configure(true, fromNow(-60), "blue"));
		assertEquals(favicon("blue"), ping(null));

		// A config.yml that cannot be read is not reported as reloaded
		Files.delete(CONFIG);
		// A directory in place of config.yml makes reading fail. Calling configure with no pairs
		// leaves it in place, and get(0) expects at least one message.
		Files.createDirectory(CONFIG);
		assertFalse(configure(true).get(0).endsWith("reloaded."));
		// Files.write in later tests creates the file anew once the directory is gone.
		Files.delete(CONFIG);
	}

	@Test
	public void iconSwitchesAtTheNextTime() throws Exception
	{
		// In the last five seconds of a minute, sleeping moves into the next minute. For example,
		// 10:00:57 becomes 10:01:02, which leaves most of a minute before the switch.
		if (LocalTime.now().getSecond() > 55)
			Thread.sleep(5000);
		// Rounds up to the next whole minute, for example 10:01:20 to 10:02:00.
		LocalDateTime next = LocalDateTime.now().plusMinutes(1).truncatedTo(ChronoUnit.MINUTES);
		configure(true, fromNow(-60), "red", next.format(TIME), "blue");
		assertEquals(favicon("red"), ping(null));

		String blue = favicon("blue");
		// Polls every 20 ms and fails if blue has not appeared within five seconds after the
		// switch time.
		while (!blue.equals(ping(null)))
		{
			assertTrue(LocalDateTime.now().isBefore(next.plusSeconds(5)));
			Thread.sleep(20);
		}
		// The switch must not come before its time.
		assertFalse(LocalDateTime.now().isBefore(next));
	}

	private static String fromNow(int minutes)
	{
		// LocalTime wraps past midnight, so at 23:30 fromNow(60) gives "0:30".
		return LocalTime.now().plusMinutes(minutes).format(TIME);
	}

	/**
	 * Writes config.yml with the pairs of time and image name, if any, then types daytimeicon-reload
	 * as a sender with or without the permission and returns what that sender was sent.
	 */
	private static List<String> configure(boolean permitted, String... timesAndImages) throws IOException
	{
		StringBuilder yaml = new StringBuilder("timestamps:\n");
		for (int i = 0; i < timesAndImages.length; i += 2)
			yaml.append("  '").append(timesAndImages[i]).append("': ").append(timesAndImages[i + 1]).append('\n');
		// With no pairs, config.yml is left as it is on disk.
		if (timesAndImages.length > 0)
			Files.write(CONFIG, yaml.toString().getBytes());

		List<String> sent = new ArrayList<>();
		// The sender stores each message as legacy text, whether it came as a String or a
		// BaseComponent array. hasPermission answers with the permitted flag, and every other call
		// returns null.
		CommandSender sender = (CommandSender) Proxy.newProxyInstance(CommandSender.class.getClassLoader(),
				new Class<?>[] {CommandSender.class}, (self, method, args) ->
				{
					if (method.getName().equals("sendMessage"))
						sent.add(args[0] instanceof String ? (String) args[0]
								: BaseComponent.toLegacyText((BaseComponent[]) args[0]));
					return method.getName().equals("hasPermission") ? permitted : null;
				});
		// dispatchCommand returns true only if a command of that name is registered.
		assertTrue(proxy.getPluginManager().dispatchCommand(sender, "daytimeicon-reload"));
		return sent;
	}

	private static String ping(Favicon came)
	{
		return proxy.ping(came).getFavicon();
	}

	private static String favicon(String image) throws IOException
	{
		return Favicon.create(ImageIO.read(new File(DATA, image + ".png"))).getEncoded();
	}

	private static void image(String name, int rgb) throws IOException
	{
		// Favicon.create accepts only 64 by 64 images.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int pixel = 0; pixel < 64 * 64; pixel++)
			image.setRGB(pixel % 64, pixel / 64, rgb);
		ImageIO.write(image, "png", new File(DATA, name + ".png"));
	}
}
