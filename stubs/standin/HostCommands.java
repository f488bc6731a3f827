// The stand-in host's launcher commands: the few game commands a session needs to set up its input.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code /give <player> <item> [count]}, {@code /op <player>}, {@code /setblock <x> <y> <z> <block>[state]{data}}, {@code /fill <x1> <y1> <z1> <x2> <y2> <z2> <block>} (in the
 * overworld), and as a player {@code /use <x> <y> <z>} (uses the block there with the main hand, walking up to it
 * first when it is out of reach) and
 * {@code /useitem} (uses the item in the main hand), {@code /hold <item>} (takes a carried item in hand), {@code /place <x> <y> <z>} (places the held block on
 * top of the one there) and {@code /break <x> <y> <z>} (mines the block there). {@code /useon <x> <y> <z>}
 * uses the held item on the block there, {@code /shiftclick <slot>} shift-clicks a slot of the open menu and
 * {@code /button <id>} presses a button of it.
 * Ids without a namespace are minecraft's.
 */
final class HostCommands {

    private HostCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("player", StringArgumentType.word())
                .then(Commands.m_82129_("item", StringArgumentType.greedyString())
                    .executes(HostCommands::give))));
        d.register(Commands.m_82127_("op").requires(s -> s.m_6761_(3))
            .then(Commands.m_82129_("player", StringArgumentType.word())
                .executes(HostCommands::op)));
        d.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("block", StringArgumentType.greedyString())
                            .executes(HostCommands::setblock))))));
        d.register(Commands.m_82127_("fill").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                .then(Commands.m_82129_("y1", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                            .then(Commands.m_82129_("y2", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                    .then(Commands.m_82129_("block", StringArgumentType.greedyString())
                                        .executes(HostCommands::fill)))))))));
        d.register(Commands.m_82127_("use")
            .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                        .executes(HostCommands::use)))));
        d.register(Commands.m_82127_("useitem").executes(HostCommands::useItem));
        d.register(Commands.m_82127_("useon")
            .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                    .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                        .executes(HostCommands::useOn)))));
        d.register(Commands.m_82127_("shiftclick")
            .then(Commands.m_82129_("slot", IntegerArgumentType.integer(0))
                .executes(HostCommands::shiftClick)));
        d.register(Commands.m_82127_("button")
            .then(Commands.m_82129_("id", IntegerArgumentType.integer(0))
                .executes(HostCommands::button)));
        d.register(Commands.m_82127_("hold")
            .then(Commands.m_82129_("item", StringArgumentType.greedyString()).executes(HostCommands::hold)));
        d.register(Commands.m_82127_("place").then(xyz(HostCommands::place)));
        d.register(Commands.m_82127_("break").then(xyz(HostCommands::breakBlock)));
    }

    private static int give(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = player(ctx);
        if (player == null) return 0;
        String[] words = StringArgumentType.getString(ctx, "item").trim().split("\\s+");
        if (!ForgeRegistries.ITEMS.containsKey(id(words[0]))) return fail(ctx, "Unknown item " + words[0]);
        Item item = ForgeRegistries.ITEMS.getValue(id(words[0]));
        int count;
        try {
            count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
        } catch (NumberFormatException e) {
            return fail(ctx, "Not a count: " + words[1]);
        }
        ItemStack stack = new ItemStack(item, count);
        player.m_150109_().m_36054_(stack);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " " + words[0] + " to "
            + player.m_36316_().getName()), true);
        return count;
    }

    private static int op(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = player(ctx);
        if (player == null) return 0;
        ctx.getSource().m_81377_().m_6846_().op(player.m_36316_());
        ctx.getSource().m_288197_(() -> Component.m_237113_("Made " + player.m_36316_().getName()
            + " a server operator"), true);
        return 1;
    }

    /**
     * The block may carry its state and its block entity's data as in Minecraft:
     * {@code id[name=value,...]{snbt}}; properties not named keep their defaults.
     */
    private static int setblock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "block").trim();
        String data = name.contains("{") ? name.substring(name.indexOf('{')) : null;
        if (data != null) name = name.substring(0, name.indexOf('{'));
        String props = name.contains("[") && name.endsWith("]") ? name.substring(name.indexOf('[') + 1, name.length() - 1) : "";
        if (name.contains("[")) name = name.substring(0, name.indexOf('['));
        ResourceLocation id = id(name);
        if (!ForgeRegistries.BLOCKS.containsKey(id)) return fail(ctx, "Unknown block " + name);
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        BlockState state = block.m_49966_();
        for (String pair : props.split(",")) {
            if (pair.isBlank()) continue;
            String[] kv = pair.split("=", 2);
            Property<?> property = state.properties().keySet().stream()
                .filter(p -> p.m_61708_().equals(kv[0].trim())).findFirst().orElse(null);
            if (property == null || kv.length < 2) return fail(ctx, "Unknown property " + pair + " of " + name);
            state = withValue(state, property, kv[1].trim());
        }
        BlockPos pos = pos(ctx);
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        level.m_7731_(pos, state, 3);
        if (data != null && level.m_7702_(pos) != null) level.m_7702_(pos).m_142466_(TagParser.m_129359_(data));
        ctx.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + where(pos)), true);
        return 1;
    }

    /** Sets every block of the box between the two corners to the block's default state. */
    private static int fill(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "block").trim();
        if (!ForgeRegistries.BLOCKS.containsKey(id(name))) return fail(ctx, "Unknown block " + name);
        BlockState state = ForgeRegistries.BLOCKS.getValue(id(name)).m_49966_();
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        int[] a = {IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "y1"), IntegerArgumentType.getInteger(ctx, "z1")};
        int[] b = {IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "y2"), IntegerArgumentType.getInteger(ctx, "z2")};
        int n = 0;
        for (int x = Math.min(a[0], b[0]); x <= Math.max(a[0], b[0]); x++)
            for (int y = Math.min(a[1], b[1]); y <= Math.max(a[1], b[1]); y++)
                for (int z = Math.min(a[2], b[2]); z <= Math.max(a[2], b[2]); z++, n++)
                    level.m_7731_(new BlockPos(x, y, z), state, 3);
        int filled = n;
        ctx.getSource().m_288197_(() -> Component.m_237113_("Successfully filled " + filled + " block(s)"), true);
        return n;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        for (T v : property.values()) if (String.valueOf(v).equalsIgnoreCase(value)) return state.m_61124_(property, v);
        return state;
    }

    private static int use(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        BlockPos pos = pos(ctx);
        walkUp(player, pos);
        BlockState state = player.m_9236_().m_8055_(pos);
        BlockHitResult hit = new BlockHitResult(
            new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5), Direction.UP, pos, false);
        Object result = state.m_60664_(player.m_9236_(), player, InteractionHand.MAIN_HAND, hit);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Used the block at " + where(pos) + ": " + result), false);
        return 1;
    }

    private static int useItem(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        Object result = held.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).result();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Used the held item: " + result), false);
        return 1;
    }

    /** Uses the held item on the top face of the block at a position: its onItemUseFirst, then its useOn. */
    private static int useOn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        BlockPos pos = pos(ctx);
        walkUp(player, pos);
        BlockHitResult hit = new BlockHitResult(
            new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
        InteractionResult first = held.m_41720_().onItemUseFirst(held, use);
        Object result = first != InteractionResult.PASS ? first : held.m_41720_().m_6225_(use);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Used the held item on " + where(pos) + ": " + result), false);
        return 1;
    }

    /**
     * A block is used from within reach: a player further than 8 blocks (the reach an open menu keeps to) from
     * it walks up to stand on it first.
     */
    private static void walkUp(ServerPlayer player, BlockPos pos) {
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
        if (player.m_20275_(x, y, z) > 64) player.m_6027_(x, y + 0.5, z);
    }

    /** Shift-clicks a slot of the open menu (the inventory's when none is open), as the screen would. */
    private static int shiftClick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        if (slot >= player.f_36096_.f_38839_.size()) return fail(ctx, "No slot " + slot + " in the open menu");
        Object moved = player.f_36096_.m_7648_(player, slot);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Shift-clicked slot " + slot + ": moved " + moved), false);
        return 1;
    }

    /**
     * Presses a button of the open menu, as the client's button-click packet does: the menu gets it while it
     * is still valid, and sends its changes when the press did something.
     */
    private static int button(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        int id = IntegerArgumentType.getInteger(ctx, "id");
        if (player.f_36096_ == player.f_36095_) return fail(ctx, "No menu open");
        boolean done = Host.pressButton(player, player.f_36096_.f_38840_, id);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Pressed button " + id + ": " + done), false);
        return done ? 1 : 0;
    }

    private static com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> xyz(
            com.mojang.brigadier.Command<CommandSourceStack> command) {
        return Commands.m_82129_("x", IntegerArgumentType.integer())
            .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                .then(Commands.m_82129_("z", IntegerArgumentType.integer()).executes(command)));
    }

    /**
     * Takes the item in hand as a player picks it: selects the hotbar slot that holds it, or swaps it
     * from the rest of the inventory into the selected slot.
     */
    private static int hold(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String name = StringArgumentType.getString(ctx, "item").trim();
        Item item = ForgeRegistries.ITEMS.getValue(id(name));
        var inv = player.m_150109_();
        for (int slot = 0; slot < inv.f_35974_.size(); slot++) {
            if (item == null || !inv.m_8020_(slot).m_150930_(item)) continue;
            if (slot < 9) {
                inv.f_35977_ = slot;
            } else {
                ItemStack there = inv.m_8020_(inv.f_35977_);
                inv.m_6836_(inv.f_35977_, inv.m_8020_(slot));
                inv.m_6836_(slot, there);
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("Holding " + name), false);
            return 1;
        }
        return fail(ctx, "Not carrying " + name);
    }

    /** Places the held block item against the top of the block at the position (in it, when that is air). */
    private static int place(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!(held.m_41720_() instanceof BlockItem item)) return fail(ctx, "Not holding a block");
        BlockPos pos = pos(ctx);
        BlockHitResult hit = new BlockHitResult(
            new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
        BlockPlaceContext place = new BlockPlaceContext(player.m_9236_(), player, InteractionHand.MAIN_HAND, held, hit);
        Object result = item.m_40576_(place);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Placed at " + where(place.m_8083_()) + ": " + result), false);
        return 1;
    }

    /**
     * Breaks the block at the position as the player would by mining it (the time it takes is told, not
     * waited): the block's own breaking rules run (onDestroyedByPlayer, playerWillDestroy, onRemove).
     */
    private static int breakBlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        BlockPos pos = pos(ctx);
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return fail(ctx, "No block at " + where(pos));
        Block block = state.m_60734_();
        float progress = block.m_5880_(state, player, level, pos);
        int ticks = progress <= 0 ? -1 : (int) Math.ceil(1.0 / progress);
        boolean removed = ticks > 0
            && block.onDestroyedByPlayer(state, level, pos, player, block.canHarvestBlock(state, level, pos, player), FluidState.EMPTY);
        ctx.getSource().m_288197_(() -> Component.m_237113_(removed
            ? "Broke the block at " + where(pos) + " after " + ticks + " ticks of mining"
            : "The block at " + where(pos) + " stays"), false);
        return removed ? 1 : 0;
    }

    /** The named player, or null after telling the source there is none. */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer player = ctx.getSource().m_81377_().m_6846_().m_11255_(name);
        if (player == null) fail(ctx, "No player online named " + name);
        return player;
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> ctx) {
        return new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
            IntegerArgumentType.getInteger(ctx, "z"));
    }

    private static String where(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static ResourceLocation id(String name) {
        return name.contains(":") ? new ResourceLocation(name) : new ResourceLocation("minecraft", name);
    }

    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().m_81352_(Component.m_237113_(message));
        return 0;
    }
}
