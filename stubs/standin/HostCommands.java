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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code /give <player> <item> [count]}, {@code /op <player>}, {@code /setblock <x> <y> <z> <block>} (in the
 * overworld), and as a player {@code /use <x> <y> <z>} (uses the block there with the main hand),
 * {@code /useitem} (uses the item in the main hand), {@code /useon <x> <y> <z>} (uses it on that block) and
 * {@code /shiftclick <slot>} (shift-clicks a slot of the open menu). Ids without a namespace are minecraft's.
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

    private static int setblock(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "block").trim();
        ResourceLocation id = id(name);
        if (!ForgeRegistries.BLOCKS.containsKey(id)) return fail(ctx, "Unknown block " + name);
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        BlockPos pos = pos(ctx);
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        level.m_7731_(pos, block.m_49966_(), 3);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + where(pos)), true);
        return 1;
    }

    private static int use(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        BlockPos pos = pos(ctx);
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

    /** Uses the held item on the top face of the block at a position. */
    private static int useOn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        BlockPos pos = pos(ctx);
        BlockHitResult hit = new BlockHitResult(
            new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        Object result = held.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        ctx.getSource().m_288197_(() -> Component.m_237113_("Used the held item on " + where(pos) + ": " + result), false);
        return 1;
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
