package grill24.fishtastic.client;

import dev.architectury.injectables.annotations.ExpectPlatform;

import grill24.fishtastic.client.neoforge.FishtasticClientConfigImpl;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The client's own settings, kept in {@code fishtastic-client.properties} in the config directory:
 * read when first asked for (again if the config directory moves), written on every change.
 */
public final class FishtasticClientConfig {
    private FishtasticClientConfig() {}

    private static final String FILE = "fishtastic-client.properties";
    private static final String HIDE_OTHER = "hideOtherCompanions";
    private static final String HIDE_OWN_FIRST_PERSON = "hideOwnCompanionFirstPerson";
    private static final String AMBIENT_FISH_ENABLED = "ambientFishEnabled";
    private static final String AMBIENT_FISH_DENSITY = "ambientFishDensity";
    /** Ambient fish density (percent) until the player sets one. */
    public static final int DEFAULT_AMBIENT_FISH_DENSITY = 50;
    private static final String PORTRAIT_ANIMATIONS = "encyclopediaPortraitAnimations";
    private static final String REDUCED_CELEBRATION = "reducedCelebrationEffects";

    private static Properties values;
    private static Path loadedFrom;

    @ExpectPlatform
    public static Path getConfigDirectory() {
        return FishtasticClientConfigImpl.getConfigDirectory();
    }

    /** Whether other players' companions are hidden. */
    public static boolean isHideOtherCompanions() {
        return flag(HIDE_OTHER);
    }

    public static void setHideOtherCompanions(boolean hide) {
        set(HIDE_OTHER, hide);
    }

    /** Whether your own companions are hidden while you look through your own eyes. */
    public static boolean isHideOwnCompanionFirstPerson() {
        return flag(HIDE_OWN_FIRST_PERSON);
    }

    public static void setHideOwnCompanionFirstPerson(boolean hide) {
        set(HIDE_OWN_FIRST_PERSON, hide);
    }

    /** Whether the encyclopedia portraits animate (on unless turned off); one setting for every portrait. */
    public static boolean isEncyclopediaPortraitAnimations() {
        return Boolean.parseBoolean(load().getProperty(PORTRAIT_ANIMATIONS, "true"));
    }

    public static void setEncyclopediaPortraitAnimations(boolean animate) {
        set(PORTRAIT_ANIMATIONS, animate);
    }

    /** Whether celebrations (the portrait's claim burst) are left out. */
    public static boolean isReducedCelebrationEffects() {
        return flag(REDUCED_CELEBRATION);
    }

    /** Whether ambient fish swim in nearby water (off until turned on). */
    public static boolean isAmbientFishEnabled() {
        return flag(AMBIENT_FISH_ENABLED);
    }

    public static void setAmbientFishEnabled(boolean enabled) {
        set(AMBIENT_FISH_ENABLED, enabled);
    }

    /** Ambient fish density, 0..100 percent. */
    public static int getAmbientFishDensity() {
        return Integer.parseInt(load().getProperty(AMBIENT_FISH_DENSITY, Integer.toString(DEFAULT_AMBIENT_FISH_DENSITY)));
    }

    public static void setAmbientFishDensity(int density) {
        set(AMBIENT_FISH_DENSITY, Integer.toString(density));
    }

    private static boolean flag(String key) {
        return Boolean.parseBoolean(load().getProperty(key, "false"));
    }

    private static void set(String key, boolean value) {
        set(key, Boolean.toString(value));
    }

    private static void set(String key, String value) {
        load().setProperty(key, value);
        Path file = getConfigDirectory().resolve(FILE);
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                values.store(out, "Fishtastic client settings");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties load() {
        Path file = getConfigDirectory().resolve(FILE);
        if (values == null || !file.equals(loadedFrom)) {
            values = new Properties();
            loadedFrom = file;
            if (Files.exists(file)) {
                try (Reader in = Files.newBufferedReader(file)) {
                    values.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return values;
    }
}
