// Stand-in for the Paper server API: who types commands; keeps what it receives and prints it.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;
    private final boolean op;
    /** Every message received, colour codes kept. */
    public final List<String> received = new ArrayList<>();

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    /** An undefined permission, and belsatec.admin, default to op. */
    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(String message) {
        received.add(message);
        Bukkit.getServer().log("[" + name + "] " + message);
    }
}
