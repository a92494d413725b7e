// Stands in for the Bukkit API: whoever runs a command and reads the answer.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
