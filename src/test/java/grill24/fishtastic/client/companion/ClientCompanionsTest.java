/*
 * Runs a dev game session and checks how the client simulates and draws companion parties:
 * following the owner, perching on the player model, reacting to jukebox and note-block music,
 * keeping the world-feature index up to date, and dancing the cross-party scenes the server
 * starts. Parties change through CompanionStorage on the server, and the client copy in
 * ClientCompanions is checked after ticks. Other players' parties come from CompanionGhost, and
 * debug verbs go through the /fishtastic companion command, whose last chat line is the reply.
 * Several settings live in static fields, so the tests put them back before the session ends.
 */
package grill24.fishtastic.client.companion;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.client.renderer.CompanionRender;
import grill24.fishtastic.companion.CompanionStorage;

import grill24.fishsim.companion.CrossScene;
import grill24.fishsim.companion.PoseHint;
import grill24.fishsim.companion.WorldFeature;
import grill24.fishtastic.server.CompanionGhost;

import com.mojang.blaze3d.platform.InputConstants;

import grill24.fishtastic.client.CompanionScreen;
import grill24.fishtastic.client.renderer.FishVisuals;
import grill24.fishtastic.companion.CompanionGroups;
import grill24.fishtastic.util.ItemSizeHelper;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ClientCompanionsTest {
    @TempDir
    Path dir;

    static ItemStack fish(String species) {
        return new ItemStack(BuiltInRegistries.ITEM.get(Fishtastic.id(species)));
    }

    static List<ItemRenderer.Drawn> frame(GameSession game) {
        // Renders one frame at partial tick 0.5 and returns the item renderer's record of the
        // items it drew. The tests treat the list as one frame's draws, so each call renders
        // again.
        game.render(0.5f);
        return game.client().getItemRenderer().drawn();
    }

    @Test
    void partyIsSimulatedNearItsOwnerFollowsAndIsDrawnEachFrame() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            // Sixty ticks give the client time to build and place the party before the first frame
            // is read.
            CompanionStorage.set(game.player(), 0, fish("bluegill"));
            game.tick(60);
            List<ItemRenderer.Drawn> drawn = frame(game);
            assertEquals(1, drawn.size());
            assertTrue(drawn.get(0).stack().is(fish("bluegill").getItem()));
            Vec3 eye = game.client().player.getEyePosition();
            // The squared distance under 16 keeps the fish within 4 blocks of the eye.
            assertTrue(drawn.get(0).at().distanceToSqr(eye.x, eye.y, eye.z) < 16, drawn.get(0).at() + " far from " + eye);

            for (int i = 1; i <= 40; i++) {
                // Forty steps of 0.2 carry the player from x 0.5 to 0.5 + 40 × 0.2 = 8.5, while
                // the companion has to keep up.
                game.move(0.5 + i * 0.2, 63, 0.5, -90, 0, false);
            }
            game.tick(40);
            eye = game.client().player.getEyePosition();
            assertTrue(frame(game).get(0).at().distanceToSqr(eye.x, eye.y, eye.z) < 16, "the companion followed to x=8.5");

            game.move(8.5, 63, 0.5, -90, 0, true);
            game.render(0.5f);
            // The move with true makes the frame draw the species name as a text label, and only
            // that label is drawn.
            assertEquals(List.of("Bluegill"), game.client().font.drawnInBatch().stream().map(t -> t.text()).toList());

            // a changed party is rebuilt; an emptied one is dropped
            CompanionStorage.set(game.player(), 0, fish("betta"));
            // One tick is enough for the client to notice the changed slot and rebuild the party
            // with the new species.
            game.tick(1);
            assertEquals("betta", ClientCompanions.localCompanions().get(0).species());
            CompanionStorage.set(game.player(), 0, ItemStack.EMPTY);
            // Emptying the only slot drops the party, so nothing is simulated or drawn.
            game.tick(1);
            assertTrue(ClientCompanions.localCompanions().isEmpty());
            assertTrue(frame(game).isEmpty());
        }
    }

    @Test
    void perchedBodiesRideThePlayerModelAndOtherPartiesFollowTheHideSetting() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            CompanionStorage.set(game.player(), 0, fish("arctic_char"));
            game.tick(40);
            // The climb verb starts the perch, and the 200 ticks that follow let the fish climb up
            // and settle.
            assertEquals("Companion climbing on \u2014 stand still", companion(game, "climb"));
            game.tick(200);
            game.client().options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // The perch layer raises perchSubmits by one each time it draws a perched body.
            // Reading the counter before the frame shows that this frame went through that layer.
            int submits = ClientCompanions.perchSubmits;
            List<ItemRenderer.Drawn> drawn = frame(game);
            assertTrue(ClientCompanions.localCompanions().get(0).partyStateLine().endsWith("on L shoulder"));
            assertEquals(submits + 1, ClientCompanions.perchSubmits, "drawn by the perch layer");
            Vec3 body = drawn.get(0).at();
            var feet = game.client().player.position();
            // Both offsets are measured from the player's feet. The body sits about 1.55 up and
            // 0.42 along x, with tolerances of 0.1 and 0.05.
            assertEquals(1.55, body.y - feet.y, 0.1, "at shoulder height");
            assertEquals(0.42, body.x - feet.x, 0.05, "on the left shoulder, facing south");
            // The camera goes back to first person, since the rest of the test expects the default
            // view.
            game.client().options.setCameraType(CameraType.FIRST_PERSON);

            // The ghost adds a second party owned by another player, whose betta has to be drawn
            // before the hide setting can be seen to remove it.
            CompanionGhost.add(game.player(), List.of(fish("betta")));
            game.tick(5);
            assertTrue(frame(game).stream().anyMatch(d -> d.stack().is(fish("betta").getItem())));
            assertEquals("Other players' companions hidden: true (persisted)", companion(game, "hideothers true"));
            assertTrue(frame(game).stream().noneMatch(d -> d.stack().is(fish("betta").getItem())));
            // The reply says the setting is persisted, so the test switches it back off.
            companion(game, "hideothers false");
        }
    }

    @Test
    void jukeboxAndNoteBlockBecomeMusicTheCompanionsHear() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            CompanionStorage.set(game.player(), 0, fish("bluegill"));
            game.tick(40);
            BlockPos jukebox = new BlockPos(3, 63, 0);
            var songs = game.server().registryAccess().registryOrThrow(Registries.JUKEBOX_SONG);
            // The level event carries the song's numeric registry id, so the id is looked up from
            // the jukebox song registry.
            int cat = songs.getId(songs.get(ResourceLocation.withDefaultNamespace("cat")));
            game.levelEvent(1010, jukebox, cat);
            var level = game.client().level;
            WorldFeature music = CompanionMusic.features(level, level.getGameTime()).get(0);
            assertEquals(WorldFeature.Source.JUKEBOX, music.music().source());
            // The length is given in ticks: 185 seconds at 20 ticks per second.
            assertEquals(185 * 20, music.music().lengthTicks());
            game.tick(100);
            // After 100 ticks of music, member 0 of the first party has the DANCE pose.
            assertEquals(PoseHint.DANCE, ClientCompanions.localCompanions().get(0).memberPose(0), "dancing to it");
            assertTrue(level.particles.stream().anyMatch(p -> p.type() == ParticleTypes.NOTE), "with note emotes");
            game.levelEvent(1011, jukebox, 0);
            // The second level event takes the jukebox music away, and the feature list is empty
            // again.
            assertTrue(CompanionMusic.features(level, level.getGameTime()).isEmpty());

            BlockPos note = new BlockPos(-2, 63, 0);
            game.player().level().setBlock(note, Blocks.NOTE_BLOCK.defaultBlockState(), 3);
            // Using the note block plays it, which gives a NOTE_BLOCK music feature in place of
            // the stopped jukebox.
            game.useBlock(note);
            music = CompanionMusic.features(level, level.getGameTime()).get(0);
            assertEquals(WorldFeature.Source.NOTE_BLOCK, music.music().source());
            assertEquals(1 / 24f, music.music().pitch());
        }
    }

    @Test
    void blockAndChunkChangesKeepTheFeatureIndexCurrent() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            CompanionStorage.set(game.player(), 0, fish("bluegill"));
            game.tick(40);
            var level = game.client().level;
            // The owner position is the block above the player's feet, and the torch goes two
            // blocks along x from it.
            BlockPos owner = game.client().player.blockPosition().above();
            BlockPos torch = owner.offset(2, 0, 0);
            game.player().level().setBlock(torch, Blocks.TORCH.defaultBlockState(), 3);
            game.tick(2);
            assertTrue(ClientCompanions.featureIndex().features(owner, 10).stream()
                    .anyMatch(f -> f.kind() == WorldFeature.Kind.LIGHT && f.id() == torch.asLong()));
            game.player().level().setBlock(torch, Blocks.AIR.defaultBlockState(), 3);
            // Two ticks after the torch is replaced by air, no light feature is left near the
            // owner.
            game.tick(2);
            assertTrue(ClientCompanions.featureIndex().features(owner, 10).stream()
                    .noneMatch(f -> f.kind() == WorldFeature.Kind.LIGHT));

            var failures = CompanionWorldIndexChecks.run(level, owner);
            // The checks map each check to a message, and an empty message counts as passed.
            // Removing those leaves only the failures, so assertEquals prints them when something
            // fails.
            failures.values().removeIf(String::isEmpty);
            assertEquals(Map.of(), failures);
        }
    }

    @Test
    void aSceneFromTheServerIsDancedByBothPartiesAndEnds() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            CompanionStorage.set(game.player(), 0, fish("bluegill"));
            // Both parties hold a bluegill, and the server starts a scene between the local party
            // and the nearby ghost.
            CompanionGhost.add(game.player(), List.of(fish("bluegill")));
            game.tick(60);
            var layer = ClientCompanions.localLayer();
            assertNotNull(layer.crossScene(), "the server started a scene near the ghost");
            assertEquals(CrossScene.Kind.RING, layer.crossScene().kind);
            var ghostParty = ClientCompanions.PARTIES.get(CompanionGhost.ghost().getUUID());
            // Takes slot 0 of the ghost's party, the dancer on the other side of the ring.
            var other = ClientCompanions.inSlot(ghostParty.companions(), 0, true);
            game.tick(120);
            CrossScene scene = layer.crossScene();
            assertTrue(layer.crossSceneLine().contains("on the path"), layer.crossSceneLine());
            var dancer = layer.crossUnit().leader().position();
            // The scene's path point at its own tick count is where the leader should be, and a
            // 1.5-block tolerance allows for steering.
            assertTrue(dancer.distanceTo(scene.pathPoint(scene.ticks())) < 1.5, "on the ring");
            // Both dancers follow one ring, so the ghost's dancer staying more than a block away
            // shows the two are spaced apart on it.
            assertTrue(other.agent().position().distanceTo(dancer) > 1.0, "the ghost's dancer half a lap away");
            game.tick(200);
            // After 200 more ticks the scene has ended and crossScene() gives null.
            assertNull(layer.crossScene(), "the scene ended");
        }
    }

    /** Types a /fishtastic companion subcommand and returns the last chat line. */
    static String companion(GameSession game, String subcommand) {
        // The command runs from the client chat and its reply is appended to the chat. Replies can
        // span several lines, and callers that want the headline take the first line.
        game.chat("/fishtastic companion " + subcommand);
        List<Component> chat = game.client().getChat();
        return chat.get(chat.size() - 1).getString();
    }

    /** Opens the inventory with the mouse over the fish in inventory slot 9 and returns the tooltip drawn there. */
    static List<String> hoverInventoryFish(GameSession game) {
        var mc = game.client();
        // Opens the inventory screen only if it is not already showing, so a second call keeps the
        // same screen.
        if (!(mc.screen instanceof InventoryScreen)) mc.setScreen(new InventoryScreen(mc.player));
        // Matches on both the container slot index and the player's inventory, so a slot 9 of
        // another container in the menu is not picked.
        Slot slot = mc.player.inventoryMenu.slots.stream().filter(sl -> sl.getContainerSlot() == 9
                && sl.container == mc.player.getInventory()).findFirst().orElseThrow();
        // The inventory is centred as a 176 × 166 box in the scaled window, and +8 moves to the
        // middle of the 16-pixel slot. For a scaled width of 480, the left edge is (480 - 176) / 2
        // = 152.
        int x = (mc.getWindow().getGuiScaledWidth() - 176) / 2 + slot.x + 8;
        int y = (mc.getWindow().getGuiScaledHeight() - 166) / 2 + slot.y + 8;
        game.hover(x, y);
        // Returns the detail of every draw call in that frame, tooltips included, with calls that
        // have no detail left out.
        return mc.renderGui(x, y).calls().stream().map(c -> c.detail()).filter(d -> d != null).toList();
    }

    @Test
    void holdingTheBondKeyOverAnUnlockedFishBondsItOrOpensTheMenuWhenThePartyIsFull() throws InterruptedException {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            // The bond is unlocked through the command, and that is why the tooltip offers the
            // hold-to-bond line.
            companion(game, "unlock Dev fishtastic:bluegill");
            game.player().getInventory().setItem(9, fish("bluegill"));
            game.tick(2);
            assertTrue(hoverInventoryFish(game).stream().anyMatch(d -> d.endsWith("\nHold B to bond as a companion")));
            // Reads the key code bound to B, the key the tooltip names.
            int b = InputConstants.getKey("key.keyboard.b").getValue();
            game.tick(1);
            game.hold(b, true);
            game.tick(1);
            // The key stays held for 850 ms of real time between ticks, so the hold lasts long
            // enough to bond.
            Thread.sleep(850);
            game.tick(2);
            game.hold(b, false);
            // The fish moves out of inventory slot 9 into companion slot 0, which the messages
            // call slot 1.
            assertTrue(CompanionStorage.get(game.player(), 0).is(fish("bluegill").getItem()), "bonded into slot 1");
            assertTrue(game.player().getInventory().getItem(9).isEmpty());

            // With slots 0 to 2 filled, the tooltip reports the party as full, and the same hold
            // opens the companion screen instead of bonding.
            for (int slot = 1; slot <= 2; slot++) CompanionStorage.set(game.player(), slot, fish("betta"));
            game.player().getInventory().setItem(9, fish("bluegill"));
            game.tick(2);
            assertTrue(hoverInventoryFish(game).stream().anyMatch(d -> d.endsWith("\nParty full: hold B to manage companions")));
            game.hold(b, true);
            game.tick(1);
            Thread.sleep(850);
            game.tick(2);
            game.hold(b, false);
            assertInstanceOf(CompanionScreen.class, game.client().screen, "the companion screen opens instead");
        }
    }

    @Test
    void everyClientSubcommandAnswersAsTheDevConsoleSays() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            CompanionStorage.set(game.player(), 0, fish("arctic_char"));
            game.tick(40);
            // Each row holds a subcommand and the first line of its expected reply. The rows run
            // in order and some depend on earlier ones: the swell query reports the 4.0 set just
            // before it, the first catch needs catchdemo, and the second catch comes after
            // stopgame.
            String[][] replies = {
                    {"debug slot 1", "Companion debug slot 1: slot 1: arctic_char benthic"},
                    {"debug true", "Companion debug overlay on"},
                    {"switch", "Companion switches:"},
                    {"switch reset", "Companion switches back to their defaults"},
                    {"temperament wily", "Companion temperament (slot 1): wily"},
                    {"temperament nope", "Unknown temperament nope"},
                    {"temperament species", "Companion temperament (slot 1): its species' own"},
                    {"fake hostile", "Fake hostile added (1 now)"},
                    {"fake dog", "Unknown fake: dog"},
                    {"fake clear", "Fake points cleared"},
                    {"predatorscene", "No free-swimming predator and prey in this party"},
                    {"hurt", "Owner hurt (for the slot 1 companion only)"},
                    {"drowsy", "Companion drowsy \u2014 stand still and it settles"},
                    {"ground", "Companion back down to the ground"},
                    {"climb", "Companion climbing on \u2014 stand still"},
                    {"tumble", "Companion tumbles off once it's perched and out of cooldown"},
                    {"mood cold", "Companions feel: cold \u2014 see the overlay's mood line"},
                    {"mood nope", "No mood nope (cold, warm, glum, glee, sleepy, moon, off)"},
                    {"mood off", "Companion moods back to the real world"},
                    {"swell 4", "Upright benthic swell gain set to 4.0"},
                    {"swell", "Upright benthic swell gain: 4.0 (default 2.5)"},
                    {"squeeze 2", "Drifter squeeze gain set to 2.0"},
                    {"catchdemo", "Demo catch open \u2014 /fishtastic companion catch to land it"},
                    {"catch", "Caught target 0"},
                    {"minigame", "Demo minigame open"},
                    {"stopgame", "Demo minigame closed"},
                    {"catch", "No minigame open \u2014 /fishtastic companion catchdemo first"},
                    {"feature jukebox", "Companion feature queued: jukebox"},
            };
            for (String[] r : replies) {
                assertEquals(r[1], companion(game, r[0]).lines().findFirst().orElseThrow(), r[0]);
            }
            // The swell and squeeze verbs write static fields on CompanionRender, so they are
            // reset to the defaults here.
            CompanionRender.uprightSwell = CompanionRender.DEFAULT_UPRIGHT_SWELL;
            CompanionRender.driftSqueeze = CompanionRender.DEFAULT_DRIFT_SQUEEZE;
            // the overlay draws the party and the cost strip under the HUD
            List<String> hud = game.render(0f).calls().stream().map(c -> c.detail()).toList();
            // The debug true row left the overlay on, and it is turned off again once the HUD has
            // been checked.
            assertTrue(hud.contains("party (debug slot 1)"), hud.toString());
            assertTrue(hud.stream().anyMatch(l -> l != null && l.startsWith("1 companions (1 fish)")), hud.toString());
            companion(game, "debug false");

            // The phantom is added 4 blocks ahead and drawn within five ticks, and the off verb
            // empties the PHANTOMS map.
            assertTrue(companion(game, "phantom fishtastic:betta").startsWith("Phantom Betta added 4 blocks ahead"));
            game.tick(5);
            assertTrue(frame(game).stream().anyMatch(d -> d.stack().is(fish("betta").getItem())), "the phantom is drawn");
            assertEquals("Dev phantoms removed", companion(game, "phantom off"));
            assertTrue(ClientCompanions.PHANTOMS.isEmpty());

            // without a client player the client-side verbs refuse
            var player = game.client().player;
            // The command runs straight through the server's dispatcher while the client player is
            // null. The player is put back before the tick so the refusal reply can reach the
            // chat.
            game.client().player = null;
            game.server().getCommands().performPrefixedCommand(game.player().createCommandSourceStack(),
                    "fishtastic companion hurt");
            game.client().player = player;
            game.tick(1);
            List<Component> chat = game.client().getChat();
            assertEquals("Client-side only \u2014 run this in single-player.", chat.get(chat.size() - 1).getString());

            // The shipped predator, the free-swimming betta, with a bluegill: the predator scene starts.
            CompanionStorage.set(game.player(), 0, fish("betta"));
            CompanionStorage.set(game.player(), 1, fish("bluegill"));
            // With a free-swimming betta and a bluegill in the party, sixty ticks let the client
            // build the pair before predatorscene is asked for.
            game.tick(60);
            assertEquals("Predator scene: fishtastic:betta laps, fishtastic:bluegill hides",
                    companion(game, "predatorscene").lines().findFirst().orElseThrow());
        }
    }

    @Test
    void clientLengthsAndLocomotionsAgreeWithTheServersGrouping() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            var level = game.client().level;
            // Each species is checked at its default size and at 40 cm. Arrays.asList is used
            // because List.of rejects the null entry.
            for (String species : List.of("bluegill", "betta", "lionfish", "arctic_char", "discus")) {
                for (Float cm : Arrays.asList(null, 40f)) {
                    ItemStack stack = fish(species);
                    if (cm != null) ItemSizeHelper.setSize(stack, cm);
                    var visuals = FishVisuals.resolve(stack, level);
                    // The client works from the resolved visuals and the server from the registry,
                    // so both routes must give the same length within 1e-6 and the same
                    // locomotion.
                    assertEquals(CompanionGroups.renderedLength(level.registryAccess(), stack),
                            FishVisuals.renderedLength(stack, visuals.renderCalibration()), 1e-6f, species);
                    assertEquals(CompanionGroups.locomotionOf(level.registryAccess(), stack),
                            FishVisuals.locomotionOf(visuals.animation()), species);
                }
            }
        }
    }
}
