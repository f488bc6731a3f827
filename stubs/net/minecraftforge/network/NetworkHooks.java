// Stand-in for Forge's NetworkHooks: opens a menu for a player in-process, checking the client's factory reads it back (and, on a client, opening its screen).
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Opening menus with extra data. */
public final class NetworkHooks {

    private static int nextId;

    private NetworkHooks() {}

    /**
     * What the player's client was told to open: the menu type's id, the server menu, the menu the
     * client factory built from the extra data, and the screen's title (recorded in {@code ServerPlayer.packets}).
     */
    public record Opened(ResourceLocation menu, AbstractContainerMenu server, AbstractContainerMenu client, Component title) {
        @Override
        public String toString() {
            return "Opened[" + menu + "]";
        }
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> { });
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /**
     * Closes what the player has open, makes the server menu and sets it as the player's open menu, then
     * hands the extra data to the menu type's client factory, which must read all of it.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        int id = nextId = nextId % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buf);
        IContainerFactory<?> factory = IForgeMenuType.factory(menu.m_6772_());
        AbstractContainerMenu client = factory == null ? null : factory.create(id, player.m_150109_(), buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException(buf.readableBytes() + " bytes of the menu's extra data were not read back");
        }
        player.packets.add(new Opened(BuiltInRegistries.f_256818_.m_7981_(menu.m_6772_()), menu, client, provider.m_5446_()));
        // The client's half: the screen of the menu's type opens over the menu it built.
        if (client != null && FMLEnvironment.dist == Dist.CLIENT) {
            standin.Host.clientIs(player);
            MenuScreens.open(menu.m_6772_(), client, player.m_150109_(), provider.m_5446_());
        }
    }
}
