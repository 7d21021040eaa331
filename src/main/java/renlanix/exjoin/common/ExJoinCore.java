/*
 * Handles join, quit, respawn and death events and rotates the server-list MOTD on both proxy and
 * backend, using only the ExPlatform and ExPlayer interfaces. init must run before anything else,
 * because it sets up the configs, the log, the language file and the PluginGuard that the event
 * and command methods read. For each event, a per-player section in user.yml is checked before the
 * shared section in config.yml. One message entry is then picked by weighted chance, broadcast,
 * and its commands run. On a backend, join and quit also record the player's time and coordinates
 * in a file named by UUID.
 */
package renlanix.exjoin.common;

import renlanix.exjoin.util.PluginGuard;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

public class ExJoinCore {

    private final ExPlatform platform;
    /**
     * Main settings from config.yml, loaded by setupConfig and reloaded by the "reload"
     * subcommand.
     */
    private ExConfig config;
    /**
     * Per-player overrides from user.yml under a "Users" section, looked up by name without regard
     * to case.
     */
    private ExConfig userConfig;
    /**
     * Messages from messages_<language>.yml; it is replaced on reload, so PluginGuard is given the
     * new instance each time.
     */
    private ExConfig languageConfig;
    private PluginGuard pluginGuard;
    /**
     * Final and cleared in place by loadMotds, so the repeating task started once in init sees
     * reloaded entries without being restarted.
     */
    private final List<Map<String, Object>> motdList = new ArrayList<>();
    /**
     * Index of the next MOTD entry to show; it wraps by modulo and is reset to 0 whenever the list
     * is reloaded.
     */
    private int motdIndex = 0;
    /**
     * Shared by event selection, death-message lists and MOTD-independent random picks.
     */
    private final Random random = new Random();
    /**
     * Stays null when logging is disabled or the file could not be opened; log() then does
     * nothing.
     */
    private PrintWriter logWriter;

    public ExJoinCore(ExPlatform platform) {
        this.platform = platform;
    }

    public ExConfig getConfig() {
        return config;
    }

    public void init() {
        // The data folder must exist before any default resource is copied into it or the log file
        // is opened.
        platform.getDataFolder().mkdirs();
        // Config has to load before logging and language setup, because both read their switches
        // from it.
        setupConfig();
        setupLogging();
        loadLanguage();

        // PluginGuard must exist before the join handler and onCommand run, since both call it
        // without a null check.
        pluginGuard = new PluginGuard(platform, "ExJoin", "YOUR_PROJECT_ID", 
                "https://keys.example/keys/keys.json", "ex");
        pluginGuard.setLanguageConfig(languageConfig);

        if (config.getBoolean("update-checker", true)) {
            pluginGuard.checkUpdates();
        }

        loadMotds();
        // Rotation starts only if loadMotds found entries.
        startMotdTask();

        Map<String, Object> consoleSection = config.getSection("console");
        if (consoleSection != null) {
            List<String> messages = (List<String>) consoleSection.get("messages");
            if (messages != null) {
                for (String msg : messages) {
                    // Console lines are formatted with no player, so %player% becomes "None".
                    platform.sendConsoleMessage(format(null, msg));
                }
            }
        }
        platform.getLogger().info("ExJoin Core initialized on " + (platform.isProxy() ? "Proxy" : "Backend"));
    }

    /**
     * Copies each bundled default only when the file is missing, so edits made on disk are never
     * overwritten.
     */
    private void setupConfig() {
        File configFile = new File(platform.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            saveResource("config.yml", configFile);
        }
        config = new ExConfig(configFile);
        config.load();

        File userFile = new File(platform.getDataFolder(), "user.yml");
        if (!userFile.exists()) {
            saveResource("user.yml", userFile);
        }
        userConfig = new ExConfig(userFile);
        userConfig.load();
    }


    private void loadLanguage() {
        // Falls back to "ru" when no language is set; "en" would resolve to messages_en.yml.
        String lang = config.getString("language", "ru");
        String fileName = "messages_" + lang + ".yml";
        File langFile = new File(platform.getDataFolder(), fileName);
        if (!langFile.exists()) {
            saveResource(fileName, langFile);
        }
        languageConfig = new ExConfig(langFile);
        languageConfig.load();
    }

    /**
     * Does nothing when the platform has no resource of that name. Callers check existence first,
     * because Files.copy refuses to replace an existing target.
     */
    private void saveResource(String resourcePath, File target) {
        try (InputStream in = platform.getResource(resourcePath)) {
            if (in != null) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath());
            }
        } catch (IOException e) {
            platform.getLogger().warning("Failed to save resource " + resourcePath + ": " + e.getMessage());
        }
    }

    private void setupLogging() {
        if (config.getBoolean("logging", true)) {
            try {
                File logFile = new File(platform.getDataFolder(), "logs.txt");
                // The true in FileWriter appends to the existing log; the true in PrintWriter
                // turns on autoflush so every println reaches the file at once.
                logWriter = new PrintWriter(new FileWriter(logFile, true), true);
            } catch (IOException e) {
                platform.getLogger().warning("Failed to setup logging: " + e.getMessage());
            }
        }
    }

    /**
     * Writes one line per call, for example "[2024-01-31 18:05:09] Player Steve joined".
     */
    public void log(String message) {
        if (logWriter != null) {
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            logWriter.println("[" + timestamp + "] " + message);
        }
    }

    private void loadMotds() {
        motdList.clear();
        motdIndex = 0;
        Map<String, Object> motdSection = config.getSection("motd");
        // The switch key here is "enabled", while event sections use "enable".
        if (motdSection == null || !Boolean.TRUE.equals(motdSection.get("enabled"))) return;

        // Every map-valued child of the motd section becomes one entry, in the section's iteration
        // order; scalar keys such as "enabled" are skipped.
        for (Map.Entry<String, Object> entry : motdSection.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> motd) {
                motdList.add((Map<String, Object>) motd);
            }
        }
    }

    private void startMotdTask() {
        if (motdList.isEmpty()) return;
        // Runs at once and then repeatedly with period 200, in whatever units the platform's
        // scheduler uses.
        platform.runRepeatingTask(this::loadNextMotd, 0, 200L);
    }

    private void loadNextMotd() {
        if (motdList.isEmpty()) return;

        Map<String, Object> motd = motdList.get(motdIndex);
        // With three entries the index goes 0, 1, 2, 0, and so on.
        motdIndex = (motdIndex + 1) % motdList.size();

        String line1 = (String) motd.getOrDefault("line1", "");
        String line2 = (String) motd.getOrDefault("line2", "");
        
        // Missing lines become empty strings, so a MOTD with only line1 still sends "line1\n".
        platform.setMotd(line1 + "\n" + line2);
        
        // Max players changes only when the entry has a numeric "maxplayer"; otherwise the last
        // value set stays.
        Object maxPlayers = motd.get("maxplayer");
        if (maxPlayers instanceof Number) {
            platform.setMaxPlayers(((Number) maxPlayers).intValue());
        }
    }

    public void onPlayerJoin(ExPlayer player) {
        // Vanished players are skipped entirely: no log line, no message, no saved data and no
        // update notice.
        if (player.isVanished()) return;
        log("Player " + player.getName() + " joined");
        boolean isBackend = !platform.isProxy();
        boolean disableOnBackend = config.getBoolean("disable-join-quit-on-backend", false);

        // Messages are suppressed only on a backend that has disable-join-quit-on-backend set; a
        // proxy always handles them.
        if (!isBackend || !disableOnBackend) {
            if (!player.hasPlayedBefore()) {
                // First joins use the separate "firstjoin" section instead of "join".
                handleEvent(player, "firstjoin");
            } else {
                handleEvent(player, "join");
            }
        }

        if (!platform.isProxy()) {
            savePlayerData(player, "entrance");
        }

        if (config.getBoolean("update-checker", true) && player.isOp()) {
            String latest = pluginGuard.getLatestVersion();
            String current = pluginGuard.getCurrentVersion();
            // Versions are compared as strings ignoring case, so any difference counts as newer
            // unless the rule below applies.
            if (latest != null && !current.equalsIgnoreCase(latest)) {
                // A 3.x release is not offered as an update to a 4.x install
                if (current.startsWith("4.") && latest.startsWith("3.")) return;
                Object updateMsgs = languageConfig.get("update-available", null);
                if (updateMsgs instanceof List) {
                    for (String msg : (List<String>) updateMsgs) {
                        // Fills in the %current%, %latest% and %link% placeholders, then turns &
                        // colour codes into §.
                        player.sendMessage(msg.replace("%current%", current).replace("%latest%", latest).replace("%link%", pluginGuard.getVersionsUrl()).replace("&", "§"));
                    }
                }
            }
        }
    }

    public void onPlayerQuit(ExPlayer player) {
        if (player.isVanished()) return;
        log("Player " + player.getName() + " quit");
        // Uses the same backend suppression rule as onPlayerJoin.
        boolean isBackend = !platform.isProxy();
        boolean disableOnBackend = config.getBoolean("disable-join-quit-on-backend", false);

        if (!isBackend || !disableOnBackend) {
            handleEvent(player, "quit");
        }

        if (!platform.isProxy()) {
            savePlayerData(player, "exit");
        }
    }

    public void onPlayerRespawn(ExPlayer player) {
        if (platform.isProxy()) return;
        handleEvent(player, "respawn");
    }

    public String onPlayerDeath(ExPlayer player, ExPlayer killer, String cause, String weapon, boolean invisible) {
        // Returns null on a proxy, where no death message is built.
        if (platform.isProxy()) return null;
        log("Player " + player.getName() + " died (Cause: " + cause + ")");

        String deathMessage = getDeathMessage(player, killer, cause, weapon, invisible);
        String screenFormat = config.getString("death-screen-format", "&c%death-full%");
        // %death-full% gets the full formatted message and %death% the raw cause name. With the
        // default format, the screen shows the message in red.
        String screenMessage = screenFormat.replace("%death-full%", deathMessage).replace("%death%", cause).replace("&", "§");
        platform.setDeathScreenMessage(player, screenMessage);
        handleEvent(player, "death");

        return deathMessage;
    }

    /**
     * Builds the chat death message in three stages: it picks a cause key, finds the text, then
     * applies the format and the killer name.
     */
    private String getDeathMessage(ExPlayer player, ExPlayer killer, String cause, String weapon, boolean invisible) {
        String causeKey = cause;
        // A language file may have no death-causes section; then no key is found in it.
        Map<String, Object> languageCauses = languageConfig.getSection("death-causes");
        String killerName = killer != null ? killer.getName() : "";
        
        if (invisible) {
            // The §k formatting code is put in front of the killer's name, so it is applied to the
            // name wherever it appears.
            killerName = "§k" + killerName;
        }

        // With a killer, a WEAPON_<weapon> key is tried first and then <cause>_BY_PLAYER, each
        // only if the language file defines it. For example, cause ENTITY_ATTACK with weapon
        // IRON_SWORD uses WEAPON_IRON_SWORD if it exists, otherwise ENTITY_ATTACK_BY_PLAYER if
        // that exists.
        if (killer != null) {
            if (weapon != null && !weapon.isEmpty()) {
                String weaponKey = "WEAPON_" + weapon;
                if (languageCauses != null && languageCauses.containsKey(weaponKey)) {
                    causeKey = weaponKey;
                }
            }
            // This is true only when no weapon key was chosen, so the PvP key never replaces a
            // weapon key.
            if (causeKey.equals(cause)) {
                String pvpKey = cause + "_BY_PLAYER";
                if (languageCauses != null && languageCauses.containsKey(pvpKey)) {
                    causeKey = pvpKey;
                }
            }
        }
        
        String customMsg = null;
        // A user's own death section wins over the language file. Its causes map is tried with the
        // chosen key, then the raw cause, then DEFAULT.
        try {
            Map<String, Object> deathSection = getUserEventSection(player, "death");
            if (deathSection != null && Boolean.TRUE.equals(deathSection.get("enable"))) {
                Map<String, Object> causesMap = (Map<String, Object>) deathSection.get("causes");
                if (causesMap != null) {
                    Object causeMsgObj = causesMap.get(causeKey);
                    if (causeMsgObj == null && !causeKey.equals(cause)) {
                        causeMsgObj = causesMap.get(cause);
                    }
                    if (causeMsgObj == null) {
                        causeMsgObj = causesMap.get("DEFAULT");
                    }

                    if (causeMsgObj instanceof String) {
                        customMsg = (String) causeMsgObj;
                    } else if (causeMsgObj instanceof List) {
                        List<?> rawList = (List<?>) causeMsgObj;
                        if (!rawList.isEmpty()) {
                            // For a list, one element is picked uniformly at random; an empty list
                            // or a null element leaves customMsg null.
                            Object randomElement = rawList.get(random.nextInt(rawList.size()));
                            if (randomElement != null) {
                                customMsg = randomElement.toString();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            platform.getLogger().warning("Error reading custom death message: " + t.getMessage());
        }
        
        String message;
        if (customMsg != null) {
            message = customMsg;
        } else {
            String defaultMsg = languageConfig.getString("death-causes.DEFAULT", "&7умер");
            
            if (causeKey.equals("SUICIDE")) {
                if (languageCauses == null || !languageCauses.containsKey("SUICIDE")) {
                    // A SUICIDE with no language entry gets one of four built-in lines at random
                    // instead of the DEFAULT text.
                    List<String> fallbacks = Arrays.asList(
                        "&7решил закончить всё здесь и сейчас",
                        "&7самоликвидировался",
                        "&7не выдержал тяжести бытия",
                        "&7ушёл по собственному желанию"
                    );
                    defaultMsg = fallbacks.get(random.nextInt(fallbacks.size()));
                }
            }

            message = pickRandomMessageFromLang("death-causes." + causeKey, defaultMsg);
            
            // If the chosen weapon or PvP key gave nothing, the plain cause key is tried before
            // settling on the default.
            if (message.equals(defaultMsg) && !causeKey.equals(cause)) {
                message = pickRandomMessageFromLang("death-causes." + cause, defaultMsg);
            }
        }

        String format = config.getString("death-message-format", "&c%player% %message%");
        String finalMsg = format.replace("%player%", player.getName()).replace("%message%", message);

        // When the message has no %killer% placeholder, the separator and killer name are added at
        // the end, for example "&cSteve fell" + " игроком " + "Alex".
        if (killer != null && !message.contains("%killer%")) {
            String separator = languageConfig.getString("pvp-separator", "игроком");
            finalMsg += " " + separator + " " + killerName;
        }

        // The & to § conversion is done last, so colour codes from the format, the message and the
        // separator are all converted.
        return finalMsg.replace("%killer%", killerName).replace("&", "§");
    }

    /**
     * Looks for an enabled user section first and falls back to the config section of the same
     * name. Entries that pass the world, server and permission filters are then drawn by weight.
     */
    private void handleEvent(ExPlayer player, String type) {
        Map<String, Object> typeSection = null;
        try {
            typeSection = getUserEventSection(player, type);
        } catch (Throwable t) {
            platform.getLogger().warning("Error reading user event config: " + t.getMessage());
        }

        if (typeSection == null || !Boolean.TRUE.equals(typeSection.get("enable"))) {
            // A user section that exists but has no enable set to true is ignored in favour of the
            // shared config.
            typeSection = config.getSection(type);
        }

        if (typeSection == null || !Boolean.TRUE.equals(typeSection.get("enable"))) return;

        Map<String, Object> messages = (Map<String, Object>) typeSection.get("messages");
        if (messages == null) return;

        List<Map<String, Object>> validEntries = new ArrayList<>();
        double totalChance = 0;

        for (Object obj : messages.values()) {
            if (!(obj instanceof Map)) continue;
            Map<String, Object> entry = (Map<String, Object>) obj;

            // World filters apply only on a backend. A player with no location is treated as being
            // in world "*", which passes only if the list is absent or contains "*".
            if (!platform.isProxy()) {
                List<String> worlds = (List<String>) entry.get("world");
                ExLocation loc = player.getLocation();
                String currentWorld = loc != null ? loc.world() : "*";
                if (worlds != null && !worlds.contains("*") && !worlds.contains(currentWorld)) continue;
            }

            List<String> servers = (List<String>) entry.get("server");
            String currentServer = player.getServerName();
            if (servers != null && !servers.contains("*") && !servers.contains(currentServer)) continue;

            Map<String, Object> perm = (Map<String, Object>) entry.get("permission");
            if (perm != null) {
                String usePerm = (String) perm.get("use");
                // A "use" permission of "*" or no permission at all lets everyone through.
                if (usePerm != null && !usePerm.equals("*") && !player.hasPermission(usePerm)) continue;
            }

            // Chance defaults to 100. A number or a string such as "25%" or " 25 " overrides it,
            // and an unparsable string keeps 100.
            double chance = 100.0;
            Object chanceObj = entry.get("chance");
            if (chanceObj instanceof Number) {
                chance = ((Number) chanceObj).doubleValue();
            } else if (chanceObj instanceof String) {
                String chanceStr = (String) chanceObj;
                if (chanceStr.endsWith("%")) {
                    chanceStr = chanceStr.substring(0, chanceStr.length() - 1);
                }
                try {
                    chance = Double.parseDouble(chanceStr.trim());
                } catch (NumberFormatException ignored) {}
            }

            validEntries.add(entry);
            totalChance += chance;
        }

        if (validEntries.isEmpty()) return;

        // For example, chances 50 and "25%" give a total of 75. A draw of 60 passes 50 and reaches
        // 75, so the second entry is picked.
        double randomValue = random.nextDouble() * totalChance;
        double cumulative = 0;
        Map<String, Object> selected = null;

        // Chance is parsed again with the same rules as above, so the running total matches
        // totalChance.
        for (Map<String, Object> entry : validEntries) {
            double chance = 100.0;
            Object chanceObj = entry.get("chance");
            if (chanceObj instanceof Number) {
                chance = ((Number) chanceObj).doubleValue();
            } else if (chanceObj instanceof String) {
                String chanceStr = (String) chanceObj;
                if (chanceStr.endsWith("%")) {
                    chanceStr = chanceStr.substring(0, chanceStr.length() - 1);
                }
                try {
                    chance = Double.parseDouble(chanceStr.trim());
                } catch (NumberFormatException ignored) {}
            }

            cumulative += chance;
            if (randomValue <= cumulative) {
                selected = entry;
                break;
            }
        }

        if (selected != null) {
            List<String> texts = (List<String>) selected.get("text");
            if (texts != null && !texts.isEmpty()) {
                // All text lines are joined into one broadcast, with placeholders and colours
                // applied by format.
                String msg = String.join("\n", texts);
                platform.broadcast(format(player, msg));
            }

            List<String> commands = (List<String>) selected.get("commands");
            if (commands != null) {
                for (String cmd : commands) {
                    // The prefix decides who runs the command. "player:" runs it as the player and
                    // "server:" runs it from the console. "velocity:" and "proxy:" both go to
                    // executeProxyCommand. A command with no prefix is ignored, and only %player%
                    // is replaced in commands.
                    if (cmd.startsWith("player:")) {
                        player.performCommand(cmd.substring(7).replace("%player%", player.getName()));
                    } else if (cmd.startsWith("server:")) {
                        platform.executeConsoleCommand(cmd.substring(7).replace("%player%", player.getName()));
                    } else if (cmd.startsWith("velocity:")) {
                        platform.executeProxyCommand(player, cmd.substring(9).replace("%player%", player.getName()));
                    } else if (cmd.startsWith("proxy:")) {
                        platform.executeProxyCommand(player, cmd.substring(6).replace("%player%", player.getName()));
                    }
                }
            }
        }
    }

    /**
     * Accepts a plain string, a list (one element picked uniformly), or a section of variants.
     * Each variant is a string worth 100 or a map with text and an optional numeric chance, drawn
     * by weight. An empty or unknown shape returns defaultValue.
     */
    private String pickRandomMessageFromLang(String key, String defaultValue) {
        Object obj = languageConfig.get(key, null);
        if (obj == null) return defaultValue;

        if (obj instanceof String) return (String) obj;
        if (obj instanceof List) {
            List<String> list = (List<String>) obj;
            return list.isEmpty() ? defaultValue : list.get(random.nextInt(list.size()));
        }
        
        if (obj instanceof Map) {
            Map<String, Object> section = (Map) obj;
            // Variants are keyed by their text, so the draw order follows HashMap iteration order,
            // not the order in the file.
            Map<String, Double> variantChances = new HashMap<>();
            double totalChance = 0;

            for (Object variantObj : section.values()) {
                if (variantObj instanceof Map) {
                    Map<String, Object> varMap = (Map) variantObj;
                    String text = (String) varMap.get("text");
                    Object chanceObj = varMap.get("chance");
                    double chance = 100.0;
                    if (chanceObj instanceof Number) {
                        chance = ((Number) chanceObj).doubleValue();
                    }
                    if (text != null) {
                        variantChances.put(text, chance);
                        totalChance += chance;
                    }
                } else if (variantObj instanceof String) {
                    variantChances.put((String) variantObj, 100.0);
                    totalChance += 100.0;
                }
            }

            if (variantChances.isEmpty()) return defaultValue;

            double randomValue = random.nextDouble() * totalChance;
            double cumulative = 0;

            for (Map.Entry<String, Double> entry : variantChances.entrySet()) {
                cumulative += entry.getValue();
                if (randomValue <= cumulative) {
                    return entry.getKey();
                }
            }
        }

        return defaultValue;
    }

    private String format(ExPlayer player, String message) {
        String playerName = player != null ? player.getName() : "None";
        // %op_player% becomes the names of all online operators joined by ", ", or an empty string
        // when none are online.
        String opPlayers = platform.getOnlinePlayers().stream()
                .filter(ExPlayer::isOp)
                .map(ExPlayer::getName)
                .collect(Collectors.joining(", "));
        
        return message.replace("%player%", playerName)
                      .replace("%op_player%", opPlayers)
                      .replace("&", "§");
    }

    /**
     * Returns true when it handled the label. Unknown labels, and the main labels with an unknown
     * subcommand, return false.
     */
    public boolean onCommand(ExPlayer sender, String label, String[] args) {
        if (label.equalsIgnoreCase("exjoin") || label.equalsIgnoreCase("ex") || label.equalsIgnoreCase("exjoinv") || label.equalsIgnoreCase("exjoinvelocity")) {
            // PluginGuard gets the first chance at every main-label command; if it consumes one,
            // the subcommands below are not reached.
            if (pluginGuard.handleCommand(sender, args)) return true;

            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("reload")) {
                    if (!sender.hasPermission("exjoin.admin")) {
                        sender.sendMessage("§cNo permission.");
                        return true;
                    }
                    // Reload refreshes the configs, language and MOTD list, but the log writer and
                    // the update-check switch applied at init are left as they were.
                    config.load();
                    userConfig.load();
                    loadLanguage();
                    pluginGuard.setLanguageConfig(languageConfig);
                    loadMotds();
                    sender.sendMessage(languageConfig.getString("reload", "§aReloaded!").replace("&", "§"));
                    return true;
                }
                if (args[0].equalsIgnoreCase("reloadusers")) {
                    // Without permission, this and debug return silently, unlike reload, which
                    // tells the sender.
                    if (!sender.hasPermission("exjoin.admin")) return true;
                    userConfig.load();
                    sender.sendMessage("§aUser config reloaded!");
                    return true;
                }
                if (args[0].equalsIgnoreCase("debug")) {
                    if (!sender.hasPermission("exjoin.admin")) return true;
                    sender.sendMessage("§eExJoin Debug Info:");
                    sender.sendMessage("§7Platform: " + (platform.isProxy() ? "Proxy" : "Backend"));
                    sender.sendMessage("§7Version: " + platform.getVersion());
                    sender.sendMessage("§7Online: " + platform.getOnlinePlayers().size());
                    return true;
                }
            }
        }
        
        if (label.equalsIgnoreCase("exserver")) {
            if (!sender.hasPermission("exjoin.server")) return true;
            if (args.length < 2) {
                sender.sendMessage(languageConfig.getString("exserver-usage", "Usage: /exserver <player> <ip:port>").replace("&", "§"));
                return true;
            }
            ExPlayer target = platform.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(languageConfig.getString("exserver-player-offline", "Offline!").replace("&", "§"));
                return true;
            }

            String address = args[1];
            String host = address;
            // 25565 is used when no port is given or the port part does not parse as an integer;
            // "play.host:25570" gives host "play.host" and port 25570.
            int port = 25565;

            if (address.contains(":")) {
                String[] parts = address.split(":");
                host = parts[0];
                try {
                    port = Integer.parseInt(parts[1]);
                } catch (Exception ignored) {}
            }

            final String fHost = host;
            final int fPort = port;

            // The transfer runs after a delay of 40 in the platform's scheduler units, so the
            // success message below is sent first.
            platform.runTaskLater(() -> {
                target.transfer(fHost, fPort);
            }, 40L);

            sender.sendMessage(languageConfig.getString("exserver-success", "Redirecting!").replace("&", "§")
                    .replace("%player%", target.getName())
                    .replace("%address%", address));
            return true;
        }
        
        return false;
    }

    /**
     * Scans all keys under Users and returns the first that matches the name ignoring case and has
     * a map value; otherwise it returns null.
     */
    private Map<String, Object> getUserSection(String playerName) {
        if (userConfig == null) return null;
        Map<String, Object> users = userConfig.getSection("Users");
        if (users == null) return null;

        for (Map.Entry<String, Object> entry : users.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(playerName)) {
                if (entry.getValue() instanceof Map) {
                    return (Map<String, Object>) entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the player has no user entry or the event key is not a section.
     */
    private Map<String, Object> getUserEventSection(ExPlayer player, String type) {
        Map<String, Object> userSection = getUserSection(player.getName());
        if (userSection == null) return null;

        Object typeObj = userSection.get(type);
        if (typeObj instanceof Map) {
            return (Map<String, Object>) typeObj;
        }
        return null;
    }

    /**
     * Loads userdata/<uuid>.yml, overwrites the name and the "last <prefix> time" key, and adds
     * "<prefix> coordinates" such as "x12.50 y64.00 z-3.25" when the location is known. It then
     * saves the file straight away.
     */
    private void savePlayerData(ExPlayer player, String prefix) {
        File userDataDir = new File(platform.getDataFolder(), "userdata");
        userDataDir.mkdirs();
        File userFile = new File(userDataDir, player.getUniqueId() + ".yml");
        ExConfig data = new ExConfig(userFile);
        data.load();

        data.set("name", player.getName());
        data.set("last " + prefix + " time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yyyy")));
        ExLocation loc = player.getLocation();
        if (loc != null) {
            data.set(prefix + " coordinates", String.format("x%.2f y%.2f z%.2f", loc.x(), loc.y(), loc.z()));
        }
        data.save();
    }

    public void stop() {
        // Closes the log file; logging after this call goes to a closed writer.
        if (logWriter != null) logWriter.close();
    }
}
