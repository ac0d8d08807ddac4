// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * A screen over a container menu: an image of a given size centred on the screen, drawn as
 * background, widgets, slot items, then labels in image coordinates. A click on a slot goes to the
 * game mode as a container click; Escape and the inventory key close it.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T f_97732_;
    protected final Component f_169604_;
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected int f_97735_;
    protected int f_97736_;
    protected Slot f_97734_;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.translatable("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        try {
            f_97734_ = null;
            if (f_97732_ != null) {
                for (Slot slot : f_97732_.f_38839_) {
                    if (!slot.m_6659_()) {
                        continue;
                    }
                    if (slot.m_6657_()) {
                        graphics.m_280203_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
                        graphics.m_280370_(f_96547_, slot.m_7993_(), slot.f_40220_, slot.f_40221_);
                    }
                    if (isHovering(slot, mouseX, mouseY)) {
                        f_97734_ = slot;
                        graphics.m_280024_(slot.f_40220_, slot.f_40221_, slot.f_40220_ + 16, slot.f_40221_ + 16,
                                0x80FFFFFF, 0x80FFFFFF);
                    }
                }
            }
            // No carried item is drawn at the mouse here, unlike the game, which draws the stack
            // held on the cursor over the slots.
            m_280003_(graphics, mouseX, mouseY);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        return x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17;
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** The title and the inventory title at their label positions. */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0xFF404040, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0xFF404040, false);
    }

    /** The tooltip of the item in the slot under the mouse, while nothing is carried. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97732_ != null && f_97732_.m_142621_().m_41619_() && f_97734_ != null && f_97734_.m_6657_()) {
            graphics.m_280153_(f_96547_, f_97734_.m_7993_(), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (f_97732_ != null) {
            for (Slot slot : f_97732_.f_38839_) {
                if (slot.m_6659_() && isHovering(slot, mouseX, mouseY)) {
                    // Every click on a slot goes out as a plain pickup, unlike the game, which
                    // also handles shift quick-moves, drag splitting, throwing outside the window
                    // and double-click gathering.
                    m_6597_(slot, slot.f_40219_, button, ClickType.PICKUP);
                    return true;
                }
            }
        }
        return false;
    }

    /** Sends a click on a slot to the game mode. */
    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        if (f_96541_ != null && f_96541_.gameMode != null) {
            f_96541_.gameMode.handleInventoryMouseClick(f_97732_.f_38840_, slotId, button, type);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && f_96541_.options.keyInventory.matches(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        // Hotbar number keys and the drop key do nothing over a hovered slot here, unlike the
        // game, which swaps or drops the slot's item.
        return false;
    }

    @Override
    public final void m_86600_() {
        super.m_86600_();
        // The container ticks every time here, unlike the game, which closes the container instead
        // when the player is dead or removed.
        m_181908_();
    }

    protected void m_181908_() {
    }

    /** Closes the menu on the player's side, then the screen. */
    @Override
    public void m_7379_() {
        if (f_96541_.player != null) {
            f_96541_.player.m_6915_();
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
