package grill24.fishtastic.client.companion;

import grill24.fishsim.companion.CompanionAgent;
import grill24.fishsim.companion.CompanionTunables;
import grill24.fishsim.companion.MoodPresets;
import grill24.fishsim.companion.PartyLayer;
import grill24.fishsim.companion.Temperament;
import grill24.fishsim.companion.Vec;
import grill24.fishtastic.companion.CompanionStorage;
import grill24.fishtastic.util.FishingMinigameAnimation;
import grill24.fishtastic.util.FishingTarget;
import grill24.fishtastic.util.IGameRendererExtension;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The /fishtastic companion debug console: the overlay lines, the per-slot debug selector and
 * temperament override, the perf cost strip, the scripted demo catch, the fish-eye phantoms, the
 * fake points and the live tunable switches. Entirely client-side.
 */
public final class ClientCompanionsDev {

    private ClientCompanionsDev() {
    }

    /** Debug-slot index the /fishtastic companion console operates on. */
    private static int devSlot = 0;
    /** Whether the companion debug overlay lines are drawn under the HUD. */
    private static boolean overlay;
    /** The companion mood the debug console dials in, or null for the real world. */
    @Nullable private static DevMood devMood;

    /** Reset the cost strip's peak. */
    public static void devResetCost() {
        // Zeroing both peaks lets the following ticks set a new peak from scratch.
        ClientCompanions.peakSamples = 0;
        ClientCompanions.peakStepNanos = 0;
    }

    /** The dev console's predator line for the local party. */
    public static String devPredatorScene() {
        PartyLayer layer = ClientCompanions.localLayer();
        return layer == null ? "No companion party" : layer.devPredatorScene();
    }

    /** The animal in the current debug-slot selection, for the debug commands that aim at one. */
    @Nullable
    private static ClientCompanion selected() {
        return ClientCompanions.inSlot(ClientCompanions.localCompanions(), devSlot, false);
    }

    /** Draws the companion debug overlay lines (when /fishtastic companion overlay is on). */
    public static void renderHud(GuiGraphics graphics, float partialTick) {
        if (!overlay) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Copied into a mutable list because partyLines can return an immutable List.of, and
        // adding the switch, slot and cost lines to that would throw.
        List<String> lines = new ArrayList<>(partyLines());
        String switches = switchesLine();
        if (switches != null) {
            lines.add(switches);
        }
        ClientCompanion selected = selected();
        if (selected == null) {
            // devSlot is 0-based but shown 1-based everywhere.
            lines.add("slot " + (devSlot + 1) + ": empty");
        } else {
            lines.addAll(selected.debugLines());
        }
        lines.add(costLine());

        int y = 4;
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, font.width(line));
        }
        // The box runs 3 px past the text on each side (text at x 5, box from x 2 to 8 + width).
        // Rows are 10 px from y 4, so 3 lines fill y 2 to 36.
        graphics.fill(2, 2, 8 + width, 6 + lines.size() * 10, 0xA0000000);
        for (String line : lines) {
            graphics.drawString(font, line, 5, y, 0xFFE0E0E0);
            y += 10;
        }
    }

    /** The local party's state lines, ">"-marking the companion in the debug slot. */
    private static List<String> partyLines() {
        List<ClientCompanion> companions = ClientCompanions.localCompanions();
        if (companions.isEmpty()) {
            return List.of("party: empty");
        }
        List<String> lines = new ArrayList<>();
        lines.add("party (debug slot " + (devSlot + 1) + ")");
        for (ClientCompanion c : companions) {
            lines.add((c.holdsSlot(devSlot) ? "> " : "  ") + c.partyStateLine());
        }
        lines.add(partyClockLine(companions));
        PartyLayer layer = ClientCompanions.localLayer();
        String scene = layer == null ? null : layer.sceneLine();
        if (scene != null) {
            lines.add("  " + scene);
        }
        String cross = layer == null ? null : layer.crossSceneLine();
        if (cross != null) {
            lines.add("  " + cross);
        }
        return lines;
    }

    private static String partyClockLine(List<ClientCompanion> companions) {
        int refusals = 0;
        int perchers = 0;
        // -1 means no percher uses the shared clock. When several do, the last one visited sets
        // the wait and the turn.
        int sharedWait = -1;
        long ageTicks = 0;
        String turn = null;
        for (ClientCompanion c : companions) {
            // The party clock's age is that of its oldest companion.
            ageTicks = Math.max(ageTicks, c.ageTicks);
            for (int i = 0; i < c.memberCount(); i++) {
                // A companion with no agent contributes no perchers, so its members are skipped.
                CompanionAgent m = c.agent() == null ? null : c.member(i);
                if (m == null || m.perchHome() == null) {
                    continue;
                }
                perchers++;
                refusals += m.leaseRefusals();
                if (m.handClockShared()) {
                    sharedWait = m.handClockWait();
                    if (m.handClockReady()) {
                        turn = c.partyLine().substring(0, c.partyLine().indexOf(':'));
                    }
                }
            }
        }
        if (perchers == 0) {
            return "  hand clock: none (no perchers)";
        }
        // The wait is in ticks and shown as whole seconds rounded up, so 1 to 20 ticks read "1 s"
        // and 21 reads "2 s". A value below 0 is the -1 start value, kept when no percher shares
        // the clock.
        String clock = sharedWait < 0 ? "each percher's own"
                : sharedWait > 0 ? "shared, next call in " + (sharedWait + 19) / 20 + " s"
                : "shared, ready" + (turn == null ? " (nobody's turn: someone is on or going to a hand)"
                        : ", turn: " + turn);
        // Party age is taken as at least one tick so the rate never divides by zero. At 1200 ticks
        // a minute, 2400 ticks with 6 refusals reads 3.0/min.
        double minutes = Math.max(ageTicks, 1) / 1200.0;
        return String.format(Locale.ROOT, "  hand clock: %s  lease refusals %d (%.1f/min)",
                clock, refusals, refusals / minutes);
    }

    /** The dev dock's cost strip: what the local experience costs this tick, rolling and peak. */
    static String costLine() {
        long samples = 0;
        long sampleNanos = 0;
        long stepNanos = 0;
        long worstStep = 0;
        // The cost arrays hold 20 tick entries. Sums are divided by 20.0 for per-tick averages,
        // and the worst step is the largest single entry.
        for (int i = 0; i < 20; i++) {
            samples += ClientCompanions.costSamples[i];
            sampleNanos += ClientCompanions.costSampleNanos[i];
            stepNanos += ClientCompanions.costStepNanos[i];
            worstStep = Math.max(worstStep, ClientCompanions.costStepNanos[i]);
        }
        return String.format(Locale.ROOT,
                "%d companions (%d fish)  blocks %.0f/tick %.0f us/tick  "
                        + "step %.0f us/tick (worst %d us)  peak blocks %d/tick, step %d us",
                ClientCompanions.count(), ClientCompanions.bodyCount(),
                samples / 20.0, sampleNanos / 1000.0 / 20.0,
                stepNanos / 1000.0 / 20.0, worstStep / 1000, ClientCompanions.peakSamples,
                ClientCompanions.peakStepNanos / 1000);
    }

    /** The live fishing mini-game, if one is open. */
    @Nullable
    public static FishingMinigameAnimation activeMinigame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null) {
            return null;
        }
        // The cast requires the game renderer to carry the extension. Anything other than an
        // active mini-game animation yields null.
        return ((IGameRendererExtension) mc.gameRenderer).fishtastic$getActiveAnimation()
                instanceof FishingMinigameAnimation m && m.isActive()
                ? m : null;
    }

    /** Adds a scripted fish-eye phantom under a random owner id and returns that id. */
    public static UUID addPhantom(ItemStack fish, Vec3 eye, float yaw) {
        Minecraft mc = Minecraft.getInstance();
        UUID id = UUID.randomUUID();
        if (mc.level != null) {
            // With no level loaded nothing is stored, but a fresh id is still returned.
            ClientCompanions.PHANTOMS.put(id, new ClientCompanions.OwnerParty(null, null,
                    List.of(ClientCompanion.phantom(eye, yaw, fish, mc.level))));
        }
        return id;
    }

    /** Retires every phantom. */
    public static void clearPhantoms() {
        ClientCompanions.PHANTOMS.clear();
    }

    /** A copy of the tracked phantom parties' owner ids. */
    public static Set<UUID> devPhantomIds() {
        // A copy, so callers can iterate while phantoms are added or cleared.
        return new HashSet<>(ClientCompanions.PHANTOMS.keySet());
    }

    /** One phantom fish-eye in front of the player (the dev console's demo bob). */
    public static String devAddPhantom(ItemStack fish) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 ahead = mc.player.getEyePosition()
                .add(mc.player.getForward().multiply(1, 0, 1).normalize().scale(4.0));
        // The phantom is given the reverse of the player's yaw.
        addPhantom(fish, ahead, mc.player.getYRot() + 180);
        return "Phantom " + fish.getHoverName().getString()
                + " added 4 blocks ahead (an imaginary owner it swims round)";
    }

    /** Aims the overlay and the debug commands at one debug slot. */
    public static String devSlot(int slot) {
        devSlot = slot;
        ClientCompanion c = selected();
        return "Companion debug slot " + (slot + 1) + (c == null ? " (empty)" : ": " + c.partyLine());
    }

    /** The slot the dev console aims at. */
    public static int devSlot() {
        return devSlot;
    }

    /**
     * Pins one temperament into the selected companion's slots (every slot of its group), or the
     * debug slot when it is empty; back to the species' own when {@code id} is null. Drops the local
     * player's party so it is rebuilt with the override.
     */
    public static String devTemperament(@Nullable String id) {
        Temperament chosen = null;
        if (id != null) {
            Temperament t = Temperament.named(id);
            // Temperament.named is relied on to return non-null for any id. A returned name that
            // differs from the lowercased id marks the id as unknown, except "baseline", which is
            // kept as whatever named returns for it.
            if (!t.name().equals(id.toLowerCase(Locale.ROOT)) && !id.equalsIgnoreCase("baseline")) {
                return "Unknown temperament " + id;
            }
            chosen = t;
        }
        ClientCompanion c = selected();
        if (c != null) {
            for (int s : c.group().slots()) {
                // Every slot in the selected companion's group gets the same override, so the
                // group is rebuilt with one temperament.
                ClientCompanions.temperamentOverrides[s] = chosen;
            }
        } else {
            ClientCompanions.temperamentOverrides[devSlot] = chosen;
        }
        Player player = Minecraft.getInstance().player;
        if (player != null) {
            // Dropping the party forces it to be rebuilt with the new override instead of keeping
            // the old temperament.
            ClientCompanions.PARTIES.remove(player.getUUID());
        }
        return "Companion temperament (slot " + (devSlot + 1) + "): "
                + (id == null ? "its species' own" : chosen.name());
    }

    /** The temperament override names for the dev toggle (baseline plus every temperament). */
    public static List<String> devTemperamentIds() {
        List<String> ids = new ArrayList<>();
        ids.add("baseline");
        for (Temperament t : Temperament.ALL) {
            ids.add(t.name());
        }
        return ids;
    }

    /** Adds a fake point of the given kind for the selected companion to react to, or clears them. */
    public static String devFake(String kind) {
        if (kind.equals("clear")) {
            CompanionDevPoints.clear();
            return "Fake points cleared";
        }
        ClientCompanion local = selected();
        Player player = Minecraft.getInstance().player;
        if (local == null || player == null) {
            return "No companion in debug slot " + (devSlot + 1) + " \u2014 bond one first";
        }
        // kind must match a Kind constant name ignoring case, otherwise valueOf throws
        // IllegalArgumentException.
        CompanionDevPoints.Kind k = CompanionDevPoints.Kind.valueOf(kind.toUpperCase(Locale.ROOT));
        // A fresh OwnerTracker is made for each fake point.
        return CompanionDevPoints.add(k, new CompanionWorldAdapter.OwnerTracker().owner(player, true));
    }

    /** Forces an owner hurt for the selected companion only. */
    public static String devHurt() {
        ClientCompanion local = selected();
        if (local == null) {
            return noSelected();
        }
        local.devHurt();
        return "Owner hurt (for the slot " + (devSlot + 1) + " companion only)";
    }

    /**
     * The debug console's mood override: a named {@link MoodPresets.Preset} and, where the preset
     * sets warmAt, a campfire position placed relative to the player.
     */
    public record DevMood(MoodPresets.Preset preset, @Nullable Vec warmAt) {
        @Nullable
        public Vec warmAt() {
            return warmAt;
        }
    }

    @Nullable
    public static DevMood devMood() {
        return devMood;
    }

    /** The mood preset names for the dev console, with "off" last (the back-to-reality action). */
    public static List<String> devMoodNames() {
        List<String> names = new ArrayList<>();
        for (MoodPresets.Preset p : MoodPresets.ALL) {
            names.add(p.name());
        }
        names.add("off");
        return names;
    }

    /** Dials a mood preset in (or "off"), placing a campfire ahead of the player for warm moods. */
    public static String devMood(String name) {
        if (name.equals("off")) {
            // Null devMood means moods follow the real world again.
            devMood = null;
            return "Companion moods back to the real world";
        }
        MoodPresets.Preset preset;
        try {
            preset = MoodPresets.named(name);
        } catch (IllegalArgumentException e) {
            return "No mood " + name + " (" + String.join(", ", devMoodNames()) + ")";
        }
        Vec warm = null;
        LocalPlayer player = Minecraft.getInstance().player;
        if (preset.warmAt() != null && player != null) {
            // Pitch 0 keeps the offset level. The preset's warmAt z is the distance ahead along
            // the player's yaw, and its y is the height offset; its x is not used.
            Vec3 fwd = Vec3.directionFromRotation(0, player.getYRot()).scale(preset.warmAt().z());
            Vec3 at = player.position().add(fwd).add(0, preset.warmAt().y(), 0);
            warm = new Vec(at.x, at.y, at.z);
        }
        devMood = new DevMood(preset, warm);
        return "Companions feel: " + name
                + (warm != null ? " (a campfire 3.5 blocks ahead, stand away from it)" : "")
                + " \u2014 see the overlay's mood line";
    }

    /** Makes the selected companion drowsy; stand still and it settles. */
    public static String devDrowsy() {
        ClientCompanion local = selected();
        if (local == null) {
            return noSelected();
        }
        local.devDrowsy();
        return "Companion drowsy \u2014 stand still and it settles";
    }

    /** Brings the selected companion down to the ground. */
    public static String devGround() {
        ClientCompanion local = selected();
        if (local == null) {
            return noSelected();
        }
        return local.devGround() ? "Companion back down to the ground" : "That companion doesn't walk on the ground";
    }

    /** Sends the selected companion climbing on. */
    public static String devClimb() {
        ClientCompanion local = selected();
        if (local == null) {
            return noSelected();
        }
        return local.devClimb() ? "Companion climbing on \u2014 stand still"
                : "That companion doesn't walk on the ground";
    }

    /** Makes the selected companion tumble off once it's perched and out of cooldown. */
    public static String devTumble() {
        ClientCompanion local = selected();
        if (local == null) {
            return noSelected();
        }
        return local.devTumble() ? "Companion tumbles off once it's perched and out of cooldown"
                : "That companion doesn't walk on the ground";
    }

    private static String noSelected() {
        return "No companion in debug slot " + (devSlot + 1);
    }

    /** Shows/hides the companion debug overlay. */
    public static String devOverlay(boolean on) {
        overlay = on;
        return "Companion debug overlay " + (on ? "on" : "off");
    }

    /**
     * Opens the fishing mini-game with your lead companion's species as its one target, which drains
     * nothing on catch; /fishtastic companion catch lands it.
     */
    public static String devOpenCatchDemo() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return "No client player";
        }
        ItemStack companion = CompanionStorage.lead(mc.player);
        if (companion.isEmpty()) {
            return "No lead companion \u2014 bond one first (or /fishtastic companion on)";
        }
        // A one-item copy, so the lead companion stack itself is not the reward.
        ItemStack reward = companion.copyWithCount(1);
        FishingMinigameAnimation animation = new FishingMinigameAnimation();
        // Only the single scripted target.
        animation.getMinigameState().getTargets().clear();
        FishingTarget target = new FishingTarget(List.of(reward),
                FishingTarget.TargetCategory.FISH, new Random(7L),
                0.5f, 0.2f, List.of());
        // The demo target drains nothing when caught.
        target.setNoCatchDrain(true);
        animation.getMinigameState().addTarget(target);
        animation.setUndiscoveredSpecies(Set.of(BuiltInRegistries.ITEM.getKey(reward.getItem())));

        ((IGameRendererExtension) mc.gameRenderer).fishtastic$displayItemActivation(() -> animation);
        return "Demo catch open \u2014 /fishtastic companion catch to land it";
    }

    /** Force-catches the first active target of the open mini-game. */
    public static String devForceCatch() {
        FishingMinigameAnimation animation = activeMinigame();
        if (animation == null) {
            return "No minigame open \u2014 /fishtastic companion catchdemo first";
        }
        List<FishingTarget> targets = animation.getMinigameState().getTargets();
        // The first ACTIVE target in list order is caught, and its index is reported.
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).getState() == FishingTarget.TargetState.ACTIVE) {
                animation.devCatchTarget(i);
                return "Caught target " + i;
            }
        }
        return "No active target to catch";
    }

    /** The shipped defaults the switch reset returns to and "(changed)" is measured against. */
    private static final CompanionTunables DEFAULTS = CompanionTunables.defaults();

    /** Every declared switch's current value, marking the ones that differ from the default as "(changed)". */
    public static String devSwitchList() {
        StringBuilder out = new StringBuilder("Companion switches:");
        for (String name : CompanionTunables.DEV_SWITCHES) {
            Object value = switchValue(ClientCompanion.TUNABLES, name);
            // Reflection boxes primitive fields into Boolean or Float, so equals compares the
            // values and not identity.
            boolean changed = !value.equals(switchValue(DEFAULTS, name));
            out.append("\n  ").append(name).append(" ").append(show(value))
                    .append(changed ? "  (changed; default " + show(switchValue(DEFAULTS, name)) + ")" : "");
        }
        return out.toString();
    }

    /** Flips one declared switch live, echoed with the new value. */
    public static String devSwitch(String name, String value) {
        if (!CompanionTunables.DEV_SWITCHES.contains(name)) {
            return "Unknown switch " + name + " \u2014 /fishtastic companion switch lists them";
        }
        Field f = switchField(name);
        try {
            // Only boolean fields are treated as switches; every other switch field is written as
            // a float of seconds.
            if (f.getType() == boolean.class) {
                Boolean on = switch (value.toLowerCase(Locale.ROOT)) {
                    case "on", "true" -> Boolean.TRUE;
                    case "off", "false" -> Boolean.FALSE;
                    default -> null;
                };
                if (on == null) {
                    return name + " takes on or off";
                }
                f.setBoolean(ClientCompanion.TUNABLES, on);
            } else {
                // Negative durations are refused, 0 is allowed. Text that is not a number lands in
                // the NumberFormatException branch.
                float seconds = Float.parseFloat(value);
                if (seconds < 0f) {
                    return name + " takes seconds, 0 or more";
                }
                f.setFloat(ClientCompanion.TUNABLES, seconds);
            }
        } catch (NumberFormatException e) {
            return name + " takes a number of seconds";
        } catch (IllegalAccessException e) {
            // Access failure on a field found by getField is treated as a programming error, not a
            // user input error.
            throw new IllegalStateException(e);
        }
        return name + " " + show(switchValue(ClientCompanion.TUNABLES, name)) + " (live)";
    }

    /** Every declared switch back to the CompanionTunables defaults. */
    public static String devSwitchReset() {
        for (String name : CompanionTunables.DEV_SWITCHES) {
            Object def = switchValue(DEFAULTS, name);
            // Switches already at their default are left untouched.
            if (def.equals(switchValue(ClientCompanion.TUNABLES, name))) {
                continue;
            }
            try {
                // The boxed default is unboxed back into the primitive field.
                switchField(name).set(ClientCompanion.TUNABLES, def);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "Companion switches back to their defaults";
    }

    /**
     * Sets the hand-gap range live, overwriting {@code handGapMinSeconds}/{@code handGapMaxSeconds};
     * {@link #devHandGapReset()} restores the defaults.
     */
    public static void devHandGap(float minSeconds, float maxSeconds) {
        // No check is made that min is at most max; both values are written as given.
        ClientCompanion.TUNABLES.handGapMinSeconds = minSeconds;
        ClientCompanion.TUNABLES.handGapMaxSeconds = maxSeconds;
    }

    /** Returns the hand-gap range to the shipped defaults. */
    public static void devHandGapReset() {
        devHandGap(DEFAULTS.handGapMinSeconds, DEFAULTS.handGapMaxSeconds);
    }

    /** The "switches: ..." overlay line, present only when something is off its default. */
    @Nullable
    private static String switchesLine() {
        List<String> changed = new ArrayList<>();
        for (String name : CompanionTunables.DEV_SWITCHES) {
            Object value = switchValue(ClientCompanion.TUNABLES, name);
            if (!value.equals(switchValue(DEFAULTS, name))) {
                // Uppercased so changed switches stand out on the overlay.
                changed.add(name + " " + show(value).toUpperCase(Locale.ROOT));
            }
        }
        return changed.isEmpty() ? null : "switches: " + String.join(", ", changed);
    }

    private static Field switchField(String name) {
        try {
            // getField finds only public fields, so every DEV_SWITCHES name must be a public field
            // of CompanionTunables.
            return CompanionTunables.class.getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("DEV_SWITCHES names a missing field: " + name, e);
        }
    }

    private static Object switchValue(CompanionTunables t, String name) {
        try {
            return switchField(name).get(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A switch value for chat: booleans go on/off, durations read as seconds. */
    private static String show(Object value) {
        // Every non-boolean switch is shown with " s", since all of them are durations in seconds.
        return value instanceof Boolean b ? (b ? "on" : "off") : value + " s";
    }

    /**
     * One-line debug state: tracked counts, the party lines, any changed switches, the selected
     * companion's debug lines and the cost strip.
     */
    public static String debugState() {
        ClientCompanion local = selected();
        String switches = switchesLine();
        return "tracked=" + ClientCompanions.count()
                + " bodies=" + ClientCompanions.bodyCount()
                + " perchLayer=" + ClientCompanions.perchLayerCalls + "/" + ClientCompanions.perchSubmits
                + " | " + String.join(" | ", partyLines())
                + (switches == null ? "" : " | " + switches)
                + " | " + (local == null
                        ? "no companion in debug slot " + (devSlot + 1)
                        : String.join(" | ", local.debugLines()))
                + " | " + costLine();
    }
}
