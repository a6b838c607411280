package grill24.fishtastic.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/** How a fish holds itself and moves, written {@code {"type": "floor_sit"}} in its profile. */
public sealed interface FishAnimationConfig {
    Codec<FishAnimationConfig> CODEC = RecordCodecBuilder.<Raw>create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(Raw::type),
            Codec.FLOAT.optionalFieldOf("base_x").forGetter(Raw::baseX)
    ).apply(i, Raw::new)).flatXmap(Raw::config, config -> DataResult.success(Raw.of(config)));

    /** Swims level, nose first; what fish do without a profile. */
    record HorizontalSwim() implements FishAnimationConfig {
        public static final HorizontalSwim DEFAULT = new HorizontalSwim();
    }

    /** Glides flat on its belly (rays). */
    record BellyDown() implements FishAnimationConfig {
    }

    /** Hangs upright in the water (jellies). */
    record UprightFloat() implements FishAnimationConfig {
    }

    /** Rests on the floor. */
    record FloorSit() implements FishAnimationConfig {
    }

    /** Sits upright on the floor. */
    record UprightSit() implements FishAnimationConfig {
    }

    /** Stays rooted in place, tilted by {@code baseX} degrees. */
    record Planted(float baseX) implements FishAnimationConfig {
    }

    /** The written form. */
    record Raw(String type, Optional<Float> baseX) {
        DataResult<FishAnimationConfig> config() {
            return switch (type) {
                case "horizontal_swim" -> DataResult.success(HorizontalSwim.DEFAULT);
                case "belly_down" -> DataResult.success(new BellyDown());
                case "upright_float" -> DataResult.success(new UprightFloat());
                case "floor_sit" -> DataResult.success(new FloorSit());
                case "upright_sit" -> DataResult.success(new UprightSit());
                case "planted" -> DataResult.success(new Planted(baseX.orElse(0F)));
                default -> DataResult.error(() -> "Unknown animation type: " + type);
            };
        }

        static Raw of(FishAnimationConfig config) {
            return switch (config) {
                case HorizontalSwim ignored -> new Raw("horizontal_swim", Optional.empty());
                case BellyDown ignored -> new Raw("belly_down", Optional.empty());
                case UprightFloat ignored -> new Raw("upright_float", Optional.empty());
                case FloorSit ignored -> new Raw("floor_sit", Optional.empty());
                case UprightSit ignored -> new Raw("upright_sit", Optional.empty());
                case Planted planted -> new Raw("planted", Optional.of(planted.baseX()));
            };
        }
    }
}
