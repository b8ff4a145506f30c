/*
 * Runs BetterDC end to end against the Server and Discord classes: start builds a temporary server
 * folder holding target/BetterDC.jar and, when replacements are given, a config.yml made from
 * src/main/resources/config.yml, then starts the server and joins the player Watcher, whose
 * received lines the tests read. One Discord object is made on the first start and kept for the
 * whole JVM, so its channel lists hold every message from earlier tests and starts, and checks
 * search for a match instead of counting. Tests send console lines and Discord user messages, then
 * poll with await for results that arrive on other threads.
 */
package me.brireza.betterDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Discord;

public class BetterDCTest {
    static final String CHAT = "111111111111111111";
    static final String LOG = "222222222222222222";
    static final String PRIORITY = "333333333333333333";
    static final PrintStream OUT = System.out;
    static Discord discord;

    /** Starts a server with BetterDC and the shipped config.yml, edited by pairs of replacements; none: no config. */
    static void start(String... replacements) throws Exception {
        if (discord == null) {
            discord = new Discord("token", CHAT, LOG);
        }
        Path folder = Files.createTempDirectory("server");
        Path data = Files.createDirectories(folder.resolve("plugins/BetterDC"));
        Files.copy(Path.of("target/BetterDC.jar"), folder.resolve("plugins/BetterDC.jar"));
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        // Replacements are (from, to) pairs applied in order with String.replace, so every
        // occurrence changes; for example "GOLD", "RED" turns each GOLD in the file into RED.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        if (replacements.length > 0) {
            Files.writeString(data.resolve("config.yml"), config);
        }
        // Returns once the onEnable of every jar in plugins/ has run on the scheduler thread, and
        // makes Bukkit.getServer return this server.
        new Server(folder.toFile());
        Thread.sleep(1500); // for the webhooks, made after the start
        console("join Watcher 0 0 0");
    }

    static void stop() throws Exception {
        console("stop");
        // The session count drops only when each gateway connection closes, which may happen after
        // the stop line returns, so it is polled.
        await(() -> discord.sessions() == 0);
        assertSame(OUT, System.out);
    }

    static void console(String... lines) {
        for (String line : lines) {
            // Each call returns once its line is handled: chat on this thread, the rest on the
            // scheduler thread, so effects made there synchronously can be asserted at once.
            Bukkit.getServer().console(line);
        }
    }

    static List<String> sent(String player) {
        return Bukkit.getServer().getPlayer(player).getMessages();
    }

    static boolean posted(String channel, String path, String start) {
        // optQuery follows a JSON pointer such as /embeds/0/description; a missing node gives
        // null, which String.valueOf turns into "null".
        return discord.messages(channel).stream().anyMatch(m -> String.valueOf(m.optQuery(path)).startsWith(start));
    }

    static boolean logged(String start) {
        return posted(LOG, "/embeds/0/description", start);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about ten seconds, then one last assert so that a
        // condition that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @BeforeClass
    public static void startWithTheBot() throws Exception {
        // The token Discord accepts, the colours DARK_GRAY and GOLD changed to AQUA and RED, and
        // 120 changed to 2; the tests below expect §b and §c names and a 2-second mute from these.
        start("YOUR_BOT_TOKEN", "token", "DARK_GRAY", "AQUA", "GOLD", "RED", "120", "2");
    }

    @AfterClass
    public static void stopShutsTheBotDownAndGivesSystemOutBack() throws Exception {
        stop();
    }

    @Test
    public void startLeavesTheBotReadyAndOneWebhookInEachChannel() {
        assertEquals(1, discord.sessions());
        assertEquals(1, discord.webhooks(CHAT));
        assertEquals(1, discord.webhooks(LOG));
    }

    @Test
    public void discordMessagesAreBroadcastInGameThePriorityUserBold() throws Exception {
        discord.say(CHAT, "5", "alex", "hi");
        discord.say(CHAT, PRIORITY, "boss", "hey");
        await(() -> sent("Watcher").containsAll(List.of("§b§oAlex§r: §fhi", "§l§cBoss§r: §fhey")));
    }

    @Test
    public void botEmptyAndLogChannelMessagesAreNotBroadcast() throws Exception {
        console("chat Watcher echo");
        await(() -> posted(CHAT, "/content", "echo"));
        discord.say(CHAT, "5", "alex", "");
        discord.say(LOG, "5", "alex", "log");
        discord.say(CHAT, "5", "alex", "last");
        await(() -> sent("Watcher").contains("§b§oAlex§r: §flast"));
        // Matches a relayed line whose text is echo, log or empty, such as "§b§oAlex§r: §f" from
        // the empty message.
        assertTrue(sent("Watcher").stream().noneMatch(m -> m.matches(".*§r: §f(echo|log)?")));
    }

    @Test
    public void playerChatIsPostedUnderTheNameAndAvatarMentionsEscaped() throws Exception {
        console("join Ann 0 0 0", "chat Ann hi @everyone");
        await(() -> posted(CHAT, "/content", "hi @\u200Beveryone"));
        assertTrue(posted(CHAT, "/author/avatar", "https://minotar.net/avatar/Ann/512"));
        assertTrue(posted(CHAT, "/author/username", "Ann"));
    }

    @Test
    public void blacklistedWordMutesDropsTheMessageAndLogsIt() {
        console("join Bob 0 0 0", "chat Bob a BadWord here");
        // Chat is handled on this thread, so no await is needed; the exact list shows the line was
        // not broadcast, which would have added "<Bob> a BadWord here".
        assertEquals(List.of("§cYou have been muted for using inappropriate language."), sent("Bob"));
        assertTrue(sent("Watcher").stream().noneMatch(m -> m.contains("BadWord")));
        assertTrue(logged("🔇 Bob was muted for 2 seconds for Inappropriate Language. Message: \"a BadWord here\""));
        assertTrue(discord.messages(CHAT).stream().noneMatch(m -> m.getString("content").contains("BadWord")));
    }

    @Test
    public void mutedPlayerIsToldTheSecondsLeftAndUnmutedByTheTimer() throws Exception {
        console("join Cid 0 0 0", "chat Cid badword", "chat Cid sorry");
        await(() -> sent("Cid").contains("§aYou have been unmuted."));
        assertTrue(sent("Cid").contains("§cYou are muted for another 1 seconds."));
    }

    @Test
    public void joinCommandDeathAndQuitAreLogged() throws Exception {
        // Coordinates are expected floored to blocks: 1.5 64 -3.5 gives 1, 64, -4; die first moves
        // Dan to 2 60 -7, where quit then reports him.
        console("join Dan 1.5 64 -3.5", "cmd Dan /list", "die Dan 2 60 -7 Dan fell", "quit Dan");
        await(() -> logged("⬅️ Dan left the server at 2, 60, -7"));
        assertTrue(logged("➡️ Dan joined the server at 1, 64, -4"));
        assertTrue(logged("💬 Dan used command: /list"));
        assertTrue(logged("💀 Dan died at (2, 60, -7): Dan fell"));
        assertTrue(logged("🎥 Dan had a session of 0 seconds."));
    }

    @Test
    public void executeAtTheConsolePostsTheOutputToTheLogChannel() throws Exception {
        console("execute list");
        await(() -> logged("Command: list\nOutput:\nThere are "));
    }

    @Test
    public void executeIsRefusedToPlayersAndWithoutArgumentShowsTheUsage() throws Exception {
        console("join Eve 0 0 0", "cmd Eve /execute list", "cmd Eve /execute");
        // The plain line is the usage that PluginCommand.execute sends when the executor returns
        // false.
        await(() -> sent("Eve").containsAll(List.of("§cThis command can only be executed from the console.",
                "§cUsage: /execute <command>", "/execute <command>")));
    }

    @Test
    public void discordCommandSendsTheInviteInColour() {
        console("join Fay 0 0 0", "cmd Fay /discord");
        assertEquals(List.of("§aJoin our Discord server: §9https://discord.gg/your-invite"), sent("Fay"));
    }
}
