package grill24.fishsim.companion;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named habitat and ambient setups, one per mood state, looked up by name.
 */
public final class MoodPresets {
    private MoodPresets() { }

    /**
     * @param ambient situation without warmth; {@code warmAt}, if set, is an offset from the start
     *     position where a warm spot is added by [#ambientAt]
     */
    public record Preset(String name, Habitat habitat, Ambient ambient, Vec warmAt) {
        /** Ambient with the warm spot planted at `startFeet` + warmAt, or the plain ambient if none. */
        public Ambient ambientAt(Vec startFeet) {
            // With no warmAt the preset's ambient is returned unchanged.
            return warmAt == null ? ambient
                    : ambient.withWarmth(List.of(startFeet.add(warmAt)));
        }
    }

    /**
     * A temperate habitat, so the snowy "cold" and hot "glum" presets trigger the climate rules.
     */
    public static final Habitat OCEAN = new Habitat(Set.of("zone:ocean"), Map.of(), Map.of(), 1f, Habitat.Climate.TEMPERATE);
    public static final Ambient PLAINS = new Ambient(Set.of("minecraft:plains"), 0.8f, Ambient.Weather.CLEAR,
            Ambient.DayPart.DAY, 3, List.of());

    /**
     * Lookup order: named() returns the first preset with a matching name.
     */
    public static final List<Preset> ALL = List.of(
            new Preset("cold", OCEAN, PLAINS.withPlace(Set.of("minecraft:snowy_plains"), 0f), null),
            new Preset("warm", OCEAN, PLAINS.withPlace(Set.of("minecraft:snowy_plains"), 0f), new Vec(0.5, 0.5, 3.5)),
            new Preset("glum", OCEAN, PLAINS.withPlace(Set.of("minecraft:desert"), 2f), null),
            new Preset("glee", new Habitat(Set.of("zone:ocean"), Map.of(Ambient.Weather.RAIN, 1.5f),
                    Map.of(), 1f, Habitat.Climate.TEMPERATE), PLAINS.withWeather(Ambient.Weather.RAIN), null),
            new Preset("sleepy", new Habitat(Set.of("zone:ocean"), Map.of(), Map.of(Ambient.DayPart.NIGHT, 1.5f),
                    1f, Habitat.Climate.TEMPERATE), PLAINS, null),
            new Preset("moon", new Habitat(Set.of("zone:ocean"), Map.of(), Map.of(), 2f, Habitat.Climate.TEMPERATE),
                    PLAINS.withTime(Ambient.DayPart.NIGHT, 0), null));

    public static Preset named(String name) {
        for (Preset p : ALL) if (p.name.equals(name)) return p;
        // An unknown name always throws rather than returning null.
        throw new IllegalArgumentException("no mood preset " + name);
    }
}
