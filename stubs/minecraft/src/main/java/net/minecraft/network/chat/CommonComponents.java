// Stand-in for net.minecraft.network.chat.CommonComponents (outside code that cannot be had here): shared texts of the interface.
package net.minecraft.network.chat;


public class CommonComponents {
    public static final Component f_237098_ = Component.m_237119_();
    public static final Component f_130653_ = Component.m_237115_("options.on");
    public static final Component f_130654_ = Component.m_237115_("options.off");
    public static final Component f_130655_ = Component.m_237115_("gui.done");
    public static final Component f_130656_ = Component.m_237115_("gui.cancel");
    public static final Component f_130657_ = Component.m_237115_("gui.yes");
    public static final Component f_130658_ = Component.m_237115_("gui.no");
    public static final Component f_130660_ = Component.m_237115_("gui.back");
    public static final Component f_178388_ = Component.m_237113_(". ");
    public static final Component f_263701_ = Component.m_237113_(" ");

    private CommonComponents() {
    }

    /** The parts joined into one sentence list for narration (". " between parts). */
    public static MutableComponent m_178396_(Component... parts) {
        MutableComponent result = Component.m_237119_();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) result.m_7220_(f_178388_);
            result.m_7220_(parts[i]);
        }
        return result;
    }

    public static MutableComponent joinForNarration(Component... parts) {
        return m_178396_(parts);
    }

    public static MutableComponent m_178393_(Component a, Component b) {
        return Component.m_237119_().m_7220_(a).m_7220_(f_263701_).m_7220_(b);
    }

}
