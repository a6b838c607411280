// Stand-in for Minecraft's KeyMapping (not served by Maven Central): written from this project's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

import java.util.Locale;

/** A named action bound to a key; saved by the key's name ("key.keyboard.b"). */
public class KeyMapping {
    private final String name;
    private final String category;
    /** The bound key's saved name ("key.keyboard.b"). */
    private String keyName;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        setKey(keyName(type, keyCode));
    }

    private static String keyName(InputConstants.Type type, int code) {
        if (type == InputConstants.Type.MOUSE) {
            return "key.mouse." + switch (code) {
                case 0 -> "left";
                case 1 -> "right";
                case 2 -> "middle";
                default -> String.valueOf(code + 1);
            };
        }
        if (code >= 'A' && code <= 'Z' || code >= '0' && code <= '9') {
            return "key.keyboard." + Character.toString(code).toLowerCase(Locale.ROOT);
        }
        if (code >= 290 && code <= 301) {
            return "key.keyboard.f" + (code - 289);
        }
        return "key.keyboard.unknown";
    }

    /** Rebinds to another key by its saved name (as the controls screen does). */
    public void setKey(String keyName) {
        this.keyName = keyName;
    }

    /** The bound key's saved name. */
    public String saveString() { return keyName; }

    /** The bound key as shown to the player: a letter or digit as itself, otherwise the key's name. */
    public Component getTranslatedKeyMessage() {
        String saved = keyName;
        String last = saved.substring(saved.lastIndexOf('.') + 1);
        if (saved.startsWith("key.keyboard.") && last.length() == 1) {
            return Component.literal(last.toUpperCase(Locale.ROOT));
        }
        return Component.translatable(saved);
    }
}
