package grill24.fishtastic.example;

import com.mojang.blaze3d.platform.InputConstants;
import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.FishtasticItems;
import grill24.fishtastic.blockentity.FishTankBlockEntity;
import grill24.fishtastic.client.CompanionTutorialClientHandler;
import grill24.fishtastic.client.FishEncyclopediaClientCache;
import grill24.fishtastic.client.TutorialClientHandler;
import grill24.fishtastic.data.EncyclopediaRewardSection;
import grill24.fishtastic.fishtank.CosmeticGridCell;
import grill24.fishtastic.fishtank.CosmeticStructure;
import grill24.fishtastic.fishtank.CosmeticStructures;
import grill24.fishtastic.fishtank.FishTankShape;
import grill24.fishtastic.menu.FishTankAssemblyMenu;
import grill24.fishtastic.network.ClaimAllEncyclopediaRewardsPacket;
import grill24.fishtastic.network.CompanionTutorialAdvancePacket;
import grill24.fishtastic.network.CompleteQuestPacket;
import grill24.fishtastic.network.FishtasticTransport;
import grill24.fishtastic.network.QuestActionResultPacket;
import grill24.fishtastic.network.RefreshShopPacket;
import grill24.fishtastic.network.RequestLeaderboardScreenPacket;
import grill24.fishtastic.network.SetAssemblyShapePacket;
import grill24.fishtastic.network.TutorialActionPacket;
import grill24.fishtastic.server.FishingMinigameManager;
import grill24.fishtastic.tutorial.CompanionTutorialStep;
import grill24.fishtastic.util.FishingMinigameAnimation;
import grill24.fishtastic.util.IGameRendererExtension;
import io.github.currenj.gelatinui.registration.menu.MenuRegistration;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.GameSession;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.fml.loading.mixin.MixinHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.joml.Vector3f;

/**
 * Starts the stand-in game with Fishtastic and a player named Dev, then reads typed lines: chat and
 * commands as the player types them, and the host inputs "tick N", "respawn" and "quit", and for the open
 * screen "key K" (e.g. "escape", "shift+tab"), "click X Y [button]" and "hover X Y" (GUI units), "type TEXT"
 * and "screenshot FILE.png". Every chat line the player would see is printed. The world is kept in the folder
 * given as the first argument (default "run"). "use [ITEM]" uses the item in the main hand, taking ITEM (an id)
 * into it first, and prints the player's fishing session and open minigame. "move X Y Z [YAW] [PITCH]" walks
 * there, "crouch on|off", "render" draws a frame and prints what was drawn where (items, name plates, HUD text), "place X Y Z BLOCK" sets a block, "useblock X Y Z" uses one,
 * "jukebox X Y Z SONG|stop" starts or stops a song there, "hold K on|off" holds a key (the bond key is b),
 * "camera first|third" and "inventory" opens the player's inventory screen.
 * <p>
 * The quest log, shop, leaderboard and tank screens, and the tank block, are outside this fragment, so their
 * actions are host inputs too: "send quest ID [REQUEST]", "send shop [REQUEST]", "send leaderboard",
 * "send claimall [SPECIES]", "send shape SHAPE", "send tutorial ACTION" and "send advance STEP [skip]" send
 * their payloads from the client (quest answers print as [quest]); "open MENU_TYPE" opens a menu such as fishtastic:fish_tank_assembly; "structure X Y Z ROTATION GX GZ
 * DX,DZ..." links the cells a structure anchored at cell GX GZ of the tank at X Y Z takes in the tanks around it,
 * "unstructure X Y Z GX GZ" removes it, and both print the links each tank there holds.
 */
public final class Example {
    private Example() {
    }

    /** "shift+tab" -> GLFW's Tab; names as in the key options ("escape", "enter", "left", "a"). */
    private static int keyCode(String keys) {
        // Only the text after the last '+' names the key, so "shift+tab" looks up
        // "key.keyboard.tab". With no '+', lastIndexOf gives -1 and the whole string is used.
        return InputConstants.getKey("key.keyboard." + keys.substring(keys.lastIndexOf('+') + 1)).getValue();
    }

    private static int modifiers(String keys) {
        // Each modifier is matched anywhere in the text, so "ctrl+shift+a" sets both and the order
        // of the prefixes does not matter.
        return (keys.contains("shift+") ? InputConstants.MOD_SHIFT : 0) | (keys.contains("ctrl+") ? InputConstants.MOD_CONTROL : 0)
                | (keys.contains("alt+") ? InputConstants.MOD_ALT : 0);
    }

    /** The block at the first three words X Y Z. */
    private static BlockPos blockPos(String[] v) {
        // A missing or non-integer word throws here, and nothing in main catches it, so the
        // session ends.
        return new BlockPos(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
    }

    public static void main(String[] args) throws IOException {
        // Mixins first: linking GameSession loads some of their targets (ClientLevel) on the way.
        MixinHost.start();
        // The try closes the game when the loop ends, on "quit" or at the end of input.
        try (GameSession game = GameSession.start(Path.of(args.length > 0 ? args[0] : "run"), "Dev")) {
            // Both printers are set before the loop, so every tick the loop runs reports its chat
            // and quest answers.
            game.client().chatListener = line -> System.out.println("[chat] " + line.getString());
            QuestActionResultPacket.clientHandler = r -> System.out.println("[quest] " + r.action() + " " + r.target() + ": " + r.result());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.println("Fishtastic example: type chat or /commands; tick N, respawn, key K, click X Y, hover X Y, type TEXT, screenshot FILE.png, quit.");
            // Only the exact line "quit" stops the loop; " quit" with a space goes to chat.
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                if (line.equals("tick") || line.startsWith("tick ")) {
                    // "tick" alone runs one tick; "tick 20" trims " 20" and runs 20.
                    game.tick(line.length() > 4 ? Integer.parseInt(line.substring(4).trim()) : 1);
                } else if (line.equals("respawn")) {
                    // One tick passes after the respawn before the next input is read.
                    game.server().getPlayerList().respawn(game.player(), false);
                    game.tick(1);
                } else if (line.startsWith("key ")) {
                    game.key(keyCode(line.substring(4).trim()), modifiers(line.substring(4).trim()));
                } else if (line.startsWith("click ") || line.startsWith("hover ")) {
                    // "click " and "hover " are both 6 characters long, so one substring serves
                    // both.
                    String[] at = line.substring(6).trim().split("\\s+");
                    double x = Double.parseDouble(at[0]), y = Double.parseDouble(at[1]);
                    if (line.startsWith("hover")) game.hover(x, y);
                    else game.click(x, y, at.length > 2 ? Integer.parseInt(at[2]) : 0);
                    // The game draws the open screen every frame: that is when it learns the slot under the mouse.
                    game.client().renderGui((int) x, (int) y);
                } else if (line.startsWith("type ")) {
                    // Not trimmed: every character after "type " is typed, spaces included.
                    game.type(line.substring(5));
                } else if (line.startsWith("screenshot ")) {
                    Path file = Path.of(line.substring(11).trim());
                    game.screenshot(file);
                    System.out.println("[screenshot] " + file.toAbsolutePath());
                } else if (line.equals("use") || line.startsWith("use ")) {
                    // "use" alone leaves an empty id and keeps whatever is already in the hand.
                    String item = line.substring(3).trim();
                    if (!item.isEmpty()) {
                        // The new stack replaces the held one, and a tick passes before the use.
                        game.player().setItemInHand(InteractionHand.MAIN_HAND,
                                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item))));
                        game.tick(1);
                    }
                    game.use();
                    // The hand is read after the use, so this shows what the use left there.
                    System.out.println("[use] " + game.player().getItemInHand(InteractionHand.MAIN_HAND).getItem());
                    Outside.printFishing(game);
                } else if (line.startsWith("hold ")) {
                    // hold K on|off: a tick passes with the key as it was, the host holds it down (the bond key
                    // is b) or lets it go, then one tick
                    String[] v = line.substring(5).trim().split("\\s+");
                    game.tick(1);
                    // Any word other than "on" releases the key.
                    game.hold(keyCode(v[0]), v[1].equals("on"));
                    game.tick(1);
                } else if (line.startsWith("camera ")) {
                    // Any word not ending in "third" selects first person.
                    game.client().options.setCameraType(line.endsWith("third") ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
                } else if (line.equals("inventory")) {
                    game.client().setScreen(new InventoryScreen(game.client().player));
                } else if (line.startsWith("move ")) {
                    String[] v = line.substring(5).trim().split("\\s+");
                    var p = game.client().player;
                    // Yaw and pitch default to the current ones, and the crouch state is kept.
                    game.move(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]),
                            v.length > 3 ? Float.parseFloat(v[3]) : p.getYRot(), v.length > 4 ? Float.parseFloat(v[4]) : p.getXRot(),
                            p.isCrouching());
                } else if (line.startsWith("crouch ")) {
                    var p = game.client().player;
                    // The player stays in place and keeps the same look, so only the crouch
                    // changes. Any word not ending in "on" stands the player up.
                    game.move(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), line.endsWith("on"));
                } else if (line.equals("render")) {
                    var hud = game.render(0.5f);
                    for (var d : game.client().getItemRenderer().drawn()) {
                        // Locale.ROOT keeps '.' as the decimal mark whatever the default locale
                        // is.
                        System.out.printf(Locale.ROOT, "[drawn] %s at (%.2f, %.2f, %.2f) size %.2f%n",
                                BuiltInRegistries.ITEM.getKey(d.stack().getItem()), d.at().x, d.at().y, d.at().z, d.scale());
                    }
                    var cam = game.client().gameRenderer.getMainCamera().getPosition();
                    for (var t : game.client().font.drawnInBatch()) {
                        var at = t.pose().getTranslation(new Vector3f());
                        // Adding the camera position turns the camera-relative text translation
                        // into world coordinates.
                        System.out.printf(Locale.ROOT, "[name] %s at (%.2f, %.2f, %.2f)%n", t.text(),
                                cam.x + at.x, cam.y + at.y, cam.z + at.z);
                    }
                    // Calls without detail are skipped.
                    hud.calls().stream().filter(c -> c.detail() != null).forEach(c -> System.out.println("[hud] " + c.detail()));
                    for (var part : game.client().particleEngine.getParticles()) {
                        System.out.printf(Locale.ROOT, "[particle] %s at (%.2f, %.2f, %.2f)%n",
                                part.getClass().getSimpleName(), part.getX(), part.getY(), part.getZ());
                    }
                } else if (line.startsWith("place ")) {
                    String[] v = line.substring(6).trim().split("\\s+");
                    game.player().level().setBlock(blockPos(v), BuiltInRegistries.BLOCK.get(ResourceLocation.parse(v[3])).defaultBlockState(), 3);
                    game.tick(1);
                    // The state is read from the client level after a tick, so the printed layer
                    // is for the block the client holds.
                    System.out.println("[placed] " + v[3] + " layer " + ItemBlockRenderTypes.getChunkRenderType(game.client().level.getBlockState(blockPos(v))));
                } else if (Outside.run(game, line)) {
                    continue;
                } else if (line.startsWith("useblock ")) {
                    String[] v = line.substring(9).trim().split("\\s+");
                    game.useBlock(blockPos(v));
                } else if (line.startsWith("jukebox ")) {
                    // jukebox X Y Z SONG starts a song there (as a jukebox's level event); jukebox X Y Z stop stops it
                    String[] v = line.substring(8).trim().split("\\s+");
                    BlockPos at = blockPos(v);
                    var songs = game.server().registryAccess().registryOrThrow(Registries.JUKEBOX_SONG);
                    if (v[3].equals("stop")) game.levelEvent(1011, at, 0);
                    else game.levelEvent(1010, at, songs.getId(songs.get(ResourceLocation.parse(v[3]))));
                } else if (!line.isBlank()) {
                    // Blank lines are ignored; everything else, /commands included, is sent as
                    // chat.
                    game.chat(line);
                }
            }
        }
    }

    /** The host inputs standing in for the screens and the tank block outside this fragment (see above). */
    private static final class Outside {
        private Outside() {
        }

        private static FishTankBlockEntity tankAt(ServerLevel level, BlockPos pos) {
            // If the block has no tank entity, one is created and set for whatever state is there,
            // so the structure inputs work on any block.
            if (level.getBlockEntity(pos) instanceof FishTankBlockEntity tank) return tank;
            FishTankBlockEntity tank = new FishTankBlockEntity(pos, level.getBlockState(pos));
            level.setBlockEntity(tank);
            return tank;
        }

        /** The player's fishing session on the server (spot and species pool) and the client's open minigame. */
        static void printFishing(GameSession game) {
            var session = FishingMinigameManager.get(game.player().serverLevel()).getSessionSnapshot(game.player().getUUID());
            // With no session for the player, nothing is printed.
            if (session != null) {
                System.out.println("[session] at " + session.origin() + " species " + session.species().candidates().stream()
                        .map(f -> f.item().unwrapKey().orElseThrow().location() + " x" + f.weight()).toList());
            }
            if (((IGameRendererExtension) game.client().gameRenderer).fishtastic$getActiveAnimation() instanceof FishingMinigameAnimation minigame) {
                System.out.println("[minigame] hook at " + minigame.getMinigameState().getHookPosition());
            }
        }

        static boolean run(GameSession game, String line) {
            if (line.startsWith("send ")) {
                String[] v = line.substring(5).trim().split("\\s+");
                // The request is the last word when it is all digits, else 0. For example, "send
                // quest ns:q 7" gives 7 and "send shop" gives 0. For "send quest 12", "12" is both
                // the id and the request.
                long request = v.length > 1 && v[v.length - 1].matches("\\d+") ? Long.parseLong(v[v.length - 1]) : 0;
                FishtasticTransport.sendToServer(switch (v[0]) {
                    case "quest" -> new CompleteQuestPacket(ResourceLocation.parse(v[1]), request);
                    case "shop" -> new RefreshShopPacket(request);
                    case "leaderboard" -> new RequestLeaderboardScreenPacket();
                    case "claimall" -> new ClaimAllEncyclopediaRewardsPacket(Optional.ofNullable(v.length > 1 ? ResourceLocation.parse(v[1]) : null));
                    case "tutorial" -> new TutorialActionPacket(TutorialActionPacket.Action.valueOf(v[1].toUpperCase(Locale.ROOT)));
                    // Any third word, even a number, counts as skip.
                    case "advance" -> new CompanionTutorialAdvancePacket(CompanionTutorialStep.valueOf(v[1].toUpperCase(Locale.ROOT)), v.length > 2);
                    // Any unrecognised first word sends a shape, so it needs a second word naming
                    // one.
                    default -> new SetAssemblyShapePacket(FishTankShape.valueOf(v[1].toUpperCase(Locale.ROOT)));
                });
                // Two ticks pass before the client-side state below is read.
                game.tick(2);
                // For any send but claimall the list is empty and nothing is printed.
                for (String fish : v[0].equals("claimall") ? FishtasticItems.SPECIES : List.<String>of()) {
                    System.out.println("[claimed] " + fish + " " + Arrays.stream(EncyclopediaRewardSection.values())
                            .filter(r -> FishEncyclopediaClientCache.isRewardClaimed(Fishtastic.id(fish), r)).toList());
                }
                if (v[0].equals("tutorial") || v[0].equals("advance")) {
                    System.out.println("[tutorial] fishing " + TutorialClientHandler.getCurrentStep() + ", encyclopedia "
                            + TutorialClientHandler.getEncyclopediaStep() + ", companions " + CompanionTutorialClientHandler.currentStep());
                }
                if (v[0].equals("leaderboard")) System.out.println("[gelatin] " + MenuRegistration.openMenu(game.player()));
                // This runs after every send, not only "send shape", whenever the assembly menu is
                // open.
                if (game.client().player.containerMenu instanceof FishTankAssemblyMenu tank) System.out.println("[shape] " + tank.getShape());
            } else if (line.startsWith("open ")) {
                String id = line.substring(5).trim();
                var type = BuiltInRegistries.MENU.get(ResourceLocation.parse(id));
                // The provider ignores the player argument, and the menu's title is the id text.
                game.player().openMenu(new SimpleMenuProvider((containerId, inventory, p) -> type.create(containerId, inventory), Component.literal(id)));
                game.tick(1);
                System.out.println("[menu] " + game.client().player.containerMenu.getClass().getSimpleName());
            } else if (line.startsWith("structure ") || line.startsWith("unstructure ")) {
                boolean place = line.startsWith("structure ");
                // Everything after the first space, for either command.
                String[] v = line.substring(line.indexOf(' ') + 1).trim().split("\\s+");
                ServerLevel level = game.player().serverLevel();
                BlockPos at = blockPos(v);
                // "structure" has ROTATION at index 3, so its anchor words sit one later. For
                // example, "structure 0 64 0 NONE 1 2 1,0" gives anchor (1, 2) and offsets from
                // index 6.
                CosmeticGridCell anchor = new CosmeticGridCell(Integer.parseInt(v[place ? 4 : 3]), Integer.parseInt(v[place ? 5 : 4]));
                if (place) {
                    // Each offset word must be "DX,DZ"; a word without a comma throws.
                    List<CosmeticStructure.GridOffset> cells = Arrays.stream(v, 6, v.length).map(c -> c.split(","))
                            .map(c -> new CosmeticStructure.GridOffset(Integer.parseInt(c[0]), Integer.parseInt(c[1]))).toList();
                    CosmeticStructures.footprintByTank(() -> cells, Rotation.valueOf(v[3].toUpperCase(Locale.ROOT)), anchor).forEach((tank, taken) -> {
                        var links = tankAt(level, at.offset(tank)).getStructureLinks();
                        // The anchor's own tank (offset ZERO) gets no link. Each neighbour links
                        // back by the negated offset at Y 0, so the tank at (1, 0, 0) points to
                        // (-1, 0, 0).
                        if (!tank.equals(BlockPos.ZERO)) taken.forEach(cell -> links.put(cell,
                                new FishTankBlockEntity.StructureLink(new BlockPos(-tank.getX(), 0, -tank.getZ()), anchor)));
                    });
                } else {
                    CosmeticStructures.clearNeighbourLinks(level, tankAt(level, at), anchor);
                }
                for (int i = 0; i < 9; i++) {
                    // The 3 by 3 tanks around at, on the same Y: i = 0 gives (-1, -1), i = 4 gives
                    // at itself, and i = 8 gives (1, 1).
                    BlockPos p = at.offset(i / 3 - 1, 0, i % 3 - 1);
                    if (level.getBlockEntity(p) instanceof FishTankBlockEntity tank) {
                        System.out.println("[tank] " + p.getX() + " " + p.getY() + " " + p.getZ() + " linked cells " + tank.getStructureLinks().keySet());
                    }
                }
            } else {
                return false;
            }
            return true;
        }
    }
}
