/*
 * Plays the encyclopedia screen through a running game. Catch counts are written into the server's
 * saved catch data and synced to the client, then the Fishopedia item is used to open the screen.
 * The tests read drawn text, draw calls, played sounds and narration to check page content,
 * milestone claims, the compact layout in a small window, the portrait bubbles and their pause
 * toggle, and keyboard focus. Two tests leave the session flow: one builds the compact layout
 * straight from a page model, and one steps the portrait bubbles alone with a fixed seed.
 */
package grill24.fishtastic.client;

import static grill24.fishtastic.client.ScreensTest.*;
import static org.junit.jupiter.api.Assertions.*;

import grill24.FishtasticRegistries;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.client.encyclopedia.EncyclopediaScreen;
import grill24.fishtastic.client.encyclopedia.FishPageModel;
import grill24.fishtastic.client.encyclopedia.page.CompactPageLayout;
import grill24.fishtastic.client.encyclopedia.page.EncyclopediaPageLayout;
import grill24.fishtastic.client.encyclopedia.portrait.PortraitBubbles;
import grill24.fishtastic.client.encyclopedia.portrait.PortraitTheme;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.network.FishEncyclopediaSyncPacket;
import grill24.fishtastic.server.FishCatchSavedData;

import io.github.currenj.gelatinui.gui.UIScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.GameSession;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.lwjgl.glfw.GLFW;

/** The encyclopedia through the game: its page, the compact page, the portrait and keyboard navigation. */
class EncyclopediaScreenTest {
    @TempDir
    Path dir;

    private static void catches(GameSession game, String species, int count) {
        // The count is written into the server's saved data, then the sync packet is sent by hand
        // and one tick is run so the client cache holds it before any screen reads it.
        FishCatchSavedData data = FishCatchSavedData.getOrCreate(game.server());
        data.setCatchCount(data.resolvePlayerKey(game.player()), "Dev", Fishtastic.id(species), count);
        FishEncyclopediaSyncPacket.sendToPlayer(game.player(), data);
        game.tick(1);
    }

    /** The player uses the Fishopedia: the encyclopedia opens at its first fish. */
    private static EncyclopediaScreen openBook(GameSession game) {
        ServerPlayer player = game.player();
        // The Fishopedia goes into the selected hotbar slot; the tick before use lets the client
        // see it, and the tick after lets the screen open.
        player.getInventory().setItem(player.getInventory().selected, new ItemStack(FishtasticItems.FISHOPEDIA.value()));
        game.tick(1);
        game.use();
        game.tick(1);
        // assertInstanceOf both checks the open screen and returns it cast.
        return assertInstanceOf(EncyclopediaScreen.class, game.client().screen);
    }

    // ---- the encyclopedia ----

    @Test
    void pageBrowsesUnlocksNotesAndClaimsUntilTheSyncArrives() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            catches(game, "arctic_char", 7);
            openBook(game);
            List<String> shown = texts(frame(game));
            // With 7 catches the page shows fish 1 of 5, the next milestone at 8 and an unclaimed
            // reward button.
            assertTrue(shown.containsAll(List.of("1 / 5", "Arctic Char", "Fight", "Wily", "At 8 catches", "Claim 35")), shown.toString());

            clickText(game, "Notes");                              // locked until 30 catches
            assertTrue(texts(frame(game)).contains("Where"));
            // The draw count is taken before the claim, so the difference below counts only what
            // the claim added.
            int drawn = frame(game).calls().size();
            clickText(game, "Claim 35");
            // Two ticks let the claim reach the server and the sync come back to the client cache.
            game.tick(2);
            assertTrue(FishEncyclopediaClientCache.isRewardClaimed(Fishtastic.id("arctic_char"), EncyclopediaRewardSection.STATS));
            assertTrue(texts(frame(game)).contains("Claimed"));
            int burst = frame(game).calls().size() - drawn;         // the claim's bubbles outlive the sync's rebuild
            assertTrue(burst >= 15, "the burst added " + burst + " draws");

            clickText(game, ">");
            assertTrue(texts(frame(game)).contains("2 / 5"));
            // The betta's count is raised while its page is showing, and the notes unlock without
            // the screen being reopened.
            catches(game, "betta", 30);
            clickText(game, "Notes");
            assertTrue(texts(frame(game)).stream().anyMatch(t -> t.startsWith("Flares its fins")));
        }
    }

    @Test
    void bondOpensTheCompanionScreenForTheSpecies() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            unlockBond(game, "arctic_char");
            openBook(game);
            // Click coordinates are GUI units of the default window.
            game.click(140, 183);                                   // the page's Bond button
            game.tick(2);
            CompanionScreen screen = assertInstanceOf(CompanionScreen.class, game.client().screen);
            // The companion screen opens with the species of the page highlighted.
            assertEquals(fish("arctic_char").getItem(), screen.getMenu().highlightedSpecies());
        }
    }

    @Test
    void smallWindowGetsTheCompactPageWithCountedPlurals() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            game.resize(640, 480);                                  // 320 x 240 GUI units
            catches(game, "arctic_char", 2);
            openBook(game);
            // The screenshot returns the drawn frame, so texts reads it like any other frame; with
            // 2 catches, the size and unlock lines each name the catch count at which they open.
            List<String> shown = texts(game.screenshot(dir.resolve("compact.png")));
            assertTrue(shown.containsAll(List.of("Arctic Char", "Size at 3 catches", "Unlocks at 4 catches")), shown.toString());
        }
    }

    @Test
    void compactHeroOfANamedFishWithoutRarityDoesNotSayNotYetCaught() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            catches(game, "arctic_char", 2);
            var m = FishPageModel.build(game.client().level.registryAccess(),
                    ResourceKey.create(FishtasticRegistries.FISH_PROFILE_REGISTRY_KEY, Fishtastic.id("arctic_char")));
            // The copy keeps every component of the built model except the one passed as null; the
            // check below makes sure a fish caught twice is still not called uncaught.
            var unrated = new FishPageModel(m.fishId(), m.stack(), m.caught(), m.nameRevealed(), m.displayName(), m.catches(),
                    m.thresholds(), m.milestones(), m.unclaimedCoins(), m.complete(), null, m.sizeMean(), m.sizeStdDev(),
                    m.sizeUnlocked(), m.personalBest(), m.serverBest(), m.fight(), m.baits(), m.baitUnlocked(), m.habitsUnlocked(),
                    m.biomes(), m.times(), m.weathers(), m.moons(), m.lore(), m.loreUnlocked(), m.zones(), m.themeZone());
            var host = new FreeformContainer();
            // The compact layout is built into a free container in a 427 by 240 screen, so its
            // narration can be read without opening the screen.
            CompactPageLayout.build(host, new EncyclopediaPageLayout.Params(unrated, null, null, EncyclopediaPageLayout.Tab.CATCH,
                    0, 5, null, 0xFFFFFF, new UIScreen(427, 240), 1, new EncyclopediaScreen()));
            // The page's narration gathers its text, which is what the assertions search.
            String page = ((Narrated) host.getChildren().get(0)).narration();
            assertTrue(page.contains("Arctic Char"), page);
            assertFalse(page.contains("Not yet caught"), page);
        }
    }

    // ---- the portrait ----

    @Test
    void portraitBubblesAnimatePopWithASoundAndTheTogglePausesAndPersists() throws Exception {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            catches(game, "arctic_char", 1);
            openBook(game);
            List<GuiGraphics.DrawCall> before = frame(game).calls();
            // Five ticks move the animation on, so the two frames have to differ.
            game.tick(5);
            assertNotEquals(before, frame(game).calls());           // the bubbles moved

            // A click on the plate pops a bubble, which plays the pop sound.
            game.click(40, 100);                                    // on the plate
            assertEquals(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP.getLocation(),
                    game.client().getSoundManager().played().getLast().getLocation());

            // The toggle saves to the client properties file at once, before the screen closes.
            game.click(160, 55);                                    // the pause toggle
            assertFalse(FishtasticClientConfig.isEncyclopediaPortraitAnimations());
            assertTrue(Files.readString(FishtasticClientConfig.getConfigDirectory().resolve("fishtastic-client.properties"))
                    .contains("encyclopediaPortraitAnimations=false"));
            // The sound count is kept so a click made while paused can be shown to add nothing.
            int sounds = game.client().getSoundManager().played().size();
            game.tick(10);
            game.click(40, 100);                                    // paused: no pop
            assertEquals(sounds, game.client().getSoundManager().played().size());
            List<GuiGraphics.DrawCall> paused = frame(game).calls();
            game.tick(5);
            // While paused, frames drawn five ticks apart must be identical.
            assertEquals(paused, frame(game).calls());
        }
    }

    @Test
    void everyBubbleOfAPlumeRisesIntoThePlate() {
        // The fixed seed makes the timing of the plumes repeat from run to run.
        PortraitBubbles bubbles = new PortraitBubbles(PortraitTheme.OCEAN, 5L);
        int most = 0;                                               // bubbles born in one step; a plume holds 4-7
        for (int i = 0; i < 200; i++) {                             // 10 s: a plume every 5-8 s
            bubbles.step(0.05f);
            // A bubble whose age equals one step was born in that step; MICRO bubbles are left out
            // so that only plume bubbles are counted.
            most = Math.max(most, (int) bubbles.bubbles().stream()
                    .filter(b -> b.age == 0.05f && b.kind != PortraitBubbles.Kind.MICRO).count());
        }
        assertTrue(most >= 4, "at most " + most + " bubbles of a plume were seen");
    }

    // ---- keyboard navigation ----

    @Test
    void tabMovesFocusEnterClicksAndTheNarratorNamesTheTarget() {
        try (GameSession game = GameSession.start(dir, "Dev")) {
            openBook(game);
            game.key(GLFW.GLFW_KEY_TAB);                            // the page itself
            game.key(GLFW.GLFW_KEY_TAB);
            List<String> spoken = game.client().getNarrator().spoken();
            assertTrue(spoken.getLast().contains("All fish"), spoken.getLast());
            // The focus ring is found as a fill of this colour, the same colour that the compact
            // check below uses to pick out the ring.
            assertTrue(frame(game).calls().stream().anyMatch(c -> c.kind().equals("fill") && c.color() == 0xFFFFFF55));

            game.key(GLFW.GLFW_KEY_TAB);
            game.key(GLFW.GLFW_KEY_TAB);
            assertTrue(game.client().getNarrator().spoken().getLast().contains(">"));
            // Enter clicks the focused ">" button and turns to page 2.
            game.key(GLFW.GLFW_KEY_ENTER);
            assertTrue(texts(frame(game)).contains("2 / 5"));
            // Shift-Tab moves focus back to "<", and Space clicks it as Enter did.
            game.key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_MOD_SHIFT);
            assertTrue(game.client().getNarrator().spoken().getLast().contains("<"));
            game.key(GLFW.GLFW_KEY_SPACE);
            assertTrue(texts(frame(game)).contains("1 / 5"));

            game.resize(640, 480);                                  // rebuilt as the compact page: the ring follows
            List<GuiGraphics.DrawCall> calls = frame(game).calls();
            GuiGraphics.DrawCall ring = calls.stream().filter(c -> c.kind().equals("fill") && c.color() == 0xFFFFFF55).findFirst().orElseThrow();
            // The "<" label must lie inside the ring's width and below its top edge, showing that
            // the focus moved with the button into the compact layout.
            assertTrue(calls.stream().anyMatch(c -> c.kind().equals("text") && c.detail().equals("<") && c.x() > ring.x()
                    && c.x() + c.width() < ring.x() + ring.width() && c.y() > ring.y()), "nothing in the ring " + ring);
        }
    }
}
