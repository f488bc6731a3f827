/*
 * Forge calls each static handler below on the mod event bus, only on a client, at the point in
 * loading that its event marks. The setup handler does not bind menus, boards and the ticket's
 * model property at once: it queues them for the main thread. Every other handler registers
 * straight on the event it is given. The handlers share no state, so nothing depends on the order
 * in which they run.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.client.tracking.TransmitterRenderer;
import com.tortavik.bsp_core.client.tracking.TransmitterScreen;
import com.tortavik.bsp_core.credit.StoreCreditItem;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModEntities;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.registry.ModParticles;

import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The client side of the start, run only on a client (mod bus): a screen for each menu type that has one,
 * the block-entity renderers and the dropped totem's, the HUD overlays, the leader-spark particles, the
 * compass's range pips, the store credit ticket's colours and mark, the extra and wrapped block models, and the
 * client boards.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    /**
     * Only the static handlers are used; Forge finds them through the class annotation, so no
     * instance is ever made.
     */
    private ClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // MenuScreens and the boards are not thread-safe: they are filled on the main thread.
        event.enqueueWork(() -> {
            // Each line pairs a server menu type with the constructor of its screen; a menu type
            // left out here has no screen on the client when the server opens that menu.
            MenuScreens.m_96206_(ModMenus.BANK.get(), BankScreen::new);
            MenuScreens.m_96206_(ModMenus.DEPOSIT_BOX.get(), DepositBoxScreen::new);
            MenuScreens.m_96206_(ModMenus.SHOP_LIST.get(), ShopListScreen::new);
            MenuScreens.m_96206_(ModMenus.SHOP.get(), ShopScreen::new);
            MenuScreens.m_96206_(ModMenus.SELL_HERE.get(), SellHereScreen::new);
            MenuScreens.m_96206_(ModMenus.SHOP_CONFIG.get(), ShopConfigScreen::new);
            MenuScreens.m_96206_(ModMenus.STALL_DISPLAY.get(), StallDisplayScreen::new);
            MenuScreens.m_96206_(ModMenus.VENDOR.get(), VendorScreen::new);
            MenuScreens.m_96206_(ModMenus.TRADE.get(), TradeScreen::new);
            MenuScreens.m_96206_(ModMenus.TRADE_POST.get(), TradePostScreen::new);
            MenuScreens.m_96206_(ModMenus.LAND_OFFICE.get(), LandOfficeScreen::new);
            MenuScreens.m_96206_(ModMenus.LEAD_LINED_CHEST.get(), LeadLinedChestScreen::new);
            MenuScreens.m_96206_(ModMenus.COMPASS_TUNER.get(), CompassTunerScreen::new);
            MenuScreens.m_96206_(ModMenus.TOTEM_FORGE.get(), TotemForgeScreen::new);
            MenuScreens.m_96206_(ModMenus.REMOTE_TRANSMITTER.get(), TransmitterScreen::new);
            MenuScreens.m_96206_(ModMenus.SHATTER_TOTEM.get(), ShatterTotemScreen::new);
            MenuScreens.m_96206_(ModMenus.TOTEM_UPGRADES.get(), TotemUpgradeScreen::new);
            MenuScreens.m_96206_(ModMenus.TOTEM_COMPASS.get(), TotemCompassScreen::new);
            MenuScreens.m_96206_(ModMenus.COIN_FACTORY.get(), CoinFactoryScreen::new);
            MenuScreens.m_96206_(ModMenus.COIN_VAULT.get(), CoinVaultScreen::new);
            MenuScreens.m_96206_(ModMenus.MACHINE.get(), MachineScreen::new);
            MenuScreens.m_96206_(ModMenus.SEASON_REWARDS.get(), SeasonRewardsScreen::new);
            // ClientScores adds the totem board here with its lines supplier, so a later score
            // sync only has to invalidate the board for it to be redrawn.
            ClientBounties.register();
            ClientLottery.register();
            ClientMarket.register();
            ClientOrders.register();
            ClientVips.register();
            ClientScores.register();
            // The ticket's item model can switch on the "bsp_core:mark" property, whose value is
            // StoreCreditItem.mark(stack), read each time the stack is drawn; the level, entity
            // and seed are ignored.
            ItemProperties.m_174570_(ModItems.STORE_CREDIT.get(), new ResourceLocation("bsp_core", "mark"),
                    (stack, level, entity, seed) -> StoreCreditItem.mark(stack));
        });
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory is called with the renderer context when block-entity renderers are built,
        // giving one renderer for that block-entity type.
        event.registerBlockEntityRenderer(ModBlockEntities.SAFETY_DEPOSIT_BOX.get(), SafetyDepositBoxRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.MARKET_STALL.get(), MarketStallRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TRADE_POST.get(), TradePostRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.BOUNTY_BOARD.get(), BountyBoardRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.LAND_OFFICE.get(), LandOfficeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COIN_VAULT.get(), CoinVaultRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.LEAD_LINED_CHEST.get(), LeadLinedChestRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COMPASS_TUNER.get(), CompassTunerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TOTEM_FORGE.get(), TotemForgeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TETRIUM_CRUCIBLE.get(), TetriumCrucibleRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COMBINATION_FORGE.get(), CombinationForgeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ILLYRIUM_CRUCIBLE.get(), IllyriumCrucibleRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SCORE_SCREEN.get(), ScoreScreenRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SHATTER_TOTEM.get(), ShatterTotemRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DEMO_TOTEM.get(), DemoTotemRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DECOY_TOTEM.get(), DecoyTotemRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.REMOTE_TRANSMITTER.get(), TransmitterRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.VENDOR_POST.get(), VendorPostRenderer::new);
        // The tank's parts and its port share one renderer class.
        event.registerBlockEntityRenderer(ModBlockEntities.TANK_PART.get(), TankRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TANK_PORT.get(), TankRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TOTEM_PROJECTOR.get(), TotemProjectorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ACCELERATOR.get(), AcceleratorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DECELERATOR_CORE.get(), DeceleratorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STALL_DISPLAY.get(), StallDisplayRenderer::new);
        // The dropped shatter totem is an entity rather than a block entity, so it is registered
        // with the entity renderers.
        event.registerEntityRenderer(ModEntities.SHATTER_TOTEM_ITEM.get(), ShatterTotemItemRenderer::new);
    }

    @SubscribeEvent
    public static void onOverlays(RegisterGuiOverlaysEvent event) {
        // Forge namespaces each id to this mod and places it after every overlay registered so
        // far, so later lines are drawn over earlier ones: the recall HUD ends up on top.
        event.registerAboveAll("naughty", NaughtyHud.INSTANCE);
        event.registerAboveAll("team_prompt", PromptHud.INSTANCE);
        event.registerAboveAll("team_chat", TeamChatBadge.INSTANCE);
        event.registerAboveAll("credit_notice", CreditNoticeHud.INSTANCE);
        event.registerAboveAll("compass_radiation", CompassRadiationHud.INSTANCE);
        event.registerAboveAll("recall", RecallHud.INSTANCE);
    }

    @SubscribeEvent
    public static void onParticles(RegisterParticleProvidersEvent event) {
        // The provider is given the sprite set named in the particle's definition, so the spark's
        // textures come from resources rather than code.
        event.registerSpriteSet(ModParticles.LEADER_SPARK.get(), LeaderSparkParticle.Provider::new);
    }

    @SubscribeEvent
    public static void onItemDecorations(RegisterItemDecorationsEvent event) {
        // CompassPips is drawn over every totem compass stack wherever the stack is rendered as an
        // item.
        event.register(ModItems.TOTEM_COMPASS.get(), new CompassPips());
    }

    /** The store credit ticket: the card (layer 0) and its print (layer 1) in the kind's colours. */
    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // Only two layers are tinted. For example, layer 0 gets StoreCreditItem.tint(stack), layer
        // 1 gets printTint(stack), and layer 2 or above gets -1, which leaves that texture's own
        // colours.
        event.register((stack, layer) -> layer == 0 ? StoreCreditItem.tint(stack)
                : layer == 1 ? StoreCreditItem.printTint(stack) : -1, ModItems.STORE_CREDIT.get());
    }

    /** The lead-lined chest's lids are drawn by its renderer, so they are baked though no block state names them. */
    @SubscribeEvent
    public static void onExtraModels(ModelEvent.RegisterAdditional event) {
        // A model registered here is baked with the rest and can be looked up by this location
        // from the model manager at render time.
        event.register(LeadLinedChestRenderer.LID);
        event.register(LeadLinedChestRenderer.LID_LEFT);
        event.register(LeadLinedChestRenderer.LID_RIGHT);
    }

    /** The shielding panel's and window's models join their faces with their neighbours'. */
    @SubscribeEvent
    public static void onModels(ModelEvent.ModifyBakingResult event) {
        // These registry names are what the loop compares each model key against.
        ResourceLocation panel = BuiltInRegistries.f_256975_.m_7981_(ModBlocks.RADIATION_SHIELDING_PANEL.get());
        ResourceLocation window = BuiltInRegistries.f_256975_.m_7981_(ModBlocks.RADIATION_SHIELDING_WINDOW.get());
        // The map is keyed by model locations that carry a variant (namespace:path#variant).
        // Rebuilding the location from namespace and path alone drops the variant, so every
        // block-state model of the two blocks matches, and so does the inventory one.
        for (Map.Entry<ResourceLocation, BakedModel> e : event.getModels().entrySet()) {
            ResourceLocation block = new ResourceLocation(e.getKey().m_135827_(), e.getKey().m_135815_());
            if (block.equals(panel) || block.equals(window)) {
                // The baked model is wrapped rather than replaced: ShieldJoinedModel gets the
                // original, the block's path and a flag set only for the window. Entry.setValue
                // changes the map in place without altering its structure, so it is allowed while
                // iterating.
                e.setValue(new ShieldJoinedModel(e.getValue(), block.m_135815_(), block.equals(window)));
            }
        }
    }
}
