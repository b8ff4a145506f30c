package me.brireza.betterDC;

/**
 * Turns the '&' colour codes of a text, such as "&a", into Minecraft's section-sign codes.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static String translateColorCodes(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
