/*
 * Connects Paper server lifecycle and player events to ExJoinCore. onEnable builds the core over a
 * PaperPlatform, initialises it, and then registers this object as the listener for join, quit,
 * respawn and death events. Each handler wraps the Bukkit player in a fresh PaperPlayer and passes
 * it to the core. The join, quit and death handlers also change the event's broadcast message,
 * based on config or on what the core returns. Handlers run at HIGHEST priority and rely on
 * onEnable having set core.
 */
package renlanix.exjoin.paper;

import renlanix.exjoin.common.ExJoinCore;

import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Paper entry point: forwards Bukkit join, quit, death, respawn and command events to ExJoinCore, wrapping
 * each player in a new PaperPlayer per call.
 */
public class ExJoinPaper extends JavaPlugin implements Listener {
    /**
     * Set only in onEnable, so it stays null if enabling never reached that line; onDisable checks
     * for this.
     */
    private ExJoinCore core;
    private Logger logger;

    @Override
    public void onLoad() {}

    @Override
    public void onEnable() {
        this.logger = getLogger();
        this.core = new ExJoinCore(new PaperPlatform(this));
        this.core.init();

        // Registration happens after init, so no handler can fire before the core is ready.
        getServer().getPluginManager().registerEvents(this, this);
        // PaperPlatform.executeProxyCommand sends on this channel, and Bukkit rejects sends on
        // channels that were not registered.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "exjoin:main");
        logger.info("ExJoin Paper enabled!");
    }

    @Override
    public void onDisable() {
        if (core != null) core.stop();
        logger.info("ExJoin Paper disabled!");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        // If join-message.enable is true or absent, the server's default join broadcast is
        // cleared; the core is notified either way.
        if (core.getConfig().getBoolean("join-message.enable", true)) {
            event.joinMessage(null);
        }
        core.onPlayerJoin(new PaperPlayer(event.getPlayer(), this));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        if (core.getConfig().getBoolean("quit-message.enable", true)) {
            event.quitMessage(null);
        }
        core.onPlayerQuit(new PaperPlayer(event.getPlayer(), this));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        core.onPlayerRespawn(new PaperPlayer(event.getPlayer(), this));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players reach the core; console and other senders get false, which makes Bukkit
        // show the command's usage text.
        if (sender instanceof Player) {
            return core.onCommand(new PaperPlayer((Player) sender, this), label, args);
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Player killer = player.getKiller();
        EntityDamageEvent damageEvent = player.getLastDamageCause();
        // Falls back to UNKNOWN when no damage was recorded; block damage appends the block type,
        // so cause CONTACT from a CACTUS block gives CONTACT_CACTUS.
        String cause = "UNKNOWN";
        if (damageEvent != null) {
            cause = damageEvent.getCause().name();
            if (damageEvent instanceof EntityDamageByBlockEvent) {
                Block block = ((EntityDamageByBlockEvent) damageEvent).getDamager();
                if (block != null) cause += "_" + block.getType().name();
            }
        }
        // With no killer, weapon stays empty and invisible stays false; an empty main hand (AIR)
        // also leaves weapon empty.
        String weapon = "";
        boolean invisible = false;
        if (killer != null) {
            ItemStack item = killer.getInventory().getItemInMainHand();
            if (item != null && item.getType() != Material.AIR) weapon = item.getType().name();
            if (killer.hasPotionEffect(PotionEffectType.INVISIBILITY)) invisible = true;
        }
        String deathMsg = core.onPlayerDeath(new PaperPlayer(player, this), killer != null ? new PaperPlayer(killer, this) : null, cause, weapon, invisible);
        // A non-null result is parsed as §-coded legacy text into the death broadcast, while null
        // removes the broadcast entirely.
        if (deathMsg != null) {
            logger.info("Setting death message for " + player.getName() + ": " + deathMsg);
            event.deathMessage(LegacyComponentSerializer.legacySection().deserialize(deathMsg));
        } else {
            event.deathMessage(null);
        }
    }
}
