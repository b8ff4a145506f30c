/*
 * Bridges a Bukkit server and a Discord channel through a JDA bot and webhooks. onEnable reads
 * config and logs the bot in, then a background task rebuilds the webhooks of the chat and log
 * channels. The resulting webhook clients are shared fields that each relay and log path checks
 * for null before use. DiscordListener broadcasts chat-channel messages in game,
 * MinecraftChatListener screens in-game chat against a blacklist and relays it to Discord, and
 * PlayerEventListener posts deaths, commands, joins and quits as log embeds. Mutes are held as end
 * times in mutedPlayers, and /execute output is captured by redirecting System.out into a buffer.
 */
package me.brireza.betterDC;

import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.send.WebhookEmbed;
import club.minnced.discord.webhook.send.WebhookEmbedBuilder;
import club.minnced.discord.webhook.send.WebhookMessageBuilder;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.MessageChannel;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.Webhook;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin is itself the executor for /execute, while /discord gets a separate lambda executor
 * in onEnable.
 */
public final class BetterDC extends JavaPlugin implements CommandExecutor {


    /**
     * Stays null when build throws a LoginException, and the webhook task then returns early, so
     * both clients stay null as well.
     */
    private JDA jda;
    private String discordChannelId;
    /**
     * The value "none" turns log output off: it is checked when the log webhook is created and
     * again before each log send.
     */
    private String logChannelId;
    /**
     * Both clients are assigned on the async task and read from chat, main and pool threads; until
     * that task finishes they are null and nothing is relayed or logged.
     */
    private WebhookClient webhookClient;
    private WebhookClient logWebhookClient;
    private ChatColor chatColor;
    /**
     * Compared by string equality with the Discord author ID.
     */
    private String priorityUserId;
    private ChatColor priorityChatColor;
    /**
     * Entries are matched case-insensitively as substrings of a chat message.
     */
    private Set<String> blacklistWords;
    /**
     * In seconds; converted to milliseconds only when a mute end time is computed.
     */
    private int muteDuration;
    /**
     * Maps a player UUID to the epoch millisecond at which the mute ends; concurrent because the
     * async chat thread and the main-thread timer both change it.
     */
    private Map<UUID, Long> mutedPlayers;
    /**
     * The bot's avatar, read once after awaitReady and used as the icon for every log embed.
     */
    private String logIconUrl;
    /**
     * originalOut is put back in onDisable; the buffer collects everything printed to System.out
     * until /execute resets it.
     */
    private PrintStream originalOut;
    private ByteArrayOutputStream consoleOutputStream;

    // To store player login times
    private Map<UUID, Long> playerLoginTimes;

    @Override
    public void onEnable() {
        // Load the config.yml file
        saveDefaultConfig();
        FileConfiguration config = getConfig();

        // Retrieve Discord bot token
        String botToken = config.getString("discord.botToken");

        // Retrieve Discord channel IDs
        discordChannelId = config.getString("discord.channelId");
        logChannelId = config.getString("discord.logChannelId");

        // Retrieve chat color
        String colorName = config.getString("chat.color");

        // Retrieve priority user details
        priorityUserId = config.getString("priority.userId");
        String priorityColorName = config.getString("priority.color");

        // Retrieve Discord invite
        String discordInvite = config.getString("discord.invite");

        // Parse chat colors, falling back to defaults
        try {
            // Upper-casing lets a config value such as "dark_aqua" match DARK_AQUA; any name that
            // is not a ChatColor constant takes the fallback below.
            chatColor = ChatColor.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid chat color specified in config.yml, defaulting to DARK_GRAY");
            chatColor = ChatColor.DARK_GRAY;
        }

        try {
            // Same parsing rule as the chat colour, with GOLD as the fallback.
            priorityChatColor = ChatColor.valueOf(priorityColorName.toUpperCase());
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid priority chat color specified in config.yml, defaulting to GOLD");
            priorityChatColor = ChatColor.GOLD;
        }

        // Load blacklist words
        blacklistWords = new HashSet<>(config.getStringList("blacklist.words"));

        // Load mute duration from config.yml, default to 120 seconds if not specified
        muteDuration = config.getInt("blacklist.muteDuration", 120);

        mutedPlayers = new ConcurrentHashMap<>();

        getLogger().info("BetterDC is starting up!");

        // Initialize and start the Discord bot
        try {
            // Message intents are enabled so the listener receives guild and direct message
            // events.
            jda = JDABuilder.createDefault(botToken)
                    .enableIntents(GatewayIntent.GUILD_MESSAGES, GatewayIntent.DIRECT_MESSAGES)
                    .addEventListeners(new DiscordListener())
                    .build();
            // Blocks the enabling thread until the bot is connected, so getSelfUser below can be
            // read; if this is interrupted, jda is already set but logIconUrl stays null.
            jda.awaitReady();

            // Retrieve the bot's avatar URL once and store it as logIconUrl
            logIconUrl = jda.getSelfUser().getEffectiveAvatarUrl();
        } catch (LoginException | InterruptedException e) {
            // Enabling carries on after a failure; later code relies on the jda and client null
            // checks.
            e.printStackTrace();
        }

        // Register the Minecraft chat listener
        getServer().getPluginManager().registerEvents(new MinecraftChatListener(), this);

        // Register the player event listener
        getServer().getPluginManager().registerEvents(new PlayerEventListener(), this);

        // Asynchronously find the channel and create the webhooks if possible
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // Without a logged-in bot there is no channel to look up, so no webhooks are made.
            if (jda == null) {
                return;
            }
            TextChannel channel = jda.getTextChannelById(discordChannelId);
            // Both "none" and an ID that resolves to no text channel give null here, and then no
            // log webhook is created.
            TextChannel logChannel = "none".equalsIgnoreCase(logChannelId) ? null : jda.getTextChannelById(logChannelId);

            // Existing webhooks are queued for deletion, not awaited, before the fresh webhook is
            // created.
            if (channel != null) {
                // Delete all existing webhooks
                deleteAllWebhooks(channel);

                // Create a new webhook
                webhookClient = createWebhook(channel, "MinecraftWebhook");
            }

            if (logChannel != null) {
                // Delete all existing webhooks, unless the chat channel's pass above already did
                if (!logChannel.equals(channel)) {
                    // Without this check, retrieving this channel's webhooks would include the
                    // MinecraftWebhook just created above and delete it.
                    deleteAllWebhooks(logChannel);
                }

                // Create a new webhook for the log channel
                logWebhookClient = createWebhook(logChannel, "MinecraftLogWebhook");
            }
        });

        // Start a task to check and unmute players every second
        getServer().getScheduler().runTaskTimer(this, this::checkUnmutePlayers, 20L, 20L);

        // getCommand returns null when the command is not declared in plugin.yml, so the executor
        // is only set if it exists.
        PluginCommand executeCommand = getCommand("execute");
        if (executeCommand != null) {
            executeCommand.setExecutor(this);
        }

        // Register the /discord command
        PluginCommand discordCommand = getCommand("discord");
        if (discordCommand != null) {
            // Uses the invite read at enable time; the &-prefixed codes in the text go through
            // ColorUtils.translateColorCodes before the message is sent.
            discordCommand.setExecutor((sender, command, label, args) -> {
                String inviteMessage = ColorUtils.translateColorCodes(
                        "&aJoin our Discord server: &9" + discordInvite);
                sender.sendMessage(inviteMessage);
                return true;
            });
        }

        // Redirect the console output
        originalOut = System.out;
        consoleOutputStream = new ByteArrayOutputStream();
        // From here on, anything printed through System.out lands in the buffer instead of the
        // console; onCommand reads it and onDisable restores the old stream.
        System.setOut(new PrintStream(consoleOutputStream));

        // A plain HashMap, written on join and read on quit, both of which Bukkit fires on the
        // main thread.
        playerLoginTimes = new HashMap<>();
    }

    @Override
    public void onDisable() {
        // Clean up resources if needed
        if (jda != null) {
            jda.shutdown();
        }
        getLogger().info("BetterDC is shutting down!");

        if (webhookClient != null) {
            webhookClient.close();
        }

        if (logWebhookClient != null) {
            logWebhookClient.close();
        }

        // Restore the original console output
        System.setOut(originalOut);
    }

    /**
     * complete() blocks until the webhook list arrives, which is why it is only called from the
     * async task; each delete is queued and not awaited.
     */
    private void deleteAllWebhooks(TextChannel channel) {
        List<Webhook> webhooks = channel.retrieveWebhooks().complete();
        for (Webhook webhook : webhooks) {
            webhook.delete().queue();
        }
    }

    /**
     * complete() blocks until Discord returns the new webhook; the returned client posts to its
     * URL directly rather than through the JDA session.
     */
    private WebhookClient createWebhook(TextChannel channel, String webhookName) {
        Webhook webhook = channel.createWebhook(webhookName).complete();
        return WebhookClient.withUrl(webhook.getUrl());
    }

    /**
     * Runs on the main thread every 20 ticks and removes expired entries in place; for example, an
     * end time 500 ms in the past is removed and the player, if online, is told they are unmuted.
     */
    private void checkUnmutePlayers() {
        long currentTime = System.currentTimeMillis();
        mutedPlayers.entrySet().removeIf(entry -> {
            if (currentTime >= entry.getValue()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    player.sendMessage(ChatColor.GREEN + "You have been unmuted.");
                }
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("execute")) {
            if (args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Usage: /execute <command>");
                return false;
            }
            // Arguments are rejoined with single spaces, so "/execute say hello" dispatches "say
            // hello".
            String fullCommand = String.join(" ", args);
            // Dispatch is deferred to the next tick on the main thread, and true is returned at
            // once; only the console sender gets past the check inside.
            Bukkit.getScheduler().runTask(this, () -> {
                if (sender instanceof ConsoleCommandSender) {
                    // Clearing first means the buffer afterwards holds only what was printed
                    // through System.out while this one command ran.
                    consoleOutputStream.reset(); // Clear previous output
                    boolean success = Bukkit.dispatchCommand(sender, fullCommand);
                    String output = consoleOutputStream.toString().trim(); // Get the command output
                    logCommandOutput(fullCommand, output, success);
                } else {
                    sender.sendMessage(ChatColor.RED + "This command can only be executed from the console.");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Posts one blue embed whose description is the command followed by its captured output;
     * nothing is sent when there is no log webhook.
     */
    private void logCommandOutput(String command, String output, boolean success) {
        if (logWebhookClient != null && !"none".equalsIgnoreCase(logChannelId)) {
            String content = "Command: " + command + "\nOutput:\n" + output;
            WebhookEmbed embed = new WebhookEmbedBuilder()
                    .setColor(Color.BLUE.getRGB())
                    .setDescription(content) // Only show the command and output
                    .build();

            WebhookMessageBuilder messageBuilder = new WebhookMessageBuilder()
                    .setUsername("Server Log")
                    .setAvatarUrl(logIconUrl)
                    .addEmbeds(embed);

            // The send is queued without waiting for it on the server thread. Any failure is logged
            // and swallowed, so a failed log send never propagates to the caller.
            logWebhookClient.send(messageBuilder.build()).exceptionally(e -> {
                getLogger().severe("Failed to send log webhook message: " + e.getMessage());
                e.printStackTrace();
                return null;
            });
        }
    }

    // Listener for Discord messages
    public class DiscordListener extends ListenerAdapter {
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            // Skips bot-authored messages, which keeps bot posts from being echoed back into the
            // game.
            if (event.getAuthor().isBot()) return;

            MessageChannel channel = event.getChannel();
            // Raw content is trimmed, so a whitespace-only message becomes empty and is not
            // broadcast.
            String messageContent = event.getMessage().getContentRaw().trim();

            // Messages from any other channel, including the log channel and direct messages, are
            // ignored.
            if (channel.getId().equals(discordChannelId)) {
                String userId = event.getAuthor().getId();

                if (!messageContent.isEmpty()) {
                    String userName = capitalizeFirstLetter(event.getAuthor().getName());
                    String format;
                    // Check if the user is the priority user
                    if (userId.equals(priorityUserId)) {
                        // The priority user's name is shown bold in priorityChatColor; everyone
                        // else gets chatColor in italics, and after RESET the message text is
                        // white in both cases.
                        format = ChatColor.BOLD + "" + priorityChatColor + userName + ChatColor.RESET + ": " + ChatColor.WHITE + messageContent;
                    } else {
                        format = chatColor + ChatColor.ITALIC.toString() + userName + ChatColor.RESET + ": " + ChatColor.WHITE + messageContent;
                    }
                    Bukkit.getServer().broadcastMessage(format);
                }
            }
        }

        private String capitalizeFirstLetter(String name) {
            if (name == null || name.isEmpty()) {
                return name;
            }
            // Only the first character changes: "steve" becomes "Steve", and "mcFan" becomes
            // "McFan".
            return name.substring(0, 1).toUpperCase() + name.substring(1);
        }
    }

    // Listener for Minecraft chat events
    public class MinecraftChatListener implements Listener {
        @EventHandler
        public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
            Player player = event.getPlayer();
            UUID playerUUID = player.getUniqueId();

            // Expiry is also checked here, so a mute ends on the next chat even if the timer has
            // not run yet.
            Long muteEndTime = mutedPlayers.get(playerUUID);
            if (muteEndTime != null) {
                if (System.currentTimeMillis() < muteEndTime) {
                    event.setCancelled(true);
                    // Integer division truncates: 45,900 ms left is reported as 45 seconds.
                    long remainingTime = (muteEndTime - System.currentTimeMillis()) / 1000;
                    player.sendMessage(ChatColor.RED + "You are muted for another " + remainingTime + " seconds.");
                    return;
                } else {
                    // After an expired mute is removed, the message goes on to the blacklist check
                    // and relay like any other.
                    mutedPlayers.remove(playerUUID);
                    player.sendMessage(ChatColor.GREEN + "You have been unmuted.");
                }
            }

            String message = event.getMessage();
            for (String word : blacklistWords) {
                // A substring match on lower-cased text, so the word "bad" also matches "BADGE";
                // the first matching word mutes the player, logs it and cancels the message, so it
                // is neither shown nor relayed.
                if (message.toLowerCase().contains(word.toLowerCase())) {
                    // With muteDuration 120 the end time is now plus 120,000 ms; the 1000L keeps
                    // the multiplication in long arithmetic.
                    muteEndTime = System.currentTimeMillis() + (muteDuration * 1000L);
                    mutedPlayers.put(playerUUID, muteEndTime);
                    player.sendMessage(ChatColor.RED + "You have been muted for using inappropriate language.");

                    // Log the mute event
                    logMute(player, message, "Inappropriate Language");

                    event.setCancelled(true);
                    return;
                }
            }

            // Relay the chat message to Discord
            if (jda != null && webhookClient != null) {
                String playerName = event.getPlayer().getName();
                // The avatar is fetched by player name from an external avatar service at 512
                // pixels.
                String avatarUrl = "https://minotar.net/avatar/" + playerName + "/512";

                // Escape mentions to prevent ghost pings
                message = message.replace("@", "@\u200B"); // Add a zero-width space after @

                // Send the message asynchronously
                String finalMessage = message;
                // Runs on the common pool, so the bounded wait below does not hold up the chat
                // thread.
                CompletableFuture.runAsync(() -> {
                    WebhookMessageBuilder messageBuilder = new WebhookMessageBuilder()
                            .setUsername(playerName)
                            .setAvatarUrl(avatarUrl)
                            .setContent(finalMessage);

                    try {
                        // After 10 seconds a TimeoutException is caught and logged, though the
                        // send itself may still complete later.
                        webhookClient.send(messageBuilder.build()).get(10, TimeUnit.SECONDS); // Wait up to 10 seconds for the message to send
                    } catch (Exception e) {
                        getLogger().severe("Failed to send webhook message: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        }

        /**
         * Unlike the other log senders, this one waits up to 10 seconds on the calling chat thread
         * for the send to finish.
         */
        private void logMute(Player player, String message, String reason) {
            if (logWebhookClient != null && !"none".equalsIgnoreCase(logChannelId)) {
                String playerName = player.getName();
                String avatarUrl = "https://minotar.net/avatar/" + playerName + "/512";
                // For example: Alex was muted for 120 seconds for Inappropriate Language. Message:
                // "..."
                String logMessage = playerName + " was muted for " + muteDuration + " seconds for " + reason + ". Message: \"" + message + "\"";
                WebhookEmbed embed = new WebhookEmbedBuilder()
                        .setColor(Color.RED.getRGB())  // Red to denote a mute log
                        .setDescription("🔇 " + logMessage)
                        .build();

                WebhookMessageBuilder messageBuilder = new WebhookMessageBuilder()
                        .setUsername("Server Log")
                        .setAvatarUrl(logIconUrl)  // Use the bot's avatar as the icon
                        .addEmbeds(embed);

                try {
                    logWebhookClient.send(messageBuilder.build()).get(10, TimeUnit.SECONDS); // Wait up to 10 seconds for the message to send
                } catch (Exception e) {
                    getLogger().severe("Failed to send log webhook message: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    // Listener for player events
    public class PlayerEventListener implements Listener {

        @EventHandler
        public void onPlayerDeath(PlayerDeathEvent event) {
            String playerName = event.getEntity().getName();
            String deathMessage = event.getDeathMessage();

            // Get death coordinates
            Location deathLocation = event.getEntity().getLocation();
            // Block coordinates are whole numbers, for example "(12, 64, -30)".
            String coordinates = String.format("(%d, %d, %d)", deathLocation.getBlockX(), deathLocation.getBlockY(), deathLocation.getBlockZ());

            sendLogMessage(playerName, playerName + " died at " + coordinates + ": " + deathMessage, Color.RED.getRGB(), "💀");
        }

        @EventHandler
        public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
            String playerName = event.getPlayer().getName();
            String command = event.getMessage();
            // This event fires before the command runs, so every typed command is logged, with its
            // slash and arguments, whether or not it succeeds.
            sendLogMessage(playerName, playerName + " used command: " + command, Color.BLUE.getRGB(), "💬");
        }

        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();

            // Remember the login time and start video recording (placeholder)
            playerLoginTimes.put(player.getUniqueId(), System.currentTimeMillis());
            // Does nothing; only the session timing kept in playerLoginTimes has an effect.
            startVideoRecording(player);

            String playerName = player.getName();
            String joinMessage = playerName + " joined the server at " + player.getLocation().getBlockX() + ", " +
                    player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ();
            sendLogMessage(playerName, joinMessage, Color.GREEN.getRGB(), "➡️");
        }

        @EventHandler
        public void onPlayerQuit(PlayerQuitEvent event) {
            Player player = event.getPlayer();

            // Calculate session duration and stop recording
            long loginTime = playerLoginTimes.getOrDefault(player.getUniqueId(), System.currentTimeMillis());
            // When no join time was recorded, loginTime defaults to now, so the duration comes out
            // as about 0.
            long sessionDuration = System.currentTimeMillis() - loginTime;
            // Only forwards to uploadVideoToDiscord, which reports the session length.
            stopVideoRecording(player, sessionDuration);

            String playerName = player.getName();
            String quitMessage = playerName + " left the server at " + player.getLocation().getBlockX() + ", " +
                    player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ();
            // Uses the same green as joins, with a different arrow emoji.
            sendLogMessage(playerName, quitMessage, Color.GREEN.getRGB(), "⬅️");
        }

        private void startVideoRecording(Player player) {
            // Placeholder: no recording is performed
        }

        private void stopVideoRecording(Player player, long sessionDuration) {
            uploadVideoToDiscord(player.getName(), sessionDuration);
        }

        /**
         * The duration is in milliseconds and is reported in whole seconds: 3,725,400 ms becomes
         * 3725 seconds.
         */
        private void uploadVideoToDiscord(String playerName, long sessionDuration) {
            // Only reports the session length to the log channel
            if (logWebhookClient != null && !"none".equalsIgnoreCase(logChannelId)) {
                WebhookEmbed embed = new WebhookEmbedBuilder()
                        .setColor(Color.GREEN.getRGB())
                        .setDescription("🎥 " + playerName + " had a session of " + (sessionDuration / 1000) + " seconds.")
                        .build();

                WebhookMessageBuilder messageBuilder = new WebhookMessageBuilder()
                        .setUsername("Server Log")
                        .setAvatarUrl(logIconUrl)
                        .addEmbeds(embed);

                // Fire-and-forget: any failure is logged in the callback and never reaches the
                // quit handler.
                logWebhookClient.send(messageBuilder.build()).exceptionally(e -> {
                    getLogger().severe("Failed to send log webhook message: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                });
            }
        }

        /**
         * Shared by the death, command, join and quit handlers; color is a packed RGB int, and the
         * emoji is put in front of the text.
         */
        private void sendLogMessage(String playerName, String message, int color, String emoji) {
            if (logWebhookClient != null && !"none".equalsIgnoreCase(logChannelId)) {
                WebhookEmbed embed = new WebhookEmbedBuilder()
                        .setColor(color)
                        .setDescription(emoji + " " + message)
                        .build();

                WebhookMessageBuilder messageBuilder = new WebhookMessageBuilder()
                        .setUsername("Server Log")
                        .setAvatarUrl(logIconUrl)
                        .addEmbeds(embed);

                logWebhookClient.send(messageBuilder.build()).exceptionally(e -> {
                    getLogger().severe("Failed to send log webhook message: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                });
            }
        }

    }
}
