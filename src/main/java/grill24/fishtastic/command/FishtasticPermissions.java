/*
 * Builds the permission predicates for the mod's commands; gamemaster admits sources holding
 * permission level 2 or higher.
 */
package grill24.fishtastic.command;

import net.minecraft.commands.CommandSourceStack;

import java.util.function.Predicate;

public final class FishtasticPermissions {
    private FishtasticPermissions() {
    }

    /** Game-master commands: permission level 2, as vanilla's cheats. */
    public static Predicate<CommandSourceStack> gamemaster() {
        return source -> source.hasPermission(2);
    }
}
