/*
 * Stand-in for the BungeeCord proxy, with no network, players or servers: it loads the plug-ins of
 * a folder through the API's PluginManager and is their console, reading commands and "ping".
 */
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer
{
	private final Logger logger = Logger.getLogger("StandInProxy");

	private final File pluginsFolder;

	private final PluginManager pluginManager;

	/**
	 * The console: named CONSOLE, it has every permission and prints what it is sent as plain text.
	 */
	private final CommandSender console = (CommandSender) Proxy.newProxyInstance(CommandSender.class.getClassLoader(),
			new Class<?>[] {CommandSender.class}, (sender, method, args) ->
			{
				switch (method.getName())
				{
					case "getName":
						return "CONSOLE";
					case "hasPermission":
						return true;
					case "sendMessage":
						Object message = args[0];
						if (message instanceof BaseComponent)
							message = ((BaseComponent) message).toPlainText();
						else if (message instanceof BaseComponent[])
							message = BaseComponent.toPlainText((BaseComponent[]) message);
						System.out.println(message);
				}
				return null;
			});

	/**
	 * Loads and enables the plug-in jars in the folder. Only one may be made in a JVM.
	 */
	public StandInProxy(File pluginsFolder)
	{
		this.pluginsFolder = pluginsFolder;
		setInstance(this);
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/**
	 * Runs the proxy on the plugins folder given as the first argument until standard input ends.
	 */
	public static void main(String[] args)
	{
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine())
		{
			String line = in.nextLine().trim();
			if (line.equals("ping"))
			{
				String favicon = proxy.ping(null).getFavicon();
				System.out.println(favicon == null ? "The ping has no favicon." : favicon);
			}
			else if (!line.isEmpty() && !proxy.pluginManager.dispatchCommand(proxy.console, line))
				System.out.println("Unknown command: " + line);
		}
		// The plug-ins may have started threads that are no daemons.
		System.exit(0);
	}

	/**
	 * Fires a server-list ping that comes with the given favicon and returns its response.
	 */
	public ServerPing ping(Favicon favicon)
	{
		ServerPing response = new ServerPing();
		response.setFavicon(favicon);
		return pluginManager.callEvent(new ProxyPingEvent(null, response, (event, error) -> {})).getResponse();
	}

	@Override
	public String getName()
	{
		return "StandInProxy";
	}

	@Override
	public String getVersion()
	{
		return "1.0";
	}

	@Override
	public String getTranslation(String name, Object... args)
	{
		// The key is returned unchanged and the arguments are ignored, unlike BungeeCord, which
		// looks the key up in its message bundle and formats the arguments into it.
		return name;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers()
	{
		return Collections.emptyList();
	}

	@Override
	public ProxiedPlayer getPlayer(String name)
	{
		return null;
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid)
	{
		return null;
	}

	@Override
	public Map<String, ServerInfo> getServers()
	{
		return Collections.emptyMap();
	}

	@Override
	public ServerInfo getServerInfo(String name)
	{
		return null;
	}

	@Override
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter()
	{
		return null;
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter)
	{}

	@Override
	public ReconnectHandler getReconnectHandler()
	{
		return null;
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler)
	{}

	@Override
	public void stop()
	{
		// Exits at once without disabling the plug-ins, unlike BungeeCord, which disables them
		// before shutting down.
		System.exit(0);
	}

	@Override
	public void stop(String reason)
	{
		stop();
	}

	@Override
	public void registerChannel(String channel)
	{}

	@Override
	public void unregisterChannel(String channel)
	{}

	@Override
	public Collection<String> getChannels()
	{
		return Collections.emptyList();
	}

	@Override
	public String getGameVersion()
	{
		return "";
	}

	@Override
	public int getProtocolVersion()
	{
		return 0;
	}

	@Override
	public ServerInfo constructServerInfo(String name, java.net.InetSocketAddress address, String motd, boolean restricted)
	{
		return null;
	}

	@Override
	public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted)
	{
		return null;
	}

	@Override
	public CommandSender getConsole()
	{
		return console;
	}

	@Override
	public File getPluginsFolder()
	{
		return pluginsFolder;
	}

	@Override
	public TaskScheduler getScheduler()
	{
		// Returns null where BungeeCord returns its task scheduler, so a plug-in that schedules
		// through it gets a NullPointerException.
		return null;
	}

	@Override
	public int getOnlineCount()
	{
		return 0;
	}

	@Override
	public void broadcast(String message)
	{}

	@Override
	public void broadcast(BaseComponent... message)
	{}

	@Override
	public void broadcast(BaseComponent message)
	{}

	@Override
	public Collection<String> getDisabledCommands()
	{
		return Collections.emptyList();
	}

	/**
	 * PluginManager.dispatchCommand reads isLogCommands alone; every answer is false.
	 */
	@Override
	public ProxyConfig getConfig()
	{
		return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
				new Class<?>[] {ProxyConfig.class}, (config, method, args) -> false);
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName)
	{
		return Collections.emptyList();
	}

	@Override
	public Title createTitle()
	{
		return null;
	}

	@Override
	public Unsafe unsafe()
	{
		return null;
	}
}
