// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
