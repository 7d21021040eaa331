/*
 * Checks a license key against a remote JSON document and asks the Modrinth API whether a newer
 * release exists. The constructor reads the current version, sets the generic versions page as the
 * download link and at once starts verifying any key stored in license.yml. verifyLicense does its
 * HTTP work through platform.runAsync and returns its boolean result through platform.runSync.
 * handleCommand and the saved-key check both call verifyLicense, and a key that matches through
 * the command is written back to license.yml. Player and console texts come from languageConfig
 * once setLanguageConfig has supplied one, and from built-in defaults otherwise.
 */
package renlanix.exjoin.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import renlanix.exjoin.common.ExConfig;
import renlanix.exjoin.common.ExPlatform;
import renlanix.exjoin.common.ExPlayer;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

public class PluginGuard {
    private final ExPlatform platform;
    private final String pluginName;
    private final String modrinthProjectId;
    private final String licenseUrl;
    private final String commandName;

    /**
     * Filled in by checkUpdates from its background task. latestVersion stays null until a check
     * reads a non-empty version list, and latestVersionUrl starts as the versions page.
     */
    private String latestVersion;
    private String latestVersionUrl;
    private final String currentVersion;
    private final String defaultVersionsUrl;

    private ExConfig languageConfig;
    /**
     * Written only from the verification callbacks and stays false until a key has matched.
     */
    private boolean isLicensed = false;

    public PluginGuard(ExPlatform platform, String pluginName, String modrinthProjectId, String licenseUrl, String commandName) {
        this.platform = platform;
        this.pluginName = pluginName;
        this.modrinthProjectId = modrinthProjectId;
        this.licenseUrl = licenseUrl;
        this.commandName = commandName;
        this.currentVersion = platform.getVersion();
        this.defaultVersionsUrl = "https://modrinth.com/plugin/" + pluginName.toLowerCase() + "/versions";
        this.latestVersionUrl = defaultVersionsUrl;
        // The saved-key result arrives later through a scheduled callback, so isLicensed() can
        // still return false right after construction.
        checkSavedLicense();
    }

    public void setLanguageConfig(ExConfig languageConfig) {
        this.languageConfig = languageConfig;
    }

    private void checkSavedLicense() {
        File licenseFile = new File(platform.getDataFolder(), "license.yml");
        if (licenseFile.exists()) {
            ExConfig config = new ExConfig(licenseFile);
            config.load();
            String savedKey = config.getString("key", null);
            // A missing, empty or whitespace-only key skips verification and leaves isLicensed
            // false.
            if (savedKey != null && !savedKey.trim().isEmpty()) {
                verifyLicense(savedKey, (Boolean matches) -> {
                    this.isLicensed = matches;
                    if (matches) {
                        platform.getLogger().info("License key verified successfully from license.yml.");
                    } else {
                        platform.getLogger().warning("Error: The saved license key in license.yml is invalid!");
                    }
                });
            }
        }
    }

    /**
     * Sets the key on a new ExConfig and saves it without calling load first.
     */
    private void saveLicense(String key) {
        File licenseFile = new File(platform.getDataFolder(), "license.yml");
        ExConfig config = new ExConfig(licenseFile);
        config.set("key", key);
        config.save();
    }

    public boolean isLicensed() {
        return isLicensed;
    }

    /**
     * Returns true when the first argument is "license" in any letter case, even though
     * verification finishes later. Returns false for anything else so the caller can try its other
     * subcommands.
     */
    public boolean handleCommand(ExPlayer sender, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("license")) {
            // When no key is given, only the usage line is sent.
            if (args.length < 2) {
                String usageMsg = languageConfig != null ? languageConfig.getString("license-usage", "§8[§6" + pluginName + "§8] §7Usage: §e/" + commandName + " license {code}") : "§8[§6" + pluginName + "§8] §7Usage: §e/" + commandName + " license {code}";
                sender.sendMessage(usageMsg.replace("&", "§"));
                return true;
            }

            String inputKey = args[1];
            String checkingMsg = languageConfig != null ? languageConfig.getString("license-checking", "§8[§6" + pluginName + "§8] §7Checking license, please wait...") : "§8[§6" + pluginName + "§8] §7Checking license, please wait...";
            // Sent before verification starts, because the answer arrives only after the remote
            // request completes.
            sender.sendMessage(checkingMsg.replace("&", "§"));

            // Only a match saves the key. A mismatch also clears an isLicensed flag that was set
            // earlier.
            verifyLicense(inputKey, (Boolean matches) -> {
                if (matches) {
                    this.isLicensed = true;
                    saveLicense(inputKey);
                    String successMsg = languageConfig != null ? languageConfig.getString("license-check-success", "§8[§6" + pluginName + "§8] §aLicense confirmed! The key matches.") : "§8[§6" + pluginName + "§8] §aLicense confirmed! The key matches.";
                    sender.sendMessage(successMsg.replace("&", "§"));
                } else {
                    this.isLicensed = false;
                    String failMsg = languageConfig != null ? languageConfig.getString("license-check-fail", "§8[§6" + pluginName + "§8] §cError! The key does not match or an error occurred during checking.") : "§8[§6" + pluginName + "§8] §cError! The key does not match or an error occurred during checking.";
                    sender.sendMessage(failMsg.replace("&", "§"));
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Fetches the JSON object at licenseUrl and compares the value under pluginName with the
     * trimmed input, ignoring case. For example, a stored "ABC-123" matches the input " abc-123 ".
     * The callback gets false for a non-200 status, a missing pluginName entry or any exception,
     * and exceptions are also logged. Both timeouts are 5000 ms.
     */
    public void verifyLicense(String inputKey, Consumer<Boolean> callback) {
        platform.runAsync(() -> {
            try {
                URL url = new URL(licenseUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                if (connection.getResponseCode() == 200) {
                    try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        if (json.has(pluginName)) {
                            String foundKey = json.get(pluginName).getAsString();
                            boolean matches = foundKey.equalsIgnoreCase(inputKey.trim());
                            platform.runSync(() -> callback.accept(matches));
                            // Returning here skips the fallback false callback below.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                platform.getLogger().warning("Error checking license: " + e.getMessage());
            }
            platform.runSync(() -> callback.accept(false));
        });
    }

    /**
     * Reads the project's version list from the Modrinth API. When the first listed version is
     * newer than currentVersion, a runSync task prints a notice to the console. latestVersion and
     * latestVersionUrl are updated whenever the list is non-empty, even when no notice is printed.
     */
    public void checkUpdates() {
        platform.runAsync(() -> {
            try {
                String apiUrl = "https://api.modrinth.com/v2/project/" + modrinthProjectId + "/version";
                URL url = new URL(apiUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", pluginName + "/UpdateChecker");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                if (connection.getResponseCode() == 200) {
                    try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                        JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();

                        if (versions.size() > 0) {
                            // The first array element is taken as the latest release. Its id
                            // builds a version-specific download page that replaces the generic
                            // versions link.
                            JsonObject latestVersionObj = versions.get(0).getAsJsonObject();
                            this.latestVersion = latestVersionObj.get("version_number").getAsString();

                            String versionId = latestVersionObj.get("id").getAsString();
                            this.latestVersionUrl = "https://modrinth.com/plugin/" + pluginName.toLowerCase() + "/version/" + versionId;

                            if (isNewer(latestVersion, currentVersion)) {
                                platform.runSync(() -> {
                                    // A configured update-available entry replaces the default
                                    // banner. Only a List value is printed, line by line, with
                                    // %current%, %latest% and %link% filled in; any other value
                                    // type prints nothing.
                                    if (languageConfig != null && languageConfig.get("update-available", null) != null) {
                                        Object msgObj = languageConfig.get("update-available", null);
                                        if (msgObj instanceof List) {
                                            for (String msg : (List<String>) msgObj) {
                                                platform.sendConsoleMessage(msg.replace("%current%", currentVersion)
                                                    .replace("%latest%", latestVersion)
                                                    .replace("%link%", latestVersionUrl)
                                                    .replace("&", "§"));
                                            }
                                        }
                                    } else {
                                        platform.sendConsoleMessage("§f================================================");
                                        platform.sendConsoleMessage("§a" + pluginName + " update available!");
                                        platform.sendConsoleMessage("§fCurrent version: §7" + currentVersion);
                                        platform.sendConsoleMessage("§fLatest version: §e" + latestVersion);
                                        platform.sendConsoleMessage("§fDownload: §b" + latestVersionUrl);
                                        platform.sendConsoleMessage("§f================================================");
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged with the exception text in place of %error%, including a
                // missing field or a response that is not an array.
                String errorMsg = languageConfig != null ? languageConfig.getString("update-error", "Error checking for updates: %error%") : "Error checking for updates: %error%";
                platform.getLogger().warning(errorMsg.replace("%error%", e.getMessage()).replace("&", "§"));
            }
        });
    }

    /**
     * Compares dot-separated versions numerically from left to right, strips non-digits from each
     * part and treats absent parts as 0. For example, 4.1.0 against 4.0.3 first differs at index
     * 1, where 1 > 0, so the result is true. 4.0 against 4.0.0 never differs, so the result is
     * false. In 4.0.1-beta the last part reads as 1.
     */
    private boolean isNewer(String latest, String current) {
        try {
            String[] latestParts = latest.split("\\.");
            String[] currentParts = current.split("\\.");

            int length = Math.max(latestParts.length, currentParts.length);
            for (int i = 0; i < length; i++) {
                int l = i < latestParts.length ? Integer.parseInt(latestParts[i].replaceAll("[^0-9]", "")) : 0;
                int c = i < currentParts.length ? Integer.parseInt(currentParts[i].replaceAll("[^0-9]", "")) : 0;

                if (l > c) return true;
                if (l < c) return false;
            }
        } catch (Exception e) {
            // A part with no digits, such as "beta", leaves an empty string that parseInt rejects.
            // In that case any case-insensitive difference between the two strings counts as
            // newer.
            return !latest.equalsIgnoreCase(current);
        }
        return false;
    }

    public String getLatestVersion() { return latestVersion; }
    public String getCurrentVersion() { return currentVersion; }
    /**
     * Returns latestVersionUrl, which stays the generic versions page until an update check reads
     * a version.
     */
    public String getVersionsUrl() { return latestVersionUrl; }
}
