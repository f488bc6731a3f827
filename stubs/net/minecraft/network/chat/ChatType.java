// Stand-in for Minecraft's ChatType (how a chat line is decorated): only the members bsp_core calls.
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class ChatType {
    /** Plain player chat, shown as "<name> message" (key chat.type.text). */
    public static final ResourceKey<ChatType> f_130598_ = ResourceKey.m_135785_(
            ResourceKey.<ChatType>registryKey(new ResourceLocation("chat_type")), new ResourceLocation("chat"));

    private ChatType() {
    }

    /** The chat type bound to the sender's name. */
    public static Bound m_240980_(ResourceKey<ChatType> type, Entity sender) {
        return new Bound(type, sender.m_7755_());
    }

    public record Bound(ResourceKey<ChatType> type, Component name) {
        /** The chat line for a message: translatable chat.type.text with the name and the message. */
        public Component m_240977_(Component message) {
            return Component.m_237110_("chat.type.text", name, message);
        }
    }
}
