/*
 * Holds one species' data and decodes it from a single JSON object. CODEC reads the catch fields
 * directly, reads the companion look through Look's map codec from the same object, and then
 * flattens both into the record. The nested enums turn the world into conditions: Zone.resolve
 * uses biome and height, TimeOfDay.fromGameTime uses the day clock, and WeatherCondition.fromLevel
 * uses rain and thunder. The weight records pair one such condition with a multiplier and a tier
 * that defaults to primary. Every enum is written by its lowercase name.
 */
package grill24.fishtastic.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import grill24.FishtasticRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * A fish species' data, keyed by its item id: how common it is and where and when it bites, its
 * size, its fight, and how it moves as a companion.
 */
public record FishProfile(
        int baseWeight,
        List<Zone> zones,
        Size size,
        Optional<ResourceKey<Temperament>> temperament,
        List<TimeWeight> timeWeights,
        List<WeatherWeight> weatherWeights,
        List<MoonWeight> moonWeights,
        List<BiomeWeight> biomeWeights,
        Optional<FishAnimationConfig> animation,
        float renderCalibration,
        CompanionGait companionGait,
        CompanionDrift companionDrift,
        Optional<CompanionGroupConfig> companionGroup
) {
    /** The companion look, read from the same object as the other fields. */
    private record Look(Optional<FishAnimationConfig> animation, float renderCalibration, CompanionGait gait,
                        CompanionDrift drift, Optional<CompanionGroupConfig> group) {
        /**
         * A MapCodec rather than a Codec, so its keys are read from the profile's own object
         * instead of a nested one. Its keys must therefore not clash with CODEC's. Absent keys
         * fall back to calibration 0.8, gait CRAWL, drift BELL and no animation or group.
         */
        static final MapCodec<Look> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                FishAnimationConfig.CODEC.optionalFieldOf("animation").forGetter(Look::animation),
                Codec.FLOAT.optionalFieldOf("render_calibration", 0.8F).forGetter(Look::renderCalibration),
                CompanionGait.CODEC.optionalFieldOf("companion_gait", CompanionGait.CRAWL).forGetter(Look::gait),
                CompanionDrift.CODEC.optionalFieldOf("companion_drift", CompanionDrift.BELL).forGetter(Look::drift),
                CompanionGroupConfig.CODEC.optionalFieldOf("companion_group").forGetter(Look::group)
        ).apply(i, Look::new));
    }

    /**
     * Only base_weight and size are required; a profile missing either fails to decode. Every
     * weight list defaults to empty. Encoding rebuilds a Look from the record's getters, so the
     * look fields are written at the top level beside the others.
     */
    public static final Codec<FishProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("base_weight").forGetter(FishProfile::baseWeight),
            Zone.CODEC.listOf().optionalFieldOf("zones", List.of()).forGetter(FishProfile::zones),
            Size.CODEC.fieldOf("size").forGetter(FishProfile::size),
            ResourceLocation.CODEC.<ResourceKey<Temperament>>xmap(
                    id -> ResourceKey.create(FishtasticRegistries.TEMPERAMENT_REGISTRY_KEY, id), ResourceKey::location)
                    .optionalFieldOf("temperament").forGetter(FishProfile::temperament),
            TimeWeight.CODEC.listOf().optionalFieldOf("time_weights", List.of()).forGetter(FishProfile::timeWeights),
            WeatherWeight.CODEC.listOf().optionalFieldOf("weather_weights", List.of()).forGetter(FishProfile::weatherWeights),
            MoonWeight.CODEC.listOf().optionalFieldOf("moon_weights", List.of()).forGetter(FishProfile::moonWeights),
            BiomeWeight.CODEC.listOf().optionalFieldOf("biome_weights", List.of()).forGetter(FishProfile::biomeWeights),
            Look.MAP_CODEC.forGetter(p -> new Look(p.animation(), p.renderCalibration(), p.companionGait(),
                    p.companionDrift(), p.companionGroup()))
    ).apply(i, (weight, zones, size, temperament, times, weathers, moons, biomes, look) -> new FishProfile(
            weight, zones, size, temperament, times, weathers, moons, biomes,
            look.animation(), look.renderCalibration(), look.gait(), look.drift(), look.group())));

    /** Where a fish can be caught. */
    public enum Zone implements StringRepresentable {
        /**
         * Written and read by lowercase name (for example "deep_ocean"), so renaming a constant
         * breaks existing profiles.
         */
        OCEAN,
        RIVER,
        DEEP_OCEAN,
        CAVE,
        HIGH_ALTITUDE,
        NETHER;

        public static final Codec<Zone> CODEC = StringRepresentable.fromEnum(Zone::values);
        /** Below this many blocks under sea level, water counts as a cave. */
        public static final int CAVE_DEPTH = 20;
        /** From this many blocks above sea level, water counts as high altitude. */
        public static final int HIGH_ALTITUDE_HEIGHT = 40;

        /**
         * The zones of water in {@code biome} at height {@code y}: the nether alone in nether
         * biomes; otherwise the ocean kinds of ocean biomes or river (fresh water) elsewhere, plus
         * cave or high altitude by height.
         */
        public static Set<Zone> resolve(Holder<Biome> biome, int y, int seaLevel) {
            // An EnumSet, so the zones come back without duplicates and in declaration order.
            Set<Zone> zones = EnumSet.noneOf(Zone.class);
            // Returns early, so water in a nether biome is never also cave or high altitude,
            // whatever its height.
            if (biome.is(BiomeTags.IS_NETHER)) {
                zones.add(NETHER);
                return zones;
            }
            if (biome.is(BiomeTags.IS_OCEAN)) zones.add(OCEAN);
            if (biome.is(BiomeTags.IS_DEEP_OCEAN)) zones.add(DEEP_OCEAN);
            // River is the fallback for any biome with neither ocean tag, and is also added to
            // ocean biomes that carry the river tag. A biome with only the deep-ocean tag gets
            // DEEP_OCEAN and no RIVER.
            if (zones.isEmpty() || biome.is(BiomeTags.IS_RIVER)) zones.add(RIVER);
            // Strictly below: with sea level 63, y 42 is a cave and y 43 is not. High altitude
            // starts at y 103 inclusive, so a height is never both.
            if (y < seaLevel - CAVE_DEPTH) zones.add(CAVE);
            if (y >= seaLevel + HIGH_ALTITUDE_HEIGHT) zones.add(HIGH_ALTITUDE);
            return zones;
        }

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing independent of the default locale, so names match
            // the data files on any system.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The part of the day, by the day clock (0 = sunrise). */
    public enum TimeOfDay implements StringRepresentable {
        DAWN,
        DAY,
        DUSK,
        NIGHT;

        public static final Codec<TimeOfDay> CODEC = StringRepresentable.fromEnum(TimeOfDay::values);

        /**
         * Maps a tick count onto the four parts of the day by its position within the 24000-tick
         * day.
         */
        public static TimeOfDay fromGameTime(long dayTime) {
            // floorMod keeps negative times in 0..23999; for example -1000 gives 23000.
            long t = Math.floorMod(dayTime, 24000L);
            // Dawn wraps the day boundary: 23000..23999 and 0..999. For example, 24500 gives t
            // 500, which is dawn.
            if (t >= 23000L || t < 1000L) return DAWN;
            // Day is 1000..11999, dusk 12000..12999, and night 13000..22999.
            if (t < 12000L) return DAY;
            if (t < 13000L) return DUSK;
            return NIGHT;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum WeatherCondition implements StringRepresentable {
        CLEAR,
        RAIN,
        SNOW,
        THUNDER;

        public static final Codec<WeatherCondition> CODEC = StringRepresentable.fromEnum(WeatherCondition::values);

        /** The weather falling at {@code pos}: clear where it is dry or the biome has none, else thunder, snow or rain. */
        public static WeatherCondition fromLevel(Level level, BlockPos pos) {
            // Precipitation is looked up per position, since the biome's precipitation can vary
            // with height, and it is read before the rain check.
            Biome.Precipitation precipitation = level.getBiome(pos).value().getPrecipitationAt(pos);
            // A dry biome counts as clear even during a storm.
            if (!level.isRaining() || precipitation == Biome.Precipitation.NONE) return CLEAR;
            // Thunder outranks the precipitation kind, so a thunderstorm over snow gives THUNDER,
            // not SNOW.
            if (level.isThundering()) return THUNDER;
            return precipitation == Biome.Precipitation.SNOW ? SNOW : RAIN;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A primary condition is what the fish is known for; a secondary one merely helps. */
    public enum ConditionTier implements StringRepresentable {
        /**
         * Conditions without a written tier default to PRIMARY in every weight codec below.
         */
        PRIMARY,
        SECONDARY;

        public static final Codec<ConditionTier> CODEC = StringRepresentable.fromEnum(ConditionTier::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Length in cm. */
    public record Size(float mean, float stdDev) {
        /**
         * Both fields are required, and no range is checked here.
         */
        public static final Codec<Size> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("mean").forGetter(Size::mean),
                Codec.FLOAT.fieldOf("std_dev").forGetter(Size::stdDev)
        ).apply(i, Size::new));
    }

    public record TimeWeight(TimeOfDay time, float multiplier, ConditionTier tier) {
        /**
         * time and multiplier are required, while tier may be left out.
         */
        public static final Codec<TimeWeight> CODEC = RecordCodecBuilder.create(i -> i.group(
                TimeOfDay.CODEC.fieldOf("time").forGetter(TimeWeight::time),
                Codec.FLOAT.fieldOf("multiplier").forGetter(TimeWeight::multiplier),
                ConditionTier.CODEC.optionalFieldOf("tier", ConditionTier.PRIMARY).forGetter(TimeWeight::tier)
        ).apply(i, TimeWeight::new));
    }

    public record WeatherWeight(WeatherCondition weather, float multiplier, ConditionTier tier) {
        public static final Codec<WeatherWeight> CODEC = RecordCodecBuilder.create(i -> i.group(
                WeatherCondition.CODEC.fieldOf("weather").forGetter(WeatherWeight::weather),
                Codec.FLOAT.fieldOf("multiplier").forGetter(WeatherWeight::multiplier),
                ConditionTier.CODEC.optionalFieldOf("tier", ConditionTier.PRIMARY).forGetter(WeatherWeight::tier)
        ).apply(i, WeatherWeight::new));
    }

    public record MoonWeight(FishMoonPhase phase, float multiplier, ConditionTier tier) {
        public static final Codec<MoonWeight> CODEC = RecordCodecBuilder.create(i -> i.group(
                FishMoonPhase.CODEC.fieldOf("phase").forGetter(MoonWeight::phase),
                Codec.FLOAT.fieldOf("multiplier").forGetter(MoonWeight::multiplier),
                ConditionTier.CODEC.optionalFieldOf("tier", ConditionTier.PRIMARY).forGetter(MoonWeight::tier)
        ).apply(i, MoonWeight::new));
    }

    /** A weight over biomes: {@code "#minecraft:is_nether"} or a list of biome ids. */
    public record BiomeWeight(HolderSet<Biome> biome, float multiplier, ConditionTier tier) {
        /**
         * The homogeneous list codec accepts either a "#" tag reference or a list of biome ids, so
         * one weight can cover many biomes.
         */
        public static final Codec<BiomeWeight> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biome").forGetter(BiomeWeight::biome),
                Codec.FLOAT.fieldOf("multiplier").forGetter(BiomeWeight::multiplier),
                ConditionTier.CODEC.optionalFieldOf("tier", ConditionTier.PRIMARY).forGetter(BiomeWeight::tier)
        ).apply(i, BiomeWeight::new));
    }

    /** How a floor-dwelling companion walks. */
    public enum CompanionGait implements StringRepresentable {
        CRAWL,
        RIPPLE;

        public static final Codec<CompanionGait> CODEC = StringRepresentable.fromEnum(CompanionGait::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** How a drifting companion pulses; the names are the simulation's drift styles. */
    public enum CompanionDrift implements StringRepresentable {
        /**
         * Constant names are read in lowercase, for example "jet".
         */
        BELL,
        JET,
        BOB;

        public static final Codec<CompanionDrift> CODEC = StringRepresentable.fromEnum(CompanionDrift::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** How several companions of this species group on the floor. */
    public record CompanionGroupConfig(Formation formation) {
        public static final Codec<CompanionGroupConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
                Formation.CODEC.fieldOf("formation").forGetter(CompanionGroupConfig::formation)
        ).apply(i, CompanionGroupConfig::new));

        public enum Formation implements StringRepresentable {
            /**
             * Written in profiles as "line" or "crowd".
             */
            LINE,
            CROWD;

            public static final Codec<Formation> CODEC = StringRepresentable.fromEnum(Formation::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }
    }
}
