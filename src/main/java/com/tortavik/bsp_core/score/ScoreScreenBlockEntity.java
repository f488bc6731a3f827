package com.tortavik.bsp_core.score;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The settings of a score screen wall, kept on its bottom-left panel (the origin): what it
 * shows and how, set by an admin in the editor ({@code ScoreScreenConfigPacket}), and the VIP
 * board's texts. Clients get them through the block update.
 */
public class ScoreScreenBlockEntity extends BlockEntity {

    /** The VIP board's texts: the message above, the message below, the link key's label and its link. */
    public record VipTexts(String top, String bottom, String label, String link) {
        public static final VipTexts NONE = new VipTexts("", "", "", "");
    }

    /** The VIP board, shown only where a rotation names it. */
    public static final String VIPS = "bsp_core:vips";
    /** How many looks a screen has; looks count from 0. */
    public static final int LOOKS = 4;
    public static final int TEXT_MAX = 80;
    public static final int LABEL_MAX = 24;
    public static final int LINK_MAX = 200;

    private int mode;
    private int layout;
    private int font;
    private int size = 100;
    private int speed = 40;
    private String title = "TOTEMS";
    private String boardId = "";
    private int look;
    private int rotateSeconds = 10;
    private List<String> pages = List.of();
    private VipTexts vip = VipTexts.NONE;

    public ScoreScreenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCORE_SCREEN.get(), pos, state);
    }

    /** What the screen shows; 4 cycles through its pages. */
    public int mode() {
        return mode;
    }

    public int layout() {
        return layout;
    }

    public int font() {
        return font;
    }

    public int size() {
        return size;
    }

    public int speed() {
        return speed;
    }

    public String title() {
        return title;
    }

    public String boardId() {
        return boardId;
    }

    public int look() {
        return look;
    }

    public int rotateSeconds() {
        return rotateSeconds;
    }

    public List<String> pages() {
        return pages;
    }

    public VipTexts vip() {
        return vip;
    }

    /** Sets how the screen shows; the board, look, pages and VIP texts stay. */
    public void configure(int mode, int layout, int font, int size, int speed, String title) {
        configure(mode, layout, font, size, speed, title, boardId, look, rotateSeconds, pages);
    }

    /** Sets every setting but the VIP texts; a look past the last is the last. */
    public void configure(int mode, int layout, int font, int size, int speed, String title,
                          String boardId, int look, int rotateSeconds, List<String> pages) {
        this.mode = mode;
        this.layout = layout;
        this.font = font;
        this.size = size;
        this.speed = speed;
        this.title = title;
        this.boardId = boardId;
        this.look = Math.max(0, Math.min(LOOKS - 1, look));
        this.rotateSeconds = rotateSeconds;
        this.pages = List.copyOf(pages);
        sync();
    }

    /**
     * Sets every setting and the VIP texts, cleaned. Returns whether the link was taken: a link
     * that is no plain web address leaves the old one, while the rest applies either way.
     */
    public boolean configure(int mode, int layout, int font, int size, int speed, String title,
                             String boardId, int look, int rotateSeconds, List<String> pages, VipTexts texts) {
        boolean taken = validLink(texts.link());
        vip = new VipTexts(cleanText(texts.top(), TEXT_MAX), cleanText(texts.bottom(), TEXT_MAX),
                cleanText(texts.label(), LABEL_MAX), taken ? texts.link() : vip.link());
        configure(mode, layout, font, size, speed, title, boardId, look, rotateSeconds, pages);
        return taken;
    }

    /** Whether the board joins a rotation that does not name it: every board but the VIP board. */
    public static boolean inDefaultRotation(String boardId) {
        return !VIPS.equals(boardId);
    }

    /**
     * Whether a link may be the VIP board's: empty, or a plain http or https address of printable
     * ASCII, with a host and no user info, at most {@link #LINK_MAX} long.
     */
    public static boolean validLink(@Nullable String link) {
        if (link == null || link.length() > LINK_MAX) return false;
        if (link.isEmpty()) return true;
        for (char c : link.toCharArray()) {
            if (c <= ' ' || c > '~') return false;
        }
        try {
            URI uri = new URI(link);
            String scheme = uri.getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** The text without control characters or section signs, trimmed, at most {@code max} long. */
    public static String cleanText(@Nullable String text, int max) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && !Character.isISOControl(c)) b.append(c);
        }
        String out = b.toString().trim();
        return out.length() > max ? out.substring(0, max) : out;
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Mode", mode);
        tag.m_128405_("Layout", layout);
        tag.m_128405_("Font", font);
        tag.m_128405_("Size", size);
        tag.m_128405_("Speed", speed);
        tag.m_128359_("Title", title);
        tag.m_128359_("Board", boardId);
        tag.m_128405_("Look", look);
        tag.m_128405_("Rotate", rotateSeconds);
        ListTag list = new ListTag();
        for (String p : pages) list.add(StringTag.m_129297_(p));
        tag.m_128365_("Pages", list);
        tag.m_128359_("VipTop", vip.top());
        tag.m_128359_("VipBottom", vip.bottom());
        tag.m_128359_("VipLabel", vip.label());
        tag.m_128359_("VipLink", vip.link());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        mode = tag.m_128451_("Mode");
        layout = tag.m_128451_("Layout");
        font = tag.m_128451_("Font");
        size = tag.m_128451_("Size");
        speed = tag.m_128451_("Speed");
        title = tag.m_128461_("Title");
        boardId = tag.m_128461_("Board");
        look = Math.max(0, Math.min(LOOKS - 1, tag.m_128451_("Look")));
        rotateSeconds = tag.m_128451_("Rotate");
        List<String> read = new ArrayList<>();
        // 8 is the string tag type.
        for (Tag t : tag.m_128437_("Pages", 8)) read.add(t.m_7916_());
        pages = List.copyOf(read);
        String link = tag.m_128461_("VipLink");
        // A link that is no plain web address is dropped, whoever wrote it into the save.
        vip = new VipTexts(tag.m_128461_("VipTop"), tag.m_128461_("VipBottom"), tag.m_128461_("VipLabel"),
                validLink(link) ? link : "");
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
