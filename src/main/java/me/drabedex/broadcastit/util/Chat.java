/*
 * Replaces %player% and %server% with the player's name and current server name, then turns
 * &-prefixed color codes into section-sign codes.
 */
package me.drabedex.broadcastit.util;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Chat {

    public static String format(String message, ProxiedPlayer player) {
        message = message.replace("%player%", player.getName());
        message = message.replace("%server%", player.getServer().getInfo().getName());
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
