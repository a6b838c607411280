package grill24.fishtastic.client.encyclopedia;

import grill24.fishtastic.data.FishProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Whether a fish can bite where the player stands, and how well: the zone decides whether it can at all;
 * with its habits known, the matching time, weather, moon and biome weights multiply into the odds.
 * {@code helps} and {@code hurts} name the conditions here that raise or lower them.
 */
public record CatchVerdict(Kind kind, Component headline, Component detail, List<Component> helps, List<Component> hurts) {

    public enum Kind { CANT, POOR, FAIR, GOOD, CAN_LOCKED }

    private static Component t(String key, Object... args) {
        return Component.translatable("screen.fishtastic.encyclopedia.verdict." + key, args);
    }

    private static String word(String key) {
        return Component.translatable("screen.fishtastic.encyclopedia." + key).getString();
    }

    public static CatchVerdict compute(FishProfile profile, boolean habitsUnlocked, EnvSnapshot env) {
        if (!profile.zones().isEmpty() && profile.zones().stream().noneMatch(env.zones()::contains)) {
            List<String> zones = new ArrayList<>();
            for (FishProfile.Zone zone : profile.zones()) zones.add(word("zone." + zone.getSerializedName()));
            return new CatchVerdict(Kind.CANT, t("cant"), t("fish_in", String.join(" / ", zones)), List.of(), List.of());
        }
        if (!habitsUnlocked) return new CatchVerdict(Kind.CAN_LOCKED, t("can_bite"), t("learn_habits"), List.of(), List.of());

        Odds odds = new Odds();
        for (FishProfile.TimeWeight w : profile.timeWeights()) {
            if (w.time() == env.time()) odds.weigh(w.multiplier(), word("time." + w.time().getSerializedName()));
        }
        for (FishProfile.WeatherWeight w : profile.weatherWeights()) {
            if (w.weather() == env.weather()) odds.weigh(w.multiplier(), word("weather." + w.weather().getSerializedName()));
        }
        for (FishProfile.MoonWeight w : profile.moonWeights()) {
            if (env.moonVisible() && w.phase() == env.moon()) odds.weigh(w.multiplier(), word("moon." + w.phase().getSerializedName()));
        }
        for (FishProfile.BiomeWeight w : profile.biomeWeights()) {
            if (w.biome().contains(env.biome())) odds.weigh(w.multiplier(), FishPageModel.biomeName(w).getString());
        }
        Kind kind = odds.value < 0.75f ? Kind.POOR : odds.value <= 1.25f ? Kind.FAIR : Kind.GOOD;
        Component detail = !odds.helps.isEmpty() ? t("helps", join(odds.helps))
                : !odds.hurts.isEmpty() ? t("hurts", join(odds.hurts)) : t("no_effect");
        return new CatchVerdict(kind, t(kind.name().toLowerCase(Locale.ROOT)), detail, List.copyOf(odds.helps), List.copyOf(odds.hurts));
    }

    /** The product of the conditions met here, and which of them raise or lower it. */
    private static final class Odds {
        float value = 1f;
        final List<Component> helps = new ArrayList<>(), hurts = new ArrayList<>();

        void weigh(float multiplier, String name) {
            value *= multiplier;
            if (multiplier > 1f) helps.add(Component.literal(name));
            else if (multiplier < 1f) hurts.add(Component.literal(name));
        }
    }

    private static String join(List<Component> parts) {
        return String.join(", ", parts.stream().map(Component::getString).toList());
    }
}
