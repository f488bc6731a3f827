/*
 * Turns a store credit ticket's tags into what players see: its name, tooltip, card and print
 * colours, and model mark. Almost everything is read from the "Shown" compound that
 * StoreCredit.refresh writes, plus the Kind and Serial strings. All readers go through shown(),
 * which gives null when there is no such compound, so each one falls back to a default: the plain
 * item name, the unminted tip, purple, or mark 0.
 */
package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.bank.Bank;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The store credit ticket item. Its name, tooltip and colours come from the "Shown" tag written by {@link StoreCredit#refresh}. */
public class StoreCreditItem extends Item {
    public StoreCreditItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // refresh writes an empty Name when the kind is gone, so a withdrawn ticket also falls
        // back to the plain item name.
        CompoundTag shown = shown(stack);
        String name = shown == null ? "" : shown.m_128461_("Name");
        return name.isEmpty()
                ? super.m_7626_(stack)
                : Component.m_237110_("item.bsp_core.store_credit.named", name);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        CompoundTag shown = shown(stack);
        // The order of checks matters. No Kind means blank whatever else is there, and a Kind
        // without Shown means unminted. Voided is tested before Withdrawn, so a voided ticket of a
        // deleted kind still reads as voided.
        if (StoreCredit.kindOf(stack).isEmpty()) {
            lines.add(Component.m_237115_("item.bsp_core.store_credit.tip.blank").m_130940_(ChatFormatting.GRAY));
            return;
        }
        if (shown == null) {
            // A kind, but no display data: not minted yet.
            lines.add(Component.m_237115_("item.bsp_core.store_credit.tip.unminted").m_130940_(ChatFormatting.GRAY));
            return;
        }
        if (shown.m_128471_("Voided")) {
            lines.add(Component.m_237115_("item.bsp_core.store_credit.tip.voided").m_130940_(ChatFormatting.RED));
            return;
        }
        if (shown.m_128471_("Withdrawn")) {
            lines.add(Component.m_237115_("item.bsp_core.store_credit.tip.withdrawn").m_130940_(ChatFormatting.RED));
            return;
        }

        // refresh stores Of as max(kind value, Left), so equal values mean nothing has been spent.
        // For example, 500 and 500 gives the full line, while 120 and 500 gives the left line with
        // both amounts.
        long left = shown.m_128454_("Left");
        long of = shown.m_128454_("Of");
        lines.add((left == of
                ? Component.m_237110_("item.bsp_core.store_credit.tip.full", Bank.format(of))
                : Component.m_237110_("item.bsp_core.store_credit.tip.left",
                Bank.format(left), Bank.format(of))
                ).m_130940_(ChatFormatting.GREEN));

        // Where it can be spent, wrapped by hand to fit the tooltip.
        List<String> places = new ArrayList<>();
        shown.m_128437_("Places", Tag.TAG_STRING).forEach(t -> places.add(t.m_7916_()));
        // When the Places list holds no strings, the translated nowhere text takes the place of
        // the joined shop, plot and teleport names.
        String where = places.isEmpty()
                ? Component.m_237115_("item.bsp_core.store_credit.tip.nowhere").getString()
                : String.join(", ", places);
        boolean firstLine = true;
        // The places sentence is wrapped at 38 characters, and every line after the first is
        // indented by two spaces.
        for (String line : wrap(Component.m_237110_("item.bsp_core.store_credit.tip.places", where).getString(), 38)) {
            lines.add(Component.m_237113_(firstLine ? line : "  " + line).m_130940_(ChatFormatting.GRAY));
            firstLine = false;
        }

        long ends = shown.m_128454_("Ends");
        long duration = shown.m_128454_("Duration");
        // Ends is only written when the ticket has a real end time. The remaining time is worked
        // out from the system clock each time the tooltip is built, and it turns gold when under a
        // day is left.
        if (ends > 0) {
            long rest = ends - System.currentTimeMillis();
            lines.add(rest <= 0
                    ? Component.m_237115_("item.bsp_core.store_credit.tip.out_of_time").m_130940_(ChatFormatting.RED)
                    : Component.m_237110_("item.bsp_core.store_credit.tip.time_left", span(rest))
                        .m_130940_(rest < 24 * 60 * 60_000L ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        } else if (duration > 0) {
            lines.add(Component.m_237110_("item.bsp_core.store_credit.tip.time_from", span(duration)).m_130940_(ChatFormatting.YELLOW));
        } else {
            lines.add(Component.m_237115_("item.bsp_core.store_credit.tip.no_limit").m_130940_(ChatFormatting.YELLOW));
        }

        String owner = shown.m_128461_("Owner");
        if (!owner.isEmpty()) {
            lines.add(Component.m_237110_("item.bsp_core.store_credit.tip.owner", owner).m_130940_(ChatFormatting.GRAY));
        }
        String serial = StoreCredit.serialOf(stack);
        if (!serial.isEmpty()) {
            lines.add(Component.m_237113_("#" + serial).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /** A length of time as one unit with a smaller one after it, such as "1 day 4 hours". */
    public static String span(long ms) {
        // Only whole minutes count, and negative input is clamped to zero. For example,
        // 100,000,000 ms gives m=1666, h=27 and d=1 with hh=3, so "1 day 3 hours"; leftover
        // minutes are dropped once there is a day.
        long m = Math.max(0, ms) / 60_000;
        long h = m / 60;
        long d = h / 24;
        if (d > 0) {
            long hh = h % 24;
            return d + (d == 1 ? " day" : " days") + (hh > 0 ? " " + hh + (hh == 1 ? " hour" : " hours") : "");
        }
        if (h > 0) {
            long mm = m % 60;
            return h + (h == 1 ? " hour" : " hours") + (mm > 0 ? " " + mm + (mm == 1 ? " minute" : " minutes") : "");
        }
        return m > 0 ? m + (m == 1 ? " minute" : " minutes") : "less than a minute";
    }

    /** Splits a line at spaces into pieces no longer than {@code max} characters, unless a single word is longer. */
    static List<String> wrap(String text, int max) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // A line is flushed only when it already holds text, so a word longer than max sits
            // alone on its own line. For example, wrap("aa bb cc", 5) gives "aa bb" (exactly 5)
            // and then "cc".
            if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                out.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        if (line.length() > 0) {
            out.add(line.toString());
        }
        return out;
    }

    /** The card's colour: the kind's dye colour (purple by default), paled slightly. */
    public static int tint(ItemStack stack) {
        CompoundTag shown = shown(stack);
        // An unknown or missing colour name gives null here, which falls through to purple.
        DyeColor dye = shown == null ? null : DyeColor.m_41057_(shown.m_128461_("Colour"), null);
        float[] c = (dye == null ? DyeColor.PURPLE : dye).m_41068_();
        // Each channel is moved 15% of the way toward white, so a channel of 0 becomes
        // round(0.15*255)=38. The alpha byte is forced fully opaque.
        int r = Math.round((c[0] + (1 - c[0]) * 0.15f) * 255);
        int g = Math.round((c[1] + (1 - c[1]) * 0.15f) * 255);
        int b = Math.round((c[2] + (1 - c[2]) * 0.15f) * 255);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** The print's colour: darkened on pale colours, lightened on the rest. */
    public static int printTint(ItemStack stack) {
        CompoundTag shown = shown(stack);
        DyeColor dye = shown == null ? null : DyeColor.m_41057_(shown.m_128461_("Colour"), null);
        float[] c = (dye == null ? DyeColor.PURPLE : dye).m_41068_();
        // Colours whose weighted luminance is above 0.78 count as pale. Pale channels are scaled
        // to 80%, and the others are moved 60% toward white, so a channel of 0 becomes 153.
        boolean pale = c[0] * 0.3f + c[1] * 0.59f + c[2] * 0.11f > 0.78f; // plain luminance
        int r = Math.round((pale ? c[0] * 0.8f : c[0] + (1 - c[0]) * 0.6f) * 255);
        int g = Math.round((pale ? c[1] * 0.8f : c[1] + (1 - c[1]) * 0.6f) * 255);
        int b = Math.round((pale ? c[2] * 0.8f : c[2] + (1 - c[2]) * 0.6f) * 255);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** The model value for the kind's mark: 1 for D, 0.5 for C, 0 otherwise. */
    public static float mark(ItemStack stack) {
        CompoundTag shown = shown(stack);
        String m = shown == null ? "" : shown.m_128461_("Mark");
        // Any other mark, including an empty one, gives 0.
        return m.equals("D") ? 1f : m.equals("C") ? 0.5f : 0f;
    }

    @Nullable
    private static CompoundTag shown(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("Shown", Tag.TAG_COMPOUND) ? tag.m_128469_("Shown") : null;
    }
}
