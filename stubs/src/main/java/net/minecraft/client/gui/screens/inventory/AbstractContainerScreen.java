// Stand-in for Minecraft's AbstractContainerScreen (not served by Maven Central): written from this project's callers.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen over an open menu: a panel of {@code imageWidth x imageHeight} centred on the screen, its slots
 * with their items (the hovered one lit), the labels, the carried stack at the mouse and the hovered
 * stack's tooltip. A click on a slot (shift held: a quick move) or outside the panel goes to the server
 * as a container click; the server runs it and sends back what changed.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() { return menu; }

    /** The slot under the mouse when the screen was last drawn, or null. */
    public Slot getSlotUnderMouse() { return hoveredSlot; }

    public int getGuiLeft() { return leftPos; }

    public int getGuiTop() { return topPos; }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0f);
        hoveredSlot = findSlot(mouseX, mouseY);
        for (Slot slot : menu.slots) {
            graphics.renderItem(slot.getItem(), slot.x, slot.y);
            graphics.renderItemDecorations(font, slot.getItem(), slot.x, slot.y);
        }
        if (hoveredSlot != null) graphics.fill(hoveredSlot.x, hoveredSlot.y, hoveredSlot.x + 16, hoveredSlot.y + 16, 0x80FFFFFF);
        renderLabels(graphics, mouseX, mouseY);
        ItemStack carried = menu.getCarried();
        graphics.renderItem(carried, mouseX - leftPos - 8, mouseY - topPos - 8);
        graphics.renderItemDecorations(font, carried, mouseX - leftPos - 8, mouseY - topPos - 8);
        graphics.pose().popPose();
        renderTooltip(graphics, mouseX, mouseY);
    }

    /** The title and the inventory label, in panel coordinates. */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    /** The hovered stack's tooltip, while nothing is carried. */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            graphics.renderTooltip(font, getTooltipFromContainerItem(stack), stack.getTooltipImage(), mouseX, mouseY);
        }
    }

    /** The stack's name, then whatever mods add (NeoForge's ItemTooltipEvent). */
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        return NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, minecraft.player, lines)).getToolTip();
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos, y = mouseY - topPos;
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) return slot;
        }
        return null;
    }

    private Slot lastClickSlot;
    private long lastClickTime;
    private int lastClickButton;

    /** A second click on the same slot within 250 ms, with a stack on the cursor, gathers like stacks (PICKUP_ALL). */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        Slot slot = findSlot(mouseX, mouseY);
        boolean outside = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        boolean shift = InputConstants.isKeyDown(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT);
        long now = Util.getMillis();
        boolean doubleClick = slot != null && slot == lastClickSlot && button == lastClickButton && now - lastClickTime < 250
                && !menu.getCarried().isEmpty();
        lastClickSlot = slot;
        lastClickTime = now;
        lastClickButton = button;
        if (doubleClick) slotClicked(slot, slot.index, button, ClickType.PICKUP_ALL);
        else if (slot != null) slotClicked(slot, slot.index, button, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        else if (outside) slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, ClickType.PICKUP);
        return true;
    }

    /** Sends the click to the server, which runs it and answers with the changed slots. */
    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        if (slot != null) slotId = slot.index;
        minecraft.getConnection().send(new ServerboundContainerClickPacket(menu.containerId, slotId, button, type));
    }

    @Override public final void tick() {
        super.tick();
        containerTick();
    }

    protected void containerTick() {}

    @Override public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
