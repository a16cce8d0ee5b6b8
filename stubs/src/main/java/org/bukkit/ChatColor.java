// Stand-in for the Paper server API: the chat colours the plug-in names, as section-sign codes.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Removes every colour code, as the console shows text. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
