package com.tortavik.bsp_core.tracking;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPCore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.LidBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The hologram's real buttons.
 *
 * Builds the actual menu of a machine on the server, held by a fake player, so the hologram can be
 * a live copy of the real screen: the server forwards what that screen would show.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ScreenMirror {

   /** Block-entity tags larger than this (in bytes) are not sent. */
   public static final int MAX_NBT = 32768;

   /** Block-entity types for which no menu provider was found. */
   private static final Set<String> NO_MENU = new HashSet<>();

   /** The menu built for each machine, held by a fake player; closed by the sweep once unused. */
   private static final Map<BlockEntity, Mirror> MENUS = new WeakHashMap<>();
   /** Machines whose menu failed to build, and when; they are tried again after {@link #RETRY_MS}. */
   private static final Map<BlockEntity, Long> FAILED = new WeakHashMap<>();
   /**
    * One minute between attempts, so a machine whose menu throws or comes back null is not rebuilt
    * on every request.
    */
   private static final long RETRY_MS = 60_000;
   /** Remembered: does this machine's block entity keep a visible open/closed state. One counter
    *  field on the class answers it for the machine's whole life. */
   private static final Map<Class<?>, Boolean> VISIBLE = new HashMap<>();
   /** Block-entity types whose menu is only reached by right-clicking the block. */
   private static final Set<String> USE_OPENS = Set.of(
         "ae2:cell_workbench", "ae2:condenser", "ae2:controller", "ae2:drive",
         "ae2:inscriber", "ae2:interface", "ae2:io_port", "ae2:molecular_assembler",
         "ae2:pattern_provider", "ae2:quantum_link", "ae2:spatial_anchor", "ae2:spatial_io_port",
         "ae2:vibration_chamber", "ae2:wireless_access_point",
         "expatternprovider:caner", "expatternprovider:circuit_cutter", "expatternprovider:ex_drive",
         "expatternprovider:ex_inscriber", "expatternprovider:ex_interface", "expatternprovider:ex_io_port",
         "expatternprovider:ex_molecular_assembler", "expatternprovider:ex_pattern_provider",
         "expatternprovider:ingredient_buffer", "expatternprovider:oversize_interface",
         "advanced_ae:adv_pattern_provider", "advanced_ae:small_adv_pattern_provider",
         "advanced_ae:reaction_chamber", "advanced_ae:quantum_craft",
         "merequester:requester", "hostilenetworks:sim_chamber");
   /** Refined Storage blocks that are never right-clicked for a menu. */
   private static final Set<String> USE_DOES_MORE = Set.of(
         "refinedstorage:storage_monitor");
   /**
    * A fixed profile, so FakePlayerFactory hands back the same fake player per level for every
    * machine instead of a new one each time.
    */
   private static final GameProfile PROFILE = new GameProfile(
         UUID.fromString("6b7c3e1a-2f4d-4c8e-9a51-b5f0d3c2e7a4"), "[BSP-Core Holo Grid]");

   /** The menu's private data-slot list, looked up once by reflection. */
   private static Field dataSlots;
   /**
    * Wall-clock time of the last sweep; sweeps run at least 1000 ms apart unless every menu is
    * being closed.
    */
   private static long sweptMs;

   private static final class Mirror {
      final AbstractContainerMenu menu;
      final FakePlayer player;
      final Component title;
      /**
       * Wall-clock time add last asked for this mirror; the sweep closes the menu after more than
       * 10 000 ms without use.
       */
      long usedMs;
      /** The be's own nbt, and when we last refetched it. Heavy for big machines, so cached and
       *  spaced out by size; anything over {@link #MAX_NBT} is skipped. */
      CompoundTag nbt;
      /**
       * Only meaningful once nbt is set; the first fetch is forced by nbt being null, which add
       * checks first.
       */
      long nbtTick = Long.MIN_VALUE;

      Mirror(AbstractContainerMenu menu, FakePlayer player, Component title, long usedMs) {
         this.menu = menu;
         this.player = player;
         this.title = title;
         this.usedMs = usedMs;
      }
   }

   private ScreenMirror() {}

   /**
    * Adds the machine's real menu data to {@code out} under "real", if it has a menu that may be mirrored.
    */
   public static void add(ServerLevel level, BlockEntity be, CompoundTag out) {
      // Machines whose type has no registry key are skipped. The cheap checks come before mirror,
      // so known menu-less types, visibly opening machines and Create machines never get a fake
      // player.
      ResourceLocation type = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(be.m_58903_());
      if (type == null || NO_MENU.contains(type.toString()) || opensVisibly(be)
            || family(be.getClass(), "com.simibubi.create.")) return;
      Mirror m = mirror(level, be, type.toString());
      if (m == null) return;
      // Game time in ticks, not wall time: the refetch spacing below counts ticks.
      long tick = level.m_46467_();
      // The refetch interval grows with the tag's size; oversized tags are refetched every 200 ticks.
      int every = m.nbt == null ? 0 : m.nbt.m_263179_() > MAX_NBT
            ? 200 : Math.min(20, 2 + m.nbt.m_263179_() / 1024);
      // Example: a 10 240-byte tag waits min(20, 2 + 10) = 12 ticks, and a 40 000-byte one waits
      // 200. tick < nbtTick refetches when game time went backwards, which would otherwise freeze
      // the cached tag.
      if (m.nbt == null || tick - m.nbtTick >= every || tick < m.nbtTick) {
         m.nbt = be.m_187482_();
         m.nbtTick = tick;
      }
      // An oversized tag is still cached for its interval, but out gets no "real" entry at all.
      if (m.nbt.m_263179_() > MAX_NBT) return;
      CompoundTag real = new CompoundTag();
      // An unregistered menu type is sent as an empty string rather than left out.
      ResourceLocation menuType = BuiltInRegistries.f_256818_.m_7981_(m.menu.m_6772_());
      real.m_128359_("menu", menuType == null ? "" : menuType.toString());
      real.m_128359_("be", type.toString());
      real.m_128365_("state", NbtUtils.m_129202_(be.m_58900_()));
      real.m_128365_("nbt", m.nbt);
      real.m_128359_("title", Component.Serializer.m_130703_(m.title));
      // The current values of the menu's data slots, in slot order; the "data" key is left out
      // when the list cannot be read or is empty.
      List<DataSlot> slots = slots(m.menu);
      if (slots != null && !slots.isEmpty()) {
         int[] values = new int[slots.size()];
         for (int i = 0; i < values.length; i++) values[i] = slots.get(i).m_6501_();
         real.m_128385_("data", values);
      }
      out.m_128365_("real", real);
   }

   /** Whether the class or any of its superclasses has a name starting with {@code prefix}. */
   public static boolean family(Class<?> c, String prefix) {
      // Stops before Object and never tests interfaces. A subclass of a matching class matches
      // even when it lives in another package.
      for (; c != null && c != Object.class; c = c.getSuperclass())
         if (c.getName().startsWith(prefix)) return true;
      return false;
   }

   /**
    * Whether opening this machine shows in the world (a lid, or a counter of who has it open).
    * Such machines are not mirrored. Cached per class.
    */
   private static boolean opensVisibly(BlockEntity be) {
      // Cached per exact class, so a subclass gets its own entry. Exceptions are caught inside, so
      // even the fallback true is stored and not asked again.
      return VISIBLE.computeIfAbsent(be.getClass(), cls -> {
         // Lids and shulker boxes count as visible whatever their fields.
         if (LidBlockEntity.class.isAssignableFrom(cls)
               || ShulkerBoxBlockEntity.class.isAssignableFrom(cls)) return true;
         try {
            return countsOpeners(cls);
         } catch (LinkageError | RuntimeException e) {
            return true; // could not tell: assume it does
         }
      });
   }

   /**
    * Looks for an openers counter up to BlockEntity: a ContainerOpenersCounter, an AnimatedContainer,
    * or an int field named like an open count.
    */
   private static boolean countsOpeners(Class<?> cls) {
      // Stops before BlockEntity, so its own fields never count. A field type that fails to load
      // throws here, and the caller treats that as true.
      for (Class<?> c = cls; c != null && c != BlockEntity.class; c = c.getSuperclass())
         for (Field f : c.getDeclaredFields()) {
            // Lower-cased, so openCount, OPENERS and openersCount all match, but only on int
            // fields.
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (ContainerOpenersCounter.class.isAssignableFrom(f.getType())
                  || f.getType().getSimpleName().contains("AnimatedContainer")
                  || f.getType() == int.class
                     && (n.contains("opencount") || n.contains("openers"))) return true;
         }
      return false;
   }

   /** Finds or builds a machine's real menu, or null if it has none. */
   private static Mirror mirror(ServerLevel level, BlockEntity be, String type) {
      // Wall-clock millis, used for usedMs, FAILED and the sweep, unlike the tick count in add.
      long now = System.currentTimeMillis();
      Mirror m = MENUS.get(be);
      // Reusing a menu marks it used, so the sweep keeps it while the hologram keeps asking.
      if (m != null) { m.usedMs = now; return m; }
      Long failedAt = FAILED.get(be);
      // Example: a machine that failed at t is not tried again before t + 60 000 ms.
      if (failedAt != null && now - failedAt < RETRY_MS) return null;
      // The block entity itself first, then the block state's provider; each mod-specific lookup
      // below runs only while nothing has been found, in this order.
      MenuProvider provider = be instanceof MenuProvider p ? p : be.m_58900_().m_60750_(level, be.m_58899_());
      if (provider == null) provider = mekanismProvider(be);
      if (provider == null) provider = voltaicProvider(be);
      if (provider == null) provider = powahProvider(be);
      if (provider == null) provider = mcjtyProvider(be); // McJty's mods, and those built on his library
      if (provider == null) provider = hammerProvider(be);
      if (provider == null && (USE_OPENS.contains(type)
            || family(be.getClass(), "com.refinedmods.refinedstorage.")
               && !USE_DOES_MORE.contains(type))) {
         // reached only by right-clicking the block, so the fake player does that
         provider = byUse(level, be);
      }
      // NO_MENU is keyed by type: one machine without a provider rules out its whole type until
      // the server stops. FAILED, in contrast, is per machine and expires.
      if (provider == null) { NO_MENU.add(type); return null; }
      try {
         // The shared fake is placed at the block's centre before each build, so distance checks
         // made from the player pass.
         FakePlayer fake = FakePlayerFactory.get(level, PROFILE);
         BlockPos pos = be.m_58899_();
         fake.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
         // Cleared before and after, so a title set by openForMirror only ever belongs to this
         // build.
         usedTitle = null;
         AbstractContainerMenu menu = provider.m_7208_(0, fake.m_150109_(), fake);
         // A null menu counts as a failure for this one machine, retried after RETRY_MS, not as a
         // type without a menu.
         if (menu == null) { FAILED.put(be, now); return null; }
         // a menu opened through byUse brings its own title; otherwise the provider's
         Component title = usedTitle != null ? usedTitle : provider.m_5446_();
         usedTitle = null;
         m = new Mirror(menu, fake, title, now);
         MENUS.put(be, m);
         return m;
      } catch (RuntimeException | LinkageError e) {
         // Logged at debug: this can recur on every retry.
         FAILED.put(be, now);
         BSPCore.LOGGER.debug("Holo Grid: no real screen for {} ({})", type, e.toString());
         return null;
      }
   }

   /**
    * A real menu for what will not hand one out directly: the fake player right-clicks the block,
    * the menu it opens is taken from the fake, and the fake is left with its own inventory menu again.
    */
   private static MenuProvider byUse(ServerLevel level, BlockEntity be) {
      // Runs inside the provider call in mirror, with the fake player passed there; any other
      // player gets null.
      return new SimpleMenuProvider((id, inv, player) -> {
         if (!(player instanceof FakePlayer fake)) return null;
         AbstractContainerMenu before = fake.f_36096_;
         fake.m_150109_().m_6211_(); // the fake's hand is empty
         BlockPos pos = be.m_58899_();
         using = fake;
         // If the use throws, close whatever menu it left open on the fake before rethrowing.
         boolean ok = false;
         // While using is set, openForMirror catches the menu the block opens for the fake and
         // builds it on the fake directly.
         try {
         BlockState state = be.m_58900_();
         Vec3 centre = Vec3.m_82512_(pos);
         // first a click on the top face
         state.m_60664_(level, fake, InteractionHand.MAIN_HAND, new BlockHitResult(centre, Direction.UP, pos, false));
         // Tried only when the top-face click opened nothing, and only with the first direction
         // property. The hit lies 0.4 from the centre toward that face, e.g. z + 0.1 for NORTH.
         if (fake.f_36096_ == before) { // then on the face the block's first direction property points to
            for (Property<?> prop : state.m_61147_()) if (prop instanceof DirectionProperty dp) {
               Direction d = state.m_61143_(dp);
               state.m_60664_(level, fake, InteractionHand.MAIN_HAND, new BlockHitResult(centre.m_82520_(
                     d.m_122429_() * 0.4, d.m_122430_() * 0.4, d.m_122431_() * 0.4), d, pos, false));
               break;
            }
         }
         ok = true;
         } finally {
            using = null;
            // Only on failure, and only when the fake holds a menu other than both its earlier one
            // and its inventory menu. Errors while closing are swallowed so the original exception
            // is the one rethrown.
            if (!ok && fake.f_36096_ != before && fake.f_36096_ != fake.f_36095_) {
               try { fake.f_36096_.m_6877_(fake); } catch (RuntimeException | LinkageError quench) { }
               fake.f_36096_ = fake.f_36095_;
            }
         }
         // On success the opened menu is taken, not closed: the mirror keeps it open until the
         // sweep closes it.
         AbstractContainerMenu got = fake.f_36096_;
         fake.f_36096_ = fake.f_36095_; // detach it from the fake again
         // Anything the use put into the fake's inventory is dropped at the block.
         for (int i = 0; i < fake.m_150109_().m_6643_(); i++) {
            // The inventory was emptied before the use, so everything found here came from it.
            ItemStack st = fake.m_150109_().m_8016_(i);
            if (!st.m_41619_()) Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, st);
         }
         // Null when nothing new opened, which mirror records as a failed build for the machine.
         return got == before || got == fake.f_36095_ ? null : got;
      }, be.m_58900_().m_60734_().m_49954_());
   }

   /** Title of the menu last handed out by {@link #openForMirror}, picked up by mirror. */
   private static Component usedTitle;
   /** The fake player currently right-clicking a block in byUse. */
   private static FakePlayer using;

   /**
    * Called when a menu is opened for {@code player}. If that is the fake player of byUse, the menu
    * is built on it directly and its title kept. Returns whether it was ours at all, so a real
    * player still gets his own screen.
    */
   public static boolean openForMirror(ServerPlayer player, MenuProvider provider) {
      // Only the fake player in the middle of byUse is intercepted; for anyone else the menu opens
      // as usual.
      if (using == null || player != using) return false;
      // The menu is set straight onto the fake, where byUse reads it back. True is returned even
      // for a null menu, so nothing else opens for the fake.
      AbstractContainerMenu menu = provider.m_7208_(0, player.m_150109_(), player);
      if (menu != null) {
         usedTitle = provider.m_5446_();
         player.f_36096_ = menu;
      }
      return true;
   }

   // Reflection, so Mekanism is optional: a soft dependency means it may simply not be here.
   /** Mekanism keeps its screens in a block attribute, not in the machine's own code. */
   private static MenuProvider mekanismProvider(BlockEntity be) {
      // The prefix check comes first, so Mekanism's classes are only looked up for its machines;
      // any reflection failure just means no provider.
      if (!family(be.getClass(), "mekanism.")) return null;
      try {
         Class<?> attributeType = Class.forName("mekanism.common.block.attribute.Attribute");
         Class<?> gui = Class.forName("mekanism.common.block.attribute.AttributeGui");
         Object attribute = attributeType.getMethod("get", net.minecraft.world.level.block.Block.class, Class.class)
               .invoke(null, be.m_58900_().m_60734_(), gui);
         if (attribute == null) return null;
         Class<?> tile = Class.forName("mekanism.common.tile.base.TileEntityMekanism");
         // getProvider takes the tile, so a machine that is not a TileEntityMekanism gets nothing.
         return tile.isInstance(be) ? (MenuProvider) gui.getMethod("getProvider", tile).invoke(attribute, be) : null;
      } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
         return null;
      }
   }

   /** Voltaic machines offer their menu as a ContainerProvider component. */
   private static MenuProvider voltaicProvider(BlockEntity be) {
      try {
         // Without Voltaic this throws on every call and lands in the catch, giving null.
         Class<?> tile = Class.forName("voltaic.prefab.tile.GenericTile");
         if (!tile.isInstance(be)) return null;
         Class<?> types = Class.forName("voltaic.prefab.tile.components.IComponentType");
         Object type = types.getField("ContainerProvider").get(null);
         if (!(boolean) tile.getMethod("hasComponent", types).invoke(be, type)) return null;
         return tile.getMethod("getComponent", types).invoke(be, type) instanceof MenuProvider p ? p : null;
      } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
         return null;
      }
   }

   /** Powah's blocks build their machine's menu through getContainer(id, inventory, tile, hit). */
   private static MenuProvider powahProvider(BlockEntity be) {
      if (!family(be.getClass(), "owmii.powah.")) return null;
      try {
         Class<?> tile = Class.forName("owmii.powah.lib.block.AbstractTileEntity");
         Block block = be.m_58900_().m_60734_();
         // Only public methods, looked up on the block's runtime class. The menu is built anew on
         // each call, with a null hit result.
         java.lang.reflect.Method make = block.getClass().getMethod("getContainer",
               int.class, net.minecraft.world.entity.player.Inventory.class, tile, BlockHitResult.class);
         return new SimpleMenuProvider((id, inv, player) -> {
            try {
               // A failure inside the call gives no menu, which mirror records as a failed build.
               return (AbstractContainerMenu) make.invoke(block, id, inv, be, null);
            } catch (ReflectiveOperationException e) {
               return null;
            }
         }, block.m_49954_());
      } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
         return null;
      }
   }

   /**
    * McJty's mods open their screens through a capability of his library, looked up by name.
    */
   private static MenuProvider mcjtyProvider(BlockEntity be) {
      if (!family(be.getClass(), "mcjty.")) return null;
      try {
         // Read from a static field by name; a machine without the capability resolves to null.
         Capability<MenuProvider> cap = (Capability<MenuProvider>) Class
               .forName("mcjty.lib.api.container.CapabilityContainerProvider")
               .getField("CONTAINER_PROVIDER_CAPABILITY").get(null);
         return be.getCapability(cap).resolve().orElse(null);
      } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
         return null;
      }
   }

   /** HammerLib's IContainerTile machines open their menu through openContainer(player, id). */
   private static MenuProvider hammerProvider(BlockEntity be) {
      try {
         Class<?> tile = Class.forName("org.zeith.hammerlib.api.tiles.IContainerTile");
         if (!tile.isInstance(be)) return null;
         // Public interface method; the fake player and the given id are handed straight through.
         java.lang.reflect.Method open = tile.getMethod("openContainer", Player.class, int.class);
         return new SimpleMenuProvider((id, inv, player) -> {
            try { return (AbstractContainerMenu) open.invoke(be, player, id); }
            catch (ReflectiveOperationException e) { return null; }
         }, be.m_58900_().m_60734_().m_49954_());
      } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
         return null;
      }
   }

   @SuppressWarnings("unchecked")
   private static List<DataSlot> slots(AbstractContainerMenu menu) {
      try {
         // Looked up once and kept for every menu. On failure it stays null, so the lookup is
         // tried again next time.
         if (dataSlots == null) dataSlots = ObfuscationReflectionHelper.findField(
               AbstractContainerMenu.class, "f_38842_");
         return (List<DataSlot>) dataSlots.get(menu);
      } catch (ReflectiveOperationException | RuntimeException e) {
         return null;
      }
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // Only at the end of a tick, and only while some menu is held.
      if (event.phase != TickEvent.Phase.END || MENUS.isEmpty()) return;
      sweep(System.currentTimeMillis(), false);
   }

   @SubscribeEvent
   public static void onServerStopping(ServerStoppingEvent event) {
      // Close every menu, and forget the caches.
      sweep(System.currentTimeMillis(), true);
      // The caches are cleared after the final sweep, so the next server start tries every type
      // and class again.
      NO_MENU.clear();
      FAILED.clear();
      VISIBLE.clear();
   }

   /** At most once a second, closes the menus unused for over ten seconds; {@code all} closes every one at once. */
   private static void sweep(long now, boolean all) {
      // sweptMs only moves when a sweep actually runs.
      if (!all && now - sweptMs < 1000) return;
      sweptMs = now;
      MENUS.entrySet().removeIf(e -> {
         // Menus used within the last 10 000 ms stay. Each closed one is closed on the fake player
         // that held it, then dropped from MENUS.
         if (!all && now - e.getValue().usedMs <= 10_000) return false;
         try { e.getValue().menu.m_6877_(e.getValue().player); }
         catch (RuntimeException | LinkageError closing) { /* a broken menu must not keep us from its neighbours */ }
         return true;
      });
   }
}
