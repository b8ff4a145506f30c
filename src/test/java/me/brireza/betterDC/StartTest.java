/*
 * Starts a fresh server for each test through the BetterDCTest helpers, each time with a different
 * config, and stops it after each test with the same checks. The Discord object may already hold
 * messages from an earlier test class in the JVM, so checks search or compare counts.
 */
package me.brireza.betterDC;

import static me.brireza.betterDC.BetterDCTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void stopShutsTheBotDownAndGivesSystemOutBack() throws Exception {
        stop();
    }

    @Test
    public void wrongTokenKeepsMutesAndTheInvite() throws Exception {
        // With no replacements no config.yml is written, so the token is never set to the one
        // Discord accepts.
        start();
        console("chat Watcher badword", "cmd Watcher /discord");
        assertEquals(List.of("§cYou have been muted for using inappropriate language.",
                "§aJoin our Discord server: §9https://discord.gg/your-invite"), sent("Watcher"));
    }

    @Test
    public void logChannelNoneKeepsTheRelayAndUnknownColoursFallBack() throws Exception {
        // Counted first because the log channel keeps earlier messages; discord is still null if
        // this is the JVM's first start.
        int logged = discord == null ? 0 : discord.messages(LOG).size();
        start("YOUR_BOT_TOKEN", "token", "\"" + LOG, "\"none", "DARK_GRAY", "nope", "GOLD", "nope");
        console("chat Watcher relayed");
        discord.say(CHAT, "5", "alex", "grey");
        discord.say(CHAT, PRIORITY, "boss", "gold");
        await(() -> sent("Watcher").containsAll(List.of("§8§oAlex§r: §fgrey", "§l§6Boss§r: §fgold")));
        await(() -> posted(CHAT, "/content", "relayed"));
        console("quit Watcher");
        assertEquals(logged, discord.messages(LOG).size());
    }

    @Test
    public void oneChannelForChatAndLogKeepsBothWebhooks() throws Exception {
        start("YOUR_BOT_TOKEN", "token", "\"" + LOG, "\"" + CHAT);
        console("chat Watcher together");
        await(() -> posted(CHAT, "/content", "together") && posted(CHAT, "/embeds/0/description", "➡️ Watcher"));
    }
}
