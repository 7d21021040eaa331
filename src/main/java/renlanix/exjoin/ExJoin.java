/*
 * Bukkit plugin that replaces vanilla join, quit and death lines with configurable broadcasts and
 * commands. It also rotates the server MOTD, writes timestamped log lines and records per-player
 * join and exit data. Every player event goes through handleEvent. handleEvent first tries the
 * player's own section in user.yml and falls back to the matching section of config.yml.
 * onPlayerDeath stores the cleaned death text in deathMessageMap, and formatMessage reads it for
 * %death% one tick later. onEnable lifts the player cap twice: it writes -1 into the internal
 * server's maxPlayers field by reflection, and onPlayerLogin turns every server-full rejection
 * into a success.
 */
package renlanix.exjoin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExJoin extends JavaPlugin implements Listener {
	/**
	 * Keeps a player's death text only from the death event until the broadcast on the next tick.
	 * formatMessage falls back to "unknown cause" when there is no entry.
	 */
	private final Map<UUID, String> deathMessageMap = new HashMap<>();
	/**
	 * loadNextMotd looks up this key to find the next entry in the rotation.
	 */
	private String currentMotdKey;
	/**
	 * Only the value loaded in onEnable sets the timer period. Values written later by
	 * loadNextMotd do not reschedule the timer.
	 */
	private int currentMotdDelay;
	private int currentMaxPlayers;
	private boolean loggingEnabled;
	/**
	 * Opened in append mode with auto-flush. It stays null when logging is off or the file could
	 * not be opened, and logToFile then drops messages.
	 */
	private PrintWriter logWriter;

	@Override
	public void onEnable() {
		Bukkit.getPluginManager().registerEvents(this, this);
		// Must run before setupLogging, because setupLogging reads the "logging" flag from this
		// config.
		saveDefaultConfig();
		setupLogging();
		logToFile("Плагин ExJoin успешно запущен");

		loadCustomMotds();

		// The delay is in seconds and is converted to ticks at 20 per second, so a delay of 30
		// gives a 600-tick period. A missing delay (-1) or no MOTD section (0) means no rotation.
		if (currentMotdDelay > 0) {
			Bukkit.getScheduler().runTaskTimer(this, this::loadNextMotd, currentMotdDelay * 20L,
					currentMotdDelay * 20L);
		}

		try {
			// Reaches the implementation's internal server object by reflection. Any failure is
			// only logged, so enabling goes on.
			Field serverField = Bukkit.getServer().getClass().getDeclaredField("server");
			serverField.setAccessible(true);
			Object minecraftServer = serverField.get(Bukkit.getServer());

			try {
				Field maxPlayersField = minecraftServer.getClass().getDeclaredField("maxPlayers");
				maxPlayersField.setAccessible(true);
				maxPlayersField.set(minecraftServer, -1);
			} catch (NoSuchFieldException e) {
				logToFile("Поле 'maxPlayers' не найдено: " + e.getMessage());
			} catch (IllegalAccessException e) {
				logToFile("Ошибка доступа к полю 'maxPlayers': " + e.getMessage());
			}

		} catch (Exception e) {
			logToFile("Ошибка при настройке максимального числа игроков: " + e.getMessage());
		}

		// The bundled user.yml and messages.yml are copied only when absent, so edits on disk are
		// kept.
		createOrLoadUserConfig();
		createOrLoadMessagesConfig();
	}

	@Override
	public void onDisable() {
		if (logWriter != null) {
			logToFile("Плагин ExJoin выключен");
			logWriter.close();
		}
	}

	private void setupLogging() {
		// Logging is on unless the config sets it to false.
		loggingEnabled = getConfig().getBoolean("logging", true);

		if (loggingEnabled) {
			try {
				File logFile = new File(getDataFolder(), "logs.txt");

				if (!logFile.exists()) {
					// The parent is the plugin data folder, which may not exist yet on first run.
					logFile.getParentFile().mkdirs();
					logFile.createNewFile();
				}

				// Append mode keeps earlier logs. The second argument flushes each println at
				// once.
				logWriter = new PrintWriter(new FileWriter(logFile, true), true);

			} catch (IOException e) {
				getLogger().warning("Не удалось создать файл логов: " + e.getMessage());
			}
		}
	}

	private void logToFile(String message) {
		if (loggingEnabled && logWriter != null) {
			String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			logWriter.println("[" + timestamp + "] " + message);
		}
	}

	private void createOrLoadUserConfig() {
		File userFile = new File(getDataFolder(), "user.yml");
		if (!userFile.exists()) {
			saveResource("user.yml", false);
		}
	}

	private void createOrLoadMessagesConfig() {
		File messagesFile = new File(getDataFolder(), "messages.yml");
		if (!messagesFile.exists()) {
			saveResource("messages.yml", false);
		}
	}

	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent event) {
		// Lets players in when the server is full and clears the kick text, so the player cap
		// never blocks a login.
		if (event.getResult() == PlayerLoginEvent.Result.KICK_FULL) {
			event.setResult(PlayerLoginEvent.Result.ALLOWED);
			event.setKickMessage("");
		}
	}

	private void loadCustomMotds() {
		FileConfiguration config = getConfig();
		ConfigurationSection motdSection = config.getConfigurationSection("motd");

		if (motdSection != null) {
			// Picks the starting entry at random, for example nextInt(3) when there are three
			// keys.
			List<String> motdKeys = new ArrayList<>(motdSection.getKeys(false));
			if (!motdKeys.isEmpty()) {

				String randomMotdKey = motdKeys.get(new Random().nextInt(motdKeys.size()));
				ConfigurationSection randomMotd = motdSection.getConfigurationSection(randomMotdKey);
				currentMotdKey = randomMotdKey;
				currentMotdDelay = randomMotd.getInt("delay", -1);
				// A missing maxplayer value passes -1 straight to setMaxPlayers.
				currentMaxPlayers = randomMotd.getInt("maxplayer", -1);
				updateMotd(randomMotd);
				updateMaxPlayers(currentMaxPlayers);
				logToFile("Загружен MOTD: " + randomMotdKey);
			} else {
				logToFile("В конфигурации не найдено записей MOTD");
			}
		}
	}

	private void updateMotd(ConfigurationSection motdConfig) {
		String line1 = motdConfig.getString("line1", "");
		String line2 = motdConfig.getString("line2", "");
		// The two lines are joined with a newline. A missing line becomes an empty string.
		Bukkit.getServer().setMotd(line1 + "\n" + line2);
	}

	private void loadNextMotd() {
		FileConfiguration config = getConfig();
		ConfigurationSection motdSection = config.getConfigurationSection("motd");

		if (motdSection != null) {
			List<String> motdKeys = new ArrayList<>(motdSection.getKeys(false));
			// A reload may leave the section empty; the rotation then waits for entries.
			if (motdKeys.isEmpty()) return;
			// If the current key was removed by a reload, indexOf gives -1 and the rotation
			// restarts at index 0. With 3 keys at index 2, (2+1)%3 wraps back to 0.
			int currentIndex = motdKeys.indexOf(currentMotdKey);
			int nextIndex = (currentIndex + 1) % motdKeys.size();
			String nextMotdKey = motdKeys.get(nextIndex);
			ConfigurationSection nextMotd = motdSection.getConfigurationSection(nextMotdKey);

			currentMotdKey = nextMotdKey;
			currentMotdDelay = nextMotd.getInt("delay", -1);
			currentMaxPlayers = nextMotd.getInt("maxplayer", -1);
			updateMotd(nextMotd);
			updateMaxPlayers(currentMaxPlayers);
			logToFile("Переключен на следующий MOTD: " + nextMotdKey);
		}
	}

	private void updateMaxPlayers(int maxPlayers) {
		Bukkit.getServer().setMaxPlayers(maxPlayers);
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		// Clearing the vanilla join line leaves only the broadcast from handleEvent.
		event.setJoinMessage(null);
		handleEvent(event.getPlayer(), "join");
		savePlayerDataOnJoin(event.getPlayer());
	}

	private String formatMessage(Player player, String message) {

		// %death% is filled before %player% and colour codes. Every & becomes §, including one
		// inside a death text or player name.
		String deathMessage = deathMessageMap.getOrDefault(player.getUniqueId(), "unknown cause");
		message = message.replace("%death%", deathMessage);
		return message.replace("%player%", player.getName()).replace("&", "§");
	}

	/**
	 * A "player:" prefix runs the command as the player and "server:" runs it as the console. Any
	 * other line is skipped without a log entry.
	 */
	private void executeCommands(Player player, List<String> commands) {
		for (String command : commands) {
			if (command.startsWith("player:")) {
				player.performCommand(command.substring("player:".length()).replace("%player%", player.getName()));
				logToFile("Игрок " + player.getName() + " выполнил команду: " + command);
			} else if (command.startsWith("server:")) {
				getServer().dispatchCommand(getServer().getConsoleSender(),
						command.substring("server:".length()).replace("%player%", player.getName()));
				logToFile("Сервер выполнил команду: " + command);
			}
		}
	}

	private void savePlayerDataOnJoin(Player player) {
		// There is one YAML file per UUID under userdata. A missing file loads as an empty
		// configuration, so the first join starts a new record.
		File userFile = new File(getDataFolder(), "userdata/" + player.getUniqueId() + ".yml");
		FileConfiguration userConfig = YamlConfiguration.loadConfiguration(userFile);

		userConfig.set("name", player.getName());
		// These keys contain spaces, so any code reading these files must use the same keys.
		userConfig.set("last login time", getCurrentFormattedTime());
		userConfig.set("entrance coordinates",
				formatCoordinates(player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ()));

		try {
			userConfig.save(userFile);
			logToFile("Сохранены данные входа игрока " + player.getName());
		} catch (IOException e) {
			logToFile("Ошибка сохранения данных игрока " + player.getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		event.setQuitMessage(null);
		handleEvent(event.getPlayer(), "quit");
		savePlayerDataOnQuit(event.getPlayer());
	}

	/**
	 * Loads the existing file and adds the quit fields only, so the name and login fields from the
	 * join stay in place.
	 */
	private void savePlayerDataOnQuit(Player player) {
		File userFile = new File(getDataFolder(), "userdata/" + player.getUniqueId() + ".yml");
		FileConfiguration userConfig = YamlConfiguration.loadConfiguration(userFile);

		userConfig.set("last release time", getCurrentFormattedTime());
		userConfig.set("exit coordinates",
				formatCoordinates(player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ()));

		try {
			userConfig.save(userFile);
			logToFile("Сохранены данные выхода игрока " + player.getName());
		} catch (IOException e) {
			logToFile("Ошибка сохранения данных игрока " + player.getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	private String getCurrentFormattedTime() {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("[HH:mm:ss] [dd.MM.yyyy]");
		return dtf.format(LocalDateTime.now());
	}

	private String formatCoordinates(double x, double y, double z) {
		// String.format uses the default locale, so the decimal separator may be a comma. For
		// example, 10.5, 64, -3.456 becomes "x10.50 y64.00 z-3.46" with a dot.
		return String.format("x%.2f y%.2f z%.2f", x, y, z);
	}

	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
		Player player = event.getEntity();
		String deathMessage = event.getDeathMessage();

		// A null death message causes no broadcast and no map entry.
		if (deathMessage != null) {
			// With death messages enabled, the "death" broadcast below replaces the vanilla line.
			if (getConfig().getBoolean("death.enable")) {
				event.setDeathMessage(null);
			}
			String playerName = player.getName();

			// Strips the leading player name, so "Steve fell from a high place" becomes "fell from
			// a high place". That text is then the lookup key in the death section of
			// messages.yml.
			if (deathMessage.startsWith(playerName)) {
				deathMessage = deathMessage.substring(playerName.length()).trim();
			}

			// Read from disk on every death, so edits to messages.yml apply without a reload.
			FileConfiguration messagesConfig = YamlConfiguration
					.loadConfiguration(new File(getDataFolder(), "messages.yml"));
			ConfigurationSection deathMessagesSection = messagesConfig.getConfigurationSection("death");

			if (deathMessagesSection != null) {
				for (String key : deathMessagesSection.getKeys(false)) {
					// Only an exact key match is replaced. Otherwise the stripped vanilla text is
					// used.
					if (deathMessage.equals(key)) {
						deathMessage = deathMessagesSection.getString(key);
						break;
					}
				}
			}

			deathMessageMap.put(player.getUniqueId(), deathMessage);

			// Runs one tick later. The map entry lives only until this task has broadcast, so
			// formatMessage can fill %death%.
			Bukkit.getScheduler().runTaskLater(this, () -> {
				handleEvent(player, "death");
				deathMessageMap.remove(player.getUniqueId());
			}, 1L);
		}
	}

	@EventHandler
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		handleEvent(event.getPlayer(), "respawn");
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Only "reload" is handled. Returning false lets Bukkit show the command's usage text.
		if (command.getName().equalsIgnoreCase("exjoin") && args.length > 0) {
			if (args[0].equalsIgnoreCase("reload")) {
				// Refreshes getConfig, but the MOTD timer keeps the period it was scheduled with.
				reloadConfig();
				FileConfiguration messagesConfig = YamlConfiguration
						.loadConfiguration(new File(getDataFolder(), "messages.yml"));
				String reloadMessage = messagesConfig.getString("reload", "§8[§6ExJoin§8] the plugin has been reloaded");
				sender.sendMessage(reloadMessage);
				logToFile("Конфигурация плагина перезагружена пользователем " + sender.getName());
				return true;
			}
		}
		return false;
	}

	private void handleEvent(Player player, String eventType) {
		// Vanished players get no broadcast or commands. Their userdata files are still written by
		// the join and quit handlers.
		if (player.hasMetadata("isVanished")) {
			logToFile("Skipping " + eventType + " event for vanished player " + player.getName());
			return;
		}

		File userFile = new File(getDataFolder(), "user.yml");
		// user.yml is re-read on every event, so edits apply at once.
		FileConfiguration userConfig = YamlConfiguration.loadConfiguration(userFile);
		String playerName = player.getName();

		ConfigurationSection userEventSection = userConfig
				.getConfigurationSection("Users." + playerName + "." + eventType);
		// The key of the last join message chosen from this user section, written further down in
		// this method. It is empty if none was ever chosen.
		String joinMessageKey = userConfig.getString("Users." + playerName + ".join.lastMessage", "");

		// The player's own section wins. The global config is used only when that section is
		// missing, disabled, or leaves no eligible entry.
		if (userEventSection != null && userEventSection.getBoolean("enable", false)) {
			ConfigurationSection messagesSection = userEventSection.getConfigurationSection("messages");
			if (messagesSection != null) {
				List<String> validMessages = new ArrayList<>();
				Map<String, Double> messageChances = new HashMap<>();
				double totalChance = 0.0;

				for (String key : messagesSection.getKeys(false)) {
					ConfigurationSection messageSection = messagesSection.getConfigurationSection(key);
					if (messageSection == null) {
						logToFile("Подсекция " + key + " в " + eventType + " недействительна для " + playerName);
						continue;
					}

					if (eventType.equals("quit")) {
						List<String> requirements = messageSection.getStringList("requirements");
						// A quit entry that lists requirements is eligible only if the last join
						// key is listed. For example, requirements [vip] with last join key "vip"
						// passes.
						if (!requirements.isEmpty() && !requirements.contains(joinMessageKey)) {
							continue;
						}
					}

					String permission = messageSection.getString("permission.use", "*");
					if (!permission.equals("*") && !player.hasPermission(permission)) {
						continue;
					}

					List<String> worlds = messageSection.getStringList("world");
					String currentWorld = player.getWorld().getName();
					if (!worlds.contains("*") && !worlds.contains(currentWorld)) {
						continue;
					}

					// Chances are relative weights, not percentages. With 100 and 50 the total is
					// 150, and a random value up to 100 picks the first entry (two thirds of the
					// time).
					double chance = messageSection.getDouble("chance", 100.0);
					validMessages.add(key);
					messageChances.put(key, chance);
					totalChance += chance;
				}

				if (!validMessages.isEmpty()) {
					double randomValue = Math.random() * totalChance;
					double cumulativeChance = 0.0;
					String selectedKey = null;

					for (String key : validMessages) {
						cumulativeChance += messageChances.get(key);
						if (randomValue <= cumulativeChance) {
							selectedKey = key;
							break;
						}
					}

					if (selectedKey != null) {
						ConfigurationSection messageSection = messagesSection.getConfigurationSection(selectedKey);
						List<String> messages = messageSection.getStringList("text");
						if (!messages.isEmpty()) {

							// Each line in the text list has the same chance of being chosen.
							String selectedMessage = messages.get(new Random().nextInt(messages.size()));
							String formattedMessage = formatMessage(player, selectedMessage);
							Bukkit.broadcastMessage(formattedMessage);
							logToFile("Отправлено сообщение для " + eventType + " игроку " + playerName + ": "
									+ formattedMessage);

							List<String> commands = messageSection.getStringList("commands");
							executeCommands(player, commands);

							// Only join events record the chosen key. Quit entries read it through
							// their requirements.
							if (eventType.equals("join")) {
								userConfig.set("Users." + playerName + ".join.lastMessage", selectedKey);
								try {
									userConfig.save(userFile);
								} catch (IOException e) {
									logToFile("Ошибка сохранения lastMessage для " + playerName + ": " + e.getMessage());
								}
							}
						}
						// Returns even when the chosen entry has no text, so the global section is
						// not tried.
						return;
					}
				}
			}
		}

		// The global section is named after the event type. It has no requirements filter, and its
		// death.enable flag is also read by onPlayerDeath.
		ConfigurationSection eventConfig = getConfig().getConfigurationSection(eventType);
		if (eventConfig != null && eventConfig.getBoolean("enable")) {
			ConfigurationSection messagesSection = eventConfig.getConfigurationSection("messages");
			// An enabled event with no messages section ends here silently.
			if (messagesSection == null) {
				return;
			}

			List<String> validMessages = new ArrayList<>();
			Map<String, Double> messageChances = new HashMap<>();
			double totalChance = 0.0;

			for (String key : messagesSection.getKeys(false)) {
				ConfigurationSection messageSection = messagesSection.getConfigurationSection(key);
				if (messageSection == null) {
					continue;
				}

				String permission = messageSection.getString("permission.use", "*");
				if (!permission.equals("*") && !player.hasPermission(permission)) {
					continue;
				}

				List<String> worlds = messageSection.getStringList("world");
				String currentWorld = player.getWorld().getName();
				if (!worlds.contains("*") && !worlds.contains(currentWorld)) {
					continue;
				}

				double chance = messageSection.getDouble("chance", 100.0);
				validMessages.add(key);
				messageChances.put(key, chance);
				totalChance += chance;
			}

			if (!validMessages.isEmpty()) {
				double randomValue = Math.random() * totalChance;
				double cumulativeChance = 0.0;
				String selectedKey = null;

				for (String key : validMessages) {
					cumulativeChance += messageChances.get(key);
					if (randomValue <= cumulativeChance) {
						selectedKey = key;
						break;
					}
				}

				if (selectedKey != null) {
					ConfigurationSection messageSection = messagesSection.getConfigurationSection(selectedKey);
					List<String> messages = messageSection.getStringList("text");
					if (!messages.isEmpty()) {

						String selectedMessage = messages.get(new Random().nextInt(messages.size()));
						String formattedMessage = formatMessage(player, selectedMessage);
						Bukkit.broadcastMessage(formattedMessage);
						logToFile("Отправлено сообщение для " + eventType + " игроку " + playerName + ": "
								+ formattedMessage);

						List<String> commands = messageSection.getStringList("commands");
						executeCommands(player, commands);
					}
				}
			}
		} else {
			// Logged when the event section is missing or disabled, after the user section
			// produced nothing.
			logToFile("Событие " + eventType + " отключено или отсутствует в конфигурации для игрока " + playerName);
		}
	}
}
