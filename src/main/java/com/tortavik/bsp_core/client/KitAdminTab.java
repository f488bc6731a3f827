package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitCondition;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.network.KitAdminPacket;
import com.tortavik.bsp_core.network.KitEditPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The GUI half of the kit editor: a list of kits with the selected kit's
 * rules beside it, and an editor where a kit is named, iconed and filled
 * (items on the left, the browser on the right) and then given its rules
 * below.
 *
 * No backdrop of its own — the host screen draws the frame.
 */
public final class KitAdminTab {

  /** The panel's width. */
  static final int W = 344;
  /**
   * The conditions block grows by a line per condition, and everything below
   * it moves down by {@link #needsExtra}.
   */
  private static final int NEED_Y = 267, NEED_H = 11;
  /**
   * The first condition fits in the base layout, and each further one adds NEED_H; with four
   * conditions this is 15 + 3 * 11 = 48, and editHeight() is 358.
   */
  private static int needsExtra() { return 15 + (KitCondition.values().length - 1) * NEED_H; }
  static int editHeight() { return 310 + needsExtra(); }

  // Panel colours (ARGB); the text colours carry no alpha byte.
  private static final int BG = 0xF010151C, SLOT = 0xFF0C0E12, DIM = 0xFF2A2F3A;
  private static final int VIO = 0xFFB58CFF, TQ = 0xFF19D3B0, BAD = 0xFFD63B2F;
  private static final int GOLD = 0xFFFFD23A;
  private static final int MUTED = 0x9AA3B5, TEXT = 0xE6EAF2, HOVER = 0xFF2A2140, OK = 0x58F29A;

  private static final int LIST_X = 10, LIST_Y = 26, LIST_W = 112, ROW_H = 16, ROWS = 9;
  private static final int DX = 130, KEY_Y = 182, KEY_H = 18;
  private static final int SLOT_X = 8, SLOT_Y = 30, BROWSE_X = 180, BROWSE_Y = 56, BROWSE_COLS = 8, BROWSE_ROWS = 4;
  private static final int SET_Y = 146, EDIT_KEY_Y = 284;
  private static int editKeyY() { return EDIT_KEY_Y + needsExtra(); }
  private static final long CONFIRM_MS = 3000, NOTE_MS = 4000;

  /** What the tab needs from the screen that hosts it. */
  interface Host {
    Font font();
    void addWidget(EditBox w);
    void send(KitEditPacket pkt);
    boolean canEdit();
  }

  private final Host host;

  /** A clickable area recorded while drawing, in screen coordinates. */
  private record Hit(int x, int y, int w, int h, Runnable run) {}
  private final List<Hit> hits = new ArrayList<>();

  // ---------- what came down from the server ----------

  private final List<Kit> kits = new ArrayList<>();
  private List<String> servers = List.of(), ranks = List.of();

  /** Whether the ranks form a promotion ladder, shown as steps instead of chips. */
  private boolean ladder;
  private List<KitAdminPacket.Online> online = List.of();
  private String note = "";
  private long noteUntil;

  /** The draft whose save is awaiting a reply. */
  @Nullable private Kit pendingSave;

  /** When that save was sent; after five seconds without a reply another save is allowed. */
  private long pendingSince;
  /**
   * Save the draft and test the kit the moment its save comes back — one
   * button instead of two, and it cannot try to test a kit that did not save.
   */
  @Nullable private String testAfterSave;
  @Nullable private String selected;
  private int listScroll;
  private boolean giving;
  private String confirm = "";
  private long confirmUntil;

  // ---------- the open editor's own head ----------
  private boolean editing, isNew, pickingIcon;
  @Nullable private Kit draft;

  /**
   * Starts at 1, hours.
   */
  private int cdUnit = 1;

  /** Which value adds on the next ENTER: a server, a grant server, or a rank. */
  private Adding adding = Adding.NONE;
  private enum Adding { NONE, SERVER, GRANT_SERVER, RANK }

  // A query no one can type, so the first frame always rebuilds.
  private String query = "\0", namespace = "";
  private List<Item> found = List.of();
  private List<String> namespaces = List.of();
  private int browseScroll, nsPage;
  @Nullable private Item hovered;

  private EditBox search, nameBox, descBox, priceBox, cdBox, addBox;
  private int left, top;
  private boolean namespaceChanged;

  KitAdminTab(Host host) { this.host = host; }

  /** Mid-edit: the draft is unsaved work the panel must not throw away. */
  boolean editing() { return editing; }

  // ---------- downstream ----------

  /** Replace the list with what arrived — the surviving selection is matched by id. */
  void take(KitAdminPacket msg) {
    kits.clear();
    for (CompoundTag t : msg.kits()) {
      Kit k = Kit.load(t);
      k.missing = t.m_128451_("Missing");
      kits.add(k);
    }
    servers = msg.servers();
    ranks = msg.ranks();
    ladder = msg.ladder();
    online = msg.online();
    if (!msg.note().isEmpty()) {
      // Capture and clear first: any reply settles the outstanding save.
      Kit sent = pendingSave;
      String test = testAfterSave;
      pendingSave = null;
      testAfterSave = null;
      note = msg.note(); // "id_taken"/"stale"/"read_only" arrive as notes
      noteUntil = System.currentTimeMillis() + NOTE_MS;
      if (note.equals("saved") || note.equals("deleted")) {
        if (note.equals("deleted")) selected = null;
        // Only the draft that was actually sent adopts the saved state.
        if (editing && note.equals("saved") && draft != null && draft == sent) {
          isNew = false;
          selected = draft.id;
          // Adopt the server's edit stamp for the saved kit.
          for (Kit k : kits) if (k.id.equals(draft.id)) draft.edited = k.edited;
          // Test only once the kit is saved.
          if (test != null && test.equals(draft.id))
            host.send(KitEditPacket.of(KitEditPacket.Action.TEST, test));
        }
        // Any "deleted" reply closes the editor, whichever kit was open.
        if (note.equals("deleted")) closeEditor();
      }
    }
    // After a delete, or on the first list, the top kit is selected.
    if (selected == null && !kits.isEmpty()) selected = kits.get(0).id;
  }

  void refresh() { host.send(KitEditPacket.refresh()); }

  @Nullable private Kit selectedKit() {
    for (Kit k : kits) if (k.id.equals(selected)) return k;
    return null;
  }

  // ---------- geometry ----------

  /** Creates the fields, keeping any text they already had. */
  void init(int left, int top) {
    this.left = left;
    this.top = top;
    Font f = host.font();
    // The fields are built anew on each call, so their text is read out first and given back to
    // the new boxes.
    String q = search == null ? "" : search.m_94155_();
    String n = nameBox == null ? "" : nameBox.m_94155_();
    String d = descBox == null ? "" : descBox.m_94155_();
    String p = priceBox == null ? "" : priceBox.m_94155_();
    String c = cdBox == null ? "" : cdBox.m_94155_();
    String a = addBox == null ? "" : addBox.m_94155_();
    search = box(f, 0, 0, 152, 64, tr("search_hint"), q);
    search.m_94151_(s -> browseScroll = 0);
    nameBox = box(f, 0, 0, 88, 24, tr("name"), n);
    descBox = box(f, 0, 0, 272, 80, tr("describe"), d);
    priceBox = box(f, 0, 0, 42, 9, Component.m_237113_("0"), p);
    // Nine digits at most, so Long.parseLong in readDraft cannot overflow, and an empty box reads
    // as zero.
    priceBox.m_94153_(s -> s.matches("\\d{0,9}"));
    cdBox = box(f, 0, 0, 22, 3, Component.m_237113_("1"), c);
    // Three digits at most: the largest cooldown is 999 days, 86,313,600 seconds.
    cdBox.m_94153_(s -> s.matches("\\d{0,3}"));
    addBox = box(f, left, top, 60, 32, tr("v.add_hint"), a);
    place(left, top);
    // Fields start hidden; they show only once the editor opens.
    setVisible(false);
  }

  private void place(int left, int top) {
    // 2px in from the inset's edge so the glyph never scrapes the bezel.
    search.m_264152_(left + BROWSE_X + 2, top + 31);
    nameBox.m_264152_(left + 58, top + SET_Y + 4);
    descBox.m_264152_(left + 58, top + SET_Y + 19);
    priceBox.m_264152_(left + 58, top + SET_Y + 79);
    cdBox.m_264152_(left + 236, top + SET_Y + 64);
  }

  private EditBox box(Font f, int x, int y, int w, int max, Component hint, String value) {
    EditBox b = new EditBox(f, x, y, w, 10, hint);
    b.m_94199_(max);
    b.m_94182_(false);
    b.m_257771_(hint.m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
    b.m_94144_(value);
    host.addWidget(b);
    return b;
  }

  /** Hidden fields also lose focus. */
  void setVisible(boolean on) {
    boolean e = on && editing;
    for (EditBox b : new EditBox[] { search, nameBox, descBox, priceBox, cdBox }) {
      if (b == null) continue;
      b.f_93624_ = e;
      b.f_93623_ = e;
      if (!e) b.m_93692_(false);
    }
    if (addBox != null) {
      // The add-box shows only while a value is being added.
      addBox.f_93624_ = e && adding != Adding.NONE;
      addBox.f_93623_ = addBox.f_93624_;
      if (!addBox.f_93624_) addBox.m_93692_(false);
    }
  }

  // ---------- the editor ----------

  private void openEditor(@Nullable Kit kit) {
    isNew = kit == null;
    draft = kit == null ? new Kit("", tr("new_name").getString(), System.currentTimeMillis()) : kit.copy();
    // The placeholder name is cleared so the title falls back to the new-kit text until something
    // is typed.
    if (isNew) draft.name = "";
    editing = true;
    pickingIcon = false;
    adding = Adding.NONE;
    confirm = "";
    nameBox.m_94144_(draft.name);
    descBox.m_94144_(draft.description);
    // A zero price shows an empty box under the "0" hint, and reads back as zero.
    priceBox.m_94144_(draft.price > 0 ? Long.toString(draft.price) : "");
    // The biggest unit that divides cleanly — 120s opens as "every 2 min".
    long cd = draft.cooldownSeconds;
    // cdUnit indexes the units row: 0 minutes, 1 hours, 2 days. 172800 opens as 2 days, 7200 as 2
    // hours, 300 as 5 minutes; zero or less opens as 1 minute.
    cdUnit = cd > 0 && cd % 86400 == 0 ? 2 : cd > 0 && cd % 3600 == 0 ? 1 : 0;
    long n = cd <= 0 ? 1 : cd / (cdUnit == 2 ? 86400 : cdUnit == 1 ? 3600 : 60);
    cdBox.m_94144_(Long.toString(Math.max(1, n)));
    setVisible(true);
    if (isNew) nameBox.m_93692_(true); // the obvious first thing to type
  }

  private void closeEditor() {
    editing = false;
    draft = null;
    adding = Adding.NONE;
    pickingIcon = false;
    setVisible(false);
  }

  /** The draft with the open fields folded in. */
  private Kit readDraft() {
    Kit d = draft;
    d.name = nameBox.m_94155_().trim();
    d.description = descBox.m_94155_().trim();
    d.price = priceBox.m_94155_().isEmpty() ? 0 : Long.parseLong(priceBox.m_94155_());
    long n = cdBox.m_94155_().isEmpty() ? 0 : Long.parseLong(cdBox.m_94155_());
    // A once-only kit always saves a zero cooldown. An empty count also gives zero; e.g. "3" with
    // cdUnit 1 saves 10800 seconds.
    d.cooldownSeconds = d.once ? 0 : n * (cdUnit == 2 ? 86400 : cdUnit == 1 ? 3600 : 60);
    // Every Kit field must be copied across here, or a new kit's first save silently drops it. The
    // item list gets the same stack objects, not copies.
    if (isNew) {
      // A new kit takes its id from the typed name.
      Kit withId = new Kit(slug(d.name), d.name, d.createdMs);
      withId.description = d.description;
      withId.icon = d.icon;
      withId.items.addAll(d.items);
      withId.inBrowser = d.inBrowser;
      withId.once = d.once;
      withId.cooldownSeconds = d.cooldownSeconds;
      withId.price = d.price;
      withId.ranks.addAll(d.ranks);
      withId.servers.addAll(d.servers);
      withId.grant = d.grant;
      withId.grantServers.addAll(d.grantServers);
      withId.enabled = d.enabled;
      withId.conditions.addAll(d.conditions);
      draft = withId;
      return withId;
    }
    return d;
  }

  /** The id a new kit gets from its name. */
  static String slug(String name) {
    // "Iron Set!" gives "iron_set": runs of anything outside a-z0-9 become one underscore, and
    // underscores at either end are trimmed. Names of one character or none get a "kit_" prefix,
    // so "A" gives "kit_a".
    String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    // Ids are capped at 24 characters, so two long names sharing a start give the same id.
    if (s.length() > 24) s = s.substring(0, 24);
    return s.length() < 2 ? "kit_" + s : s;
  }

  private void save() {
    // One save at a time, unless the last reply is more than five seconds late.
    long now = System.currentTimeMillis();
    // A reply that never arrives blocks saving for no more than five seconds.
    if (pendingSave != null && now - pendingSince < 5000L) return;
    Kit d = readDraft();
    // Must be set after readDraft, which swaps in a new Kit object for a new kit; take() matches
    // the reply by identity, so holding the old object would mean a saved new kit never leaves
    // isNew or runs its pending test.
    pendingSave = draft;
    pendingSince = now;
    host.send(KitEditPacket.save(d.save(), isNew));
  }

  // ---------- slots ----------

  /**
   * Adds a stack, merging into matching stacks first — or, while an icon is
   * being picked, makes it the icon.
   */
  private void addToDraft(ItemStack stack) {
    if (draft == null || stack.m_41619_()) return;
    // The icon is always a one-count stack.
    if (pickingIcon) { draft.icon = stack.m_255036_(1); pickingIcon = false; return; }
    // The merges below shrink s, leaving the passed stack as it was.
    ItemStack s = stack.m_41777_();
    for (ItemStack have : draft.items) {
      // First tops up matching stacks already in the kit, up to their max size.
      if (ItemStack.m_150942_(have, s) && have.m_41613_() < have.m_41741_()) {
        int move = Math.min(s.m_41613_(), have.m_41741_() - have.m_41613_());
        have.m_41769_(move);
        s.m_41774_(move);
        if (s.m_41619_()) return;
      }
    }
    // The rest goes in as new stacks of at most one max stack each, until the kit holds
    // Kits.maxItems() stacks; anything left over is dropped. 100 of a 64-stack item into an empty
    // kit gives 64 and 36.
    while (!s.m_41619_() && draft.items.size() < Kits.maxItems()) {
      ItemStack placed = s.m_255036_(Math.min(s.m_41613_(), s.m_41741_()));
      draft.items.add(placed);
      s.m_41774_(placed.m_41613_());
    }
  }

  // ---------- the browser ----------

  private List<Item> results() {
    String q = search.m_94155_().trim().toLowerCase(Locale.ROOT);
    // Cached: the registry is walked again only when the trimmed, lowercased query or the
    // namespace changes.
    if (q.equals(query) && found != null && !namespaceChanged) return found;
    query = q;
    namespaceChanged = false;
    List<Item> out = new ArrayList<>();
    for (Item it : ForgeRegistries.ITEMS) {
      if (it == Items.f_41852_) continue;
      ResourceLocation id = ForgeRegistries.ITEMS.getKey(it);
      if (id == null || !namespace.isEmpty() && !id.m_135827_().equals(namespace)) continue;
      // Matches on the registry id or the display name, both lowercased.
      if (q.isEmpty() || id.toString().contains(q)
          || new ItemStack(it).m_41786_().getString().toLowerCase(Locale.ROOT).contains(q)) {
        out.add(it);
        // Results are capped at 2000 items.
        if (out.size() >= 2000) break;
      }
    }
    found = out;
    return out;
  }

  private List<String> namespaces() {
    // Built once: sorted, with "minecraft" and "bsp_core" moved to the front when present.
    if (namespaces.isEmpty()) {
      TreeSet<String> set = new TreeSet<>();
      for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) set.add(id.m_135827_());
      List<String> out = new ArrayList<>();
      if (set.remove("minecraft")) out.add("minecraft");
      if (set.remove("bsp_core")) out.add("bsp_core");
      out.addAll(set);
      namespaces = out;
    }
    return namespaces;
  }

  // ---------- input ----------

  boolean mouseClicked(double mx, double my, int button) {
    // Walks backwards so the area recorded last, which was drawn on top, wins the click.
    for (int i = hits.size() - 1; i >= 0; i--) {
      Hit h = hits.get(i);
      if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
        h.run.run();
        return true;
      }
    }
    return false;
  }

  boolean mouseScrolled(double mx, double my, double delta) {
    // Only the sign counts, so one notch moves one row or one count whatever the delta's size.
    int step = (int) Math.signum(delta);
    if (!editing) {
      listScroll = Mth.m_14045_(listScroll - step, 0, Math.max(0, kits.size() - ROWS));
      return true;
    }
    // The grid first — the wheel sets the counts of the 36 slots.
    if (draft != null && over(mx, my, left + SLOT_X, top + SLOT_Y, 9 * 18, 4 * 18)) {
      int col = (int) ((mx - left - SLOT_X) / 18), row = (int) ((my - top - SLOT_Y) / 18);
      int index = row * 9 + col;
      // Empty slots take the scroll without doing anything.
      if (index < draft.items.size()) {
        ItemStack s = draft.items.get(index);
        // Shift strides by 8, the same modifier the add clicks listen to.
        int by = Screen.m_96638_() ? 8 : 1;
        // Counts stay between 1 and the stack's max size, so scrolling never empties a slot.
        s.m_41764_(Mth.m_14045_(s.m_41613_() + step * by, 1, s.m_41741_()));
      }
      return true;
    }
    if (over(mx, my, left + BROWSE_X, top + BROWSE_Y, BROWSE_COLS * 18 + 6, BROWSE_ROWS * 18)) {
      int total = (results().size() + BROWSE_COLS - 1) / BROWSE_COLS;
      browseScroll = Mth.m_14045_(browseScroll - step, 0, Math.max(0, total - BROWSE_ROWS));
      return true;
    }
    return false;
  }

  boolean keyPressed(int key, int scan, int mods) {
    if (!editing) return false;
    // ENTER commits a pending add, or leaves the focused field.
    if (key == 257 || key == 335) {
      if (addBox.m_93696_() && adding != Adding.NONE) {
        // Values are trimmed and lowercased; an empty value adds nothing, and a value already
        // listed is not added twice.
        String v = addBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (!v.isEmpty() && draft != null) {
          List<String> into = adding == Adding.RANK ? draft.ranks
              : adding == Adding.SERVER ? draft.servers : draft.grantServers;
          if (!into.contains(v)) into.add(v);
        }
        addBox.m_94144_("");
        adding = Adding.NONE;
        // Re-applied so the add-box hides now that adding is NONE.
        setVisible(true);
        return true;
      }
      // Only the first focused field loses focus; with none focused, ENTER is passed on.
      for (EditBox b : new EditBox[] { nameBox, descBox, priceBox, cdBox, search }) {
        if (b.m_93696_()) { b.m_93692_(false); return true; }
      }
    }
    return false;
  }

  private static boolean over(double mx, double my, int x, int y, int w, int h) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  // ---------- confirmation ----------

  private boolean confirmed(String id) {
    long now = System.currentTimeMillis();
    // A second press within CONFIRM_MS of the first confirms and disarms; otherwise this press
    // arms, and pressing a different id re-arms for that one.
    if (confirm.equals(id) && now < confirmUntil) { confirm = ""; return true; }
    confirm = id;
    confirmUntil = now + CONFIRM_MS;
    return false;
  }

  /** Whether this key is currently armed — {@link #confirmed} consumes on the second press. */
  private boolean arming(String id) {
    // Reads without consuming, so the label can show "sure" while armed.
    return confirm.equals(id) && System.currentTimeMillis() < confirmUntil;
  }

  // ---------- drawing ----------

  private static Component tr(String key, Object... args) {
    return Component.m_237110_("gui.bsp_core.kit." + key, args);
  }

  /** Text at three-quarter size. */
  private void small(GuiGraphics g, Component text, int x, int y, int colour) {
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(x, y, 0);
    g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
    g.m_280614_(host.font(), text, 0, 0, colour, false);
    g.m_280168_().m_85849_();
  }

  private int smallWidth(Component text) {
    return Math.round(host.font().m_92852_(text) * 0.75f);
  }

  /**
   * A key: a coloured rim around a slate face that lights on hover, with a
   * centred label; grey and unclickable while disabled.
   */
  private void key(GuiGraphics g, int x, int y, int w, int h, Component label, boolean enabled,
      int colour, int mx, int my, Runnable run) {
    boolean hover = enabled && over(mx, my, x, y, w, h);
    g.m_280509_(x, y, x + w, y + h, enabled ? colour : DIM);
    g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? HOVER : SLOT);
    // Alpha is stripped because text colours carry none.
    int c = enabled ? colour & 0xFFFFFF : 0x6B7385;
    // Keys under 14 pixels tall, like the 13-pixel fill keys, get three-quarter text.
    if (h < 14) {
      // Short keys get the small text.
      small(g, label, x + w / 2 - smallWidth(label) / 2, y + (h - 6) / 2, c);
    } else {
      g.m_280614_(host.font(), label, x + w / 2 - host.font().m_92852_(label) / 2, y + (h - 8) / 2, c, false);
    }
    // A disabled key is drawn but records no area, so it cannot be clicked.
    if (enabled) hits.add(new Hit(x, y, w, h, run));
  }

  /** Rules read as chips — bright when on. Returns the width taken, gap included. */
  private int chip(GuiGraphics g, int x, int y, Component label, boolean on, boolean enabled,
      int mx, int my, Runnable run) {
    int w = smallWidth(label) + 8, h = 11;
    boolean hover = enabled && over(mx, my, x, y, w, h);
    g.m_280509_(x, y, x + w, y + h, on ? VIO : hover ? 0xFF9AA3B5 : DIM);
    g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, on ? HOVER : SLOT);
    small(g, label, x + 4, y + 3, on ? 0xB58CFF : enabled ? TEXT : 0x6B7385);
    if (enabled) hits.add(new Hit(x, y, w, h, run));
    // The 3 is the gap before the next chip.
    return w + 3;
  }

  /** A sunken well: dark rim over slate. */
  private void inset(GuiGraphics g, int x, int y, int w, int h) {
    g.m_280509_(x, y, x + w, y + h, DIM);
    g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, SLOT);
  }

  private void slot(GuiGraphics g, int x, int y, boolean hover) {
    g.m_280509_(x, y, x + 18, y + 18, DIM);
    g.m_280509_(x + 1, y + 1, x + 17, y + 17, hover ? HOVER : SLOT);
  }

  private String ruleLine(Kit k) {
    String given = switch (k.grant) {
      case NONE -> tr("v.never").getString();
      case NETWORK -> tr("v.network").getString();
      case SERVERS -> "first join \u00B7 " + (k.grantServers.isEmpty()
          ? tr("v.every_server").getString() : String.join(" ", k.grantServers));
    };
    String take = k.once ? tr("v.once").getString()
        : k.cooldownSeconds > 0 ? tr("v.every").getString() + " " + Kits.span(k.cooldownSeconds)
        : "any time";
    return tr("given").getString() + " " + given
        + "   " + tr("take").getString() + " " + take
        + "   " + tr("browser").getString() + " " + tr(k.inBrowser ? "v.shown" : "v.hidden").getString();
  }

  private String ruleLine2(Kit k) {
    return tr("ranks").getString() + " " + (k.ranks.isEmpty() ? tr("v.anyone").getString() : String.join(", ", k.ranks))
        + "   " + tr("servers").getString() + " " + (k.servers.isEmpty() ? tr("v.everywhere").getString() : String.join(", ", k.servers))
        + "   " + tr("price").getString() + " " + (k.price > 0 ? BspBank.format(k.price) : tr("v.free").getString());
  }

  Component title() {
    return editing && draft != null
        ? tr("title", isNew ? (nameBox.m_94155_().isEmpty() ? tr("new_name").getString()
            : nameBox.m_94155_()) : draft.name)
        : Component.m_237119_();
  }

  // ---------- layout ----------

  void render(GuiGraphics g, int x, int y, int mx, int my) {
    // Click areas are rebuilt every frame, so a click only reaches what the last frame drew.
    hits.clear();
    // When the frame moves, the fields move with it before anything is drawn.
    if (x != left || y != top) place(x, y);
    left = x;
    top = y;
    if (editing && draft != null) editor(g, x, y, mx, my);
    else list(g, x, y, mx, my);
    if (!note.isEmpty() && System.currentTimeMillis() < noteUntil) {
      Component n = tr("note." + note);
      // The note sits 10 pixels above whichever key row is showing; the failure notes are drawn in
      // red.
      small(g, n, x + W - 10 - smallWidth(n), y + (editing ? editKeyY() : KEY_Y) - 10,
          note.equals("refused") || note.equals("id_taken") || note.equals("read_only") || note.equals("stale") ? 0xFF8F86 : OK);
    }
  }

  private void list(GuiGraphics g, int x, int y, int mx, int my) {
    boolean edit = host.canEdit();
    Font f = host.font();
    // The list may have shrunk since the last scroll, so the offset is clamped again each frame.
    listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, kits.size() - ROWS));
    Kit sel = selectedKit();

    inset(g, x + LIST_X, y + LIST_Y, LIST_W, ROWS * ROW_H + 2);
    for (int i = 0; i < ROWS && i + listScroll < kits.size(); i++) {
      Kit k = kits.get(i + listScroll);
      int ry = y + LIST_Y + 1 + i * ROW_H;
      boolean on = k == sel, hover = over(mx, my, x + LIST_X, ry, LIST_W, ROW_H);
      if (on || hover) g.m_280509_(x + LIST_X + 1, ry, x + LIST_X + LIST_W - 1, ry + ROW_H, on ? 0xFF1B2230 : DIM);
      if (on) g.m_280509_(x + LIST_X + 1, ry, x + LIST_X + 3, ry + ROW_H, VIO);
      ItemStack icon = k.iconOrFirst();
      if (!icon.m_41619_()) g.m_280480_(icon, x + LIST_X + 5, ry);
      g.m_280056_(f, f.m_92834_(k.name, LIST_W - 30), x + LIST_X + 24, ry + 4,
          k.enabled ? TEXT : MUTED, false);
      if (!k.enabled) small(g, tr("v.off"), x + LIST_X + LIST_W - 6 - smallWidth(tr("v.off")), ry + 5, 0xFF8F86);
      Kit pick = k;
      // Picking another row also closes the give list and disarms delete, so an armed delete never
      // carries to another kit.
      hits.add(new Hit(x + LIST_X, ry, LIST_W, ROW_H, () -> { selected = pick.id; giving = false; confirm = ""; }));
    }
    if (kits.size() > ROWS) {
      // With 18 kits the track is 144 pixels, the knob 72, and each scroll step moves it 72 / 9 =
      // 8 pixels; the knob is never under 8 pixels.
      int track = ROWS * ROW_H, knob = Math.max(8, track * ROWS / kits.size());
      int ky = (track - knob) * listScroll / (kits.size() - ROWS);
      g.m_280509_(x + LIST_X + LIST_W + 2, y + LIST_Y + ky, x + LIST_X + LIST_W + 4, y + LIST_Y + ky + knob, DIM);
    }
    int taken = 0;
    for (Kit k : kits) taken += k.taken;
    small(g, kits.isEmpty() ? tr("none") : tr("count", kits.size(), taken), x + LIST_X, y + LIST_Y + ROWS * ROW_H + 5, MUTED);

    inset(g, x + DX, y + LIST_Y, W - DX - 10, ROWS * ROW_H + 2);
    if (sel == null) {
      small(g, tr("pick"), x + DX + 6, y + LIST_Y + 6, MUTED);
    } else if (giving) {
      g.m_280614_(f, tr("give_who", sel.name), x + DX + 6, y + LIST_Y + 6, 0xB58CFF, false);
      int cx = x + DX + 6, cy = y + LIST_Y + 22;
      if (online.isEmpty()) small(g, tr("nobody_online"), cx, cy, MUTED);
      for (KitAdminPacket.Online o : online) {
        Component name = Component.m_237113_(o.name());
        int w = smallWidth(name) + 8;
        if (cx + w > x + W - 14) { cx = x + DX + 6; cy += 14; }
        KitAdminPacket.Online who = o;
        cx += chip(g, cx, cy, name, false, edit, mx, my, () -> {
          host.send(KitEditPacket.give(sel.id, who.id()));
          giving = false;
        });
      }
    } else {
      g.m_280056_(f, f.m_92834_(sel.name, W - DX - 20), x + DX + 6, y + LIST_Y + 5, 0xB58CFF, false);
      small(g, Component.m_237113_(f.m_92834_(sel.description, 258)), x + DX + 6, y + LIST_Y + 16, MUTED);
      int gx = x + DX + 6, gy = y + LIST_Y + 26;
      // Two rows of nine at most; the rest show as a "+n" count.
      for (int i = 0; i < Math.min(18, sel.items.size()); i++) {
        int sx = gx + (i % 9) * 18, sy = gy + (i / 9) * 18;
        slot(g, sx, sy, false);
        g.m_280480_(sel.items.get(i), sx + 1, sy + 1);
        g.m_280370_(f, sel.items.get(i), sx + 1, sy + 1);
      }
      if (sel.items.size() > 18) small(g, Component.m_237113_("+" + (sel.items.size() - 18)), gx + 18 * 9 + 3, gy + 24, MUTED);
      // The rules, cut to fit.
      int ruleW = 256;
      small(g, Component.m_237113_(CashMachine.cut(f, ruleLine(sel), ruleW)), x + DX + 6, gy + 40, TEXT);
      small(g, Component.m_237113_(CashMachine.cut(f, ruleLine2(sel), ruleW)), x + DX + 6, gy + 50, TEXT);
      int ty = gy + 64;
      if (!sel.conditions.isEmpty()) {
        List<String> needs = new ArrayList<>();
        for (String key : sel.conditions) {
          KitCondition c = KitCondition.of(key);
          needs.add(c == null ? key : tr("cond_short." + c.key).getString());
        }
        small(g, Component.m_237113_(CashMachine.cut(f,
            tr("needs").getString() + " " + String.join(", ", needs), ruleW)), x + DX + 6, gy + 60, TEXT);
        ty = gy + 72;
      }
      small(g, sel.lastTakenBy.isEmpty() ? tr("taken", sel.taken)
          : tr("taken_last", sel.taken, sel.lastTakenBy), x + DX + 6, ty, MUTED);
      // Status in the detail pane too, not only on the row.
      int cy = y + LIST_Y + ROWS * ROW_H - 12;
      chip(g, x + DX + 6, cy, tr(sel.enabled ? "enabled" : "v.off"), sel.enabled, false, mx, my, () -> { });
      if (sel.missing > 0)
        small(g, tr("missing", sel.missing), x + DX + 6 + smallWidth(tr(sel.enabled ? "enabled" : "v.off")) + 14, cy + 3, 0xFF8F86);
    }

    // The keys along the bottom.
    int kw = 62;
    key(g, x + LIST_X, y + KEY_Y, kw, KEY_H, tr("k.new"), edit, VIO, mx, my, () -> openEditor(null));
    key(g, x + LIST_X + kw + 4, y + KEY_Y, kw, KEY_H, tr("k.edit"), edit && sel != null, TQ,
        mx, my, () -> openEditor(sel));
    key(g, x + LIST_X + 2 * (kw + 4), y + KEY_Y, kw, KEY_H, tr("k.give"), edit && sel != null, TQ,
        mx, my, () -> giving = !giving);
    // Shares the "delete" confirm key with the editor's delete key.
    key(g, x + LIST_X + 3 * (kw + 4) + 4, y + KEY_Y, kw, KEY_H, tr(arming("delete") ? "k.sure" : "k.delete"),
        edit && sel != null, BAD, mx, my, () -> {
          if (sel != null && confirmed("delete")) host.send(KitEditPacket.of(KitEditPacket.Action.DELETE, sel.id));
        });
  }

  private void editor(GuiGraphics g, int x, int y, int mx, int my) {
    Kit d = draft;
    Font f = host.font();
    boolean edit = host.canEdit();

    // The kit's 36 slots: a click removes the stack, or picks it as the icon.
    small(g, tr("items_of", d.items.size(), Kits.maxItems()), x + 8, y + 22, MUTED);
    for (int i = 0; i < 9 * 4; i++) {
      int sx = x + SLOT_X + (i % 9) * 18, sy = y + SLOT_Y + (i / 9) * 18;
      boolean hover = over(mx, my, sx, sy, 18, 18);
      slot(g, sx, sy, hover && i < d.items.size());
      if (i < d.items.size()) {
        ItemStack s = d.items.get(i);
        g.m_280480_(s, sx + 1, sy + 1);
        g.m_280370_(f, s, sx + 1, sy + 1);
        int index = i;
        hits.add(new Hit(sx, sy, 18, 18, () -> {
          // While an icon is being picked, a click copies one of that stack as the icon instead of
          // removing it.
          if (pickingIcon) { d.icon = d.items.get(index).m_255036_(1); pickingIcon = false; }
          else d.items.remove(index);
        }));
      }
    }
    small(g, pickingIcon ? tr("pick_icon") : tr("slot_hint"), x + SLOT_X, y + SLOT_Y + 4 * 18 + 3,
        pickingIcon ? 0xFFD23A : MUTED);
    // The two quick ways to fill a kit: the held stack, or the whole inventory.
    key(g, x + SLOT_X, y + 113, 79, 13, tr("k.from_hand"), edit, TQ, mx, my,
        () -> {
          Minecraft mc = Minecraft.m_91087_();
          if (mc.f_91074_ != null) addToDraft(mc.f_91074_.m_21205_());
        });
    key(g, x + SLOT_X + 83, y + 113, 79, 13, tr("k.from_inventory"), edit, TQ, mx, my,
        () -> {
          Minecraft mc = Minecraft.m_91087_();
          if (mc.f_91074_ != null) {
            // The kit is emptied first, then refilled through addToDraft, so equal stacks merge
            // and filling stops at the item cap.
            d.items.clear();
            for (ItemStack s1 : mc.f_91074_.m_150109_().f_35974_) {
              if (!s1.m_41619_()) addToDraft(s1);
            }
          }
        });

    // The item browser: a search field, namespace chips, then a scrolling grid.
    small(g, tr("add_items"), x + BROWSE_X, y + BROWSE_Y - 34, MUTED);
    inset(g, x + BROWSE_X, y + BROWSE_Y - 27, BROWSE_COLS * 18 + 12, 12);
    int cx = x + BROWSE_X, cy = y + BROWSE_Y - 13;
    List<String> ns = namespaces();
    cx += chip(g, cx, cy, Component.m_237113_("all"), namespace.isEmpty(), true, mx, my, () -> setNamespace(""));
    // Up to four namespaces per page, fewer if they pass the 140-pixel row.
    int start = nsPage;
    int end = start;
    for (int i = start, perPage = 0; i < ns.size() && perPage < 4; perPage++, i++) {
      String n = ns.get(i);
      Component label = Component.m_237113_(n.length() > 10 ? n.substring(0, 9) + "\u2026" : n);
      int w = smallWidth(label) + 11;
      if (cx + w > x + BROWSE_X + 140) break;
      cx += chip(g, cx, cy, label, namespace.equals(n), true, mx, my, () -> setNamespace(n));
      end = i + 1;
    }
    int next = end;
    if (start > 0 || end < ns.size()) chip(g, x + BROWSE_X + BROWSE_COLS * 18, cy, Component.m_237113_("\u203A"), false, true, mx, my,
        () -> nsPage = (next >= ns.size()) ? 0 : next);

    List<Item> items = results();
    int total = (items.size() + BROWSE_COLS - 1) / BROWSE_COLS;
    browseScroll = Mth.m_14045_(browseScroll, 0, Math.max(0, total - BROWSE_ROWS));
    hovered = null;
    for (int i = 0; i < BROWSE_COLS * BROWSE_ROWS; i++) {
      int index = i + browseScroll * BROWSE_COLS;
      int sx = x + BROWSE_X + (i % BROWSE_COLS) * 18, sy = y + BROWSE_Y + (i / BROWSE_COLS) * 18;
      boolean has = index < items.size();
      boolean hover = has && over(mx, my, sx, sy, 18, 18);
      slot(g, sx, sy, hover);
      if (has) {
        Item item = items.get(index);
        ItemStack stack = new ItemStack(item);
        g.m_280480_(stack, sx + 1, sy + 1);
        if (hover) hovered = item;
        hits.add(new Hit(sx, sy, 18, 18, () -> addToDraft(new ItemStack(item,
            pickingIcon ? 1 : (Screen.m_96638_() ? stack.m_41741_() : 1)))));
      }
    }
    if (total > BROWSE_ROWS) {
      int track = BROWSE_ROWS * 18, knob = Math.max(8, track * BROWSE_ROWS / total);
      int ky = (track - knob) * browseScroll / (total - BROWSE_ROWS);
      g.m_280509_(x + BROWSE_X + BROWSE_COLS * 18 + 2, y + BROWSE_Y + ky,
          x + BROWSE_X + BROWSE_COLS * 18 + 4, y + BROWSE_Y + ky + knob, 0xFF9AA3B5);
    }
    if (items.isEmpty()) small(g, tr("no_match"), x + BROWSE_X + 4, y + BROWSE_Y + 6, MUTED);
    if (hovered != null) {
      ResourceLocation id = ForgeRegistries.ITEMS.getKey(hovered);
      String line = new ItemStack(hovered).m_41786_().getString() + " \u00B7 " + id;
      small(g, Component.m_237113_(f.m_92834_(line, 204)), x + BROWSE_X, y + BROWSE_Y + BROWSE_ROWS * 18 + 3, TEXT);
    } else {
      small(g, tr("browse_hint"), x + BROWSE_X, y + BROWSE_Y + BROWSE_ROWS * 18 + 3, MUTED);
    }

    // ---- ITEMS ----
    // The settings panel.
    inset(g, x + 8, y + SET_Y, W - 16, 130 + needsExtra());
    int lx = x + 14;
    small(g, tr("name"), lx, y + SET_Y + 5, MUTED);
    inset(g, x + 56, y + SET_Y + 2, 92, 12);
    if (isNew) small(g, Component.m_237113_(CashMachine.cut(f, slug(nameBox.m_94155_()), 58)),
        x + 152, y + SET_Y + 5, 0x6B7385);
    small(g, tr("icon"), x + 200, y + SET_Y + 5, MUTED);
    // The chosen icon is drawn after its chips.
    cx = x + 226;
    cx += chip(g, cx, y + SET_Y + 2, tr("v.first_slot"), d.icon.m_41619_() && !pickingIcon, edit, mx, my, () -> {
      d.icon = ItemStack.f_41583_;
      pickingIcon = false;
    });
    cx += chip(g, cx, y + SET_Y + 2, tr("v.pick"), pickingIcon, edit, mx, my, () -> pickingIcon = !pickingIcon);
    if (!d.icon.m_41619_()) g.m_280480_(d.icon, cx + 2, y + SET_Y);

    small(g, tr("describe"), lx, y + SET_Y + 20, MUTED);
    inset(g, x + 56, y + SET_Y + 17, 276, 12);

    // ---- RULES ----
    small(g, tr("given"), lx, y + SET_Y + 35, MUTED);
    cx = x + 56;
    cx += chip(g, cx, y + SET_Y + 32, tr("v.never"), d.grant == Kit.Grant.NONE, edit, mx, my, () -> d.grant = Kit.Grant.NONE);
    cx += chip(g, cx, y + SET_Y + 32, tr("v.network"), d.grant == Kit.Grant.NETWORK, edit, mx, my, () -> d.grant = Kit.Grant.NETWORK);
    chip(g, cx, y + SET_Y + 32, tr("v.servers"), d.grant == Kit.Grant.SERVERS, edit, mx, my, () -> d.grant = Kit.Grant.SERVERS);

    small(g, tr("grant_on"), lx, y + SET_Y + 50, d.grant == Kit.Grant.SERVERS ? MUTED : 0x4A5160);
    if (d.grant == Kit.Grant.SERVERS)
      chips(g, x + 56, y + SET_Y + 47, tr("v.every_server"), d.grantServers, servers, Adding.GRANT_SERVER, edit, mx, my);

    small(g, tr("browser"), lx, y + SET_Y + 65, MUTED);
    cx = x + 56;
    cx += chip(g, cx, y + SET_Y + 62, tr("v.shown"), d.inBrowser, edit, mx, my, () -> d.inBrowser = true);
    chip(g, cx, y + SET_Y + 62, tr("v.hidden"), !d.inBrowser, edit, mx, my, () -> d.inBrowser = false);

    small(g, tr("take"), x + 150, y + SET_Y + 65, MUTED);
    cx = x + 172;
    cx += chip(g, cx, y + SET_Y + 62, tr("v.once"), d.once, edit, mx, my, () -> d.once = true);
    chip(g, cx, y + SET_Y + 62, tr("v.every"), !d.once, edit, mx, my, () -> d.once = false);
    inset(g, x + 234, y + SET_Y + 62, 26, 12);
    // Set every frame from once, so the count field hides while the kit is once-only.
    cdBox.f_93624_ = cdBox.f_93623_ = !d.once;
    cx = x + 264;
    // The order must match cdUnit: 0 minutes, 1 hours, 2 days, as in openEditor and readDraft.
    String[] units = { "v.min", "v.h", "v.d" };
    for (int u = 0; u < units.length; u++) {
      int unit = u;
      cx += chip(g, cx, y + SET_Y + 62, tr(units[u]), !d.once && cdUnit == u, edit && !d.once, mx, my, () -> cdUnit = unit);
    }

    small(g, tr("price"), lx, y + SET_Y + 80, MUTED);
    inset(g, x + 56, y + SET_Y + 77, 46, 12);
    small(g, tr("v.pieces"), x + 106, y + SET_Y + 80, MUTED);

    small(g, tr("servers"), x + 150, y + SET_Y + 80, MUTED);
    chips(g, x + 190, y + SET_Y + 77, tr("v.everywhere"), d.servers, servers, Adding.SERVER, edit, mx, my);

    small(g, tr("ranks"), lx, y + SET_Y + 100, MUTED);
    // With a ladder loaded, a rank is picked as a step and everything after
    // it; otherwise ranks are toggled as chips.
    if (ladder && !ranks.isEmpty()) ladder(g, x + 56, y + SET_Y + 92, d, edit, mx, my);
    else chips(g, x + 56, y + SET_Y + 97, tr("v.anyone"), d.ranks, ranks, Adding.RANK, edit, mx, my);

    // ---- ELIGIBILITY ----
    // One checkbox line per condition, in declaration order; tap a line to
    // require it or drop it.
    small(g, tr("needs"), lx, y + NEED_Y + 2, MUTED);
    KitCondition[] conds = KitCondition.values();
    for (int i = 0; i < conds.length; i++) {
      KitCondition c = conds[i];
      int ny = y + NEED_Y + i * NEED_H;
      boolean on = d.conditions.contains(c.key);
      Component line = tr("cond." + c.key);
      boolean hover = edit && over(mx, my, x + 56, ny - 1, 12 + smallWidth(line), 10);
      g.m_280509_(x + 56, ny, x + 64, ny + 8, on ? VIO : hover ? 0xFF9AA3B5 : DIM);
      g.m_280509_(x + 57, ny + 1, x + 63, ny + 7, on ? HOVER : SLOT);
      // A pixel tick inside a ticked box.
      if (on) for (int[] px : new int[][] { {1,3},{2,4},{3,3},{4,2},{5,1} })
        g.m_280509_(x + 57 + px[0] - 1, ny + 1 + px[1], x + 57 + px[0], ny + 2 + px[1], VIO);
      small(g, line, x + 68, ny + 2, on ? TEXT : MUTED);
      if (edit) hits.add(new Hit(x + 56, ny - 1, 12 + smallWidth(line), 10, () -> {
        // remove returns false when the key was absent, so one tap both adds and drops.
        if (!d.conditions.remove(c.key)) d.conditions.add(c.key);
      }));
    }

    int ey = y + NEED_Y + needsExtra() + 2;
    small(g, tr("enabled"), lx, ey, MUTED);
    cx = x + 56;
    cx += chip(g, cx, ey - 3, tr("v.on"), d.enabled, edit, mx, my, () -> d.enabled = true);
    chip(g, cx, ey - 3, tr("v.off"), !d.enabled, edit, mx, my, () -> d.enabled = false);
    if (!isNew) small(g, d.lastTakenBy.isEmpty() ? tr("taken", d.taken)
        : tr("taken_last", d.taken, d.lastTakenBy), x + 150, ey, MUTED);

    // ---- keys ----
    int ky = y + editKeyY();
    key(g, x + 8, ky, 62, KEY_H, tr("k.save"), edit, VIO, mx, my, this::save);
    // Saves first; the test is sent once the save is confirmed.
    key(g, x + 8 + 66, ky, 70, KEY_H, tr("k.test"), edit && !isNew, TQ, mx, my, () -> { testAfterSave = d.id; save(); });
    key(g, x + 8 + 140, ky, 62, KEY_H, tr(arming("delete") ? "k.sure" : "k.delete"), edit && !isNew, BAD, mx, my, () -> {
      if (confirmed("delete")) host.send(KitEditPacket.of(KitEditPacket.Action.DELETE, d.id));
    });
    key(g, x + W - 8 - 62, ky, 62, KEY_H, tr("k.close"), true, 0xFF9AA3B5, mx, my, this::closeEditor);
  }

  private void setNamespace(String n) {
    namespace = n;
    namespaceChanged = true;
    browseScroll = 0;
  }

  /**
   * Toggle chips for a list value — values already on a kit stay tappable
   * even when unknown here, so they can always be removed. The add-box drops
   * in at the end of the row when the next ENTER belongs to it.
   */
  private void chips(GuiGraphics g, int x, int y, Component noneLabel, List<String> chosen,
      List<String> known, Adding kind, boolean edit, int mx, int my) {
    int cx = x;
    // The none chip clears the list, meaning any value.
    cx += chip(g, cx, y, noneLabel, chosen.isEmpty(), edit, mx, my, chosen::clear);
    List<String> all = new ArrayList<>(known);
    // Known values come first, then chosen ones the server did not list.
    for (String c : chosen) if (!all.contains(c)) all.add(c);
    // Stop short of the panel's right edge, leaving room for the add slot.
    int limit = left + W - 12 - 66; // 66 = the add-box/prompt slot width below
    for (String v : all) {
      // Labels over 12 characters show 11 and an ellipsis.
      Component label = Component.m_237113_(v.length() > 12 ? v.substring(0, 11) + "\u2026" : v);
      int w = smallWidth(label) + 11;
      // Chips that do not fit are left off the row.
      if (cx + w > limit) break;
      cx += chip(g, cx, y, label, chosen.contains(v), edit, mx, my, () -> {
        if (!chosen.remove(v)) chosen.add(v);
      });
    }
    if (adding == kind) {
      inset(g, cx, y, 62, 12);
      addBox.m_252865_(cx + 2);
      addBox.m_253211_(y + 2);
      addBox.f_93624_ = addBox.f_93623_ = true;
    } else {
      chip(g, cx, y, tr("v.add"), false, edit, mx, my, () -> {
        adding = kind;
        addBox.m_94144_("");
        addBox.f_93624_ = addBox.f_93623_ = true;
        addBox.m_93692_(true);
      });
    }
  }

  /**
   * The rank ladder as steps of rising height: tap a step and the kit is for
   * that rank and every rank after it in the list; tap the chosen step again
   * to clear it.
   */
  private void ladder(GuiGraphics g, int x, int y, Kit d, boolean edit, int mx, int my) {
    int n = ranks.size();
    int chosen = -1;
    // The chosen step is the first rank, in ladder order, that the kit holds.
    for (int i = 0; i < n; i++) if (d.ranks.contains(ranks.get(i))) { chosen = i; break; }
    int cx = x;
    cx += chip(g, cx, y + 8, tr("v.anyone"), d.ranks.isEmpty(), edit, mx, my, d.ranks::clear);
    cx += 4;
    // Steps share the room left over for them, within set bounds.
    int stepW = Math.max(10, Math.min(22, (left + W - 120 - cx) / Math.max(1, n)));
    String hoverName = null;
    for (int i = 0; i < n; i++) {
      // Heights rise from 6 to 20; with four ranks they are 9, 13, 16 and 20.
      int sh = 6 + 14 * (i + 1) / Math.max(1, n);
      int sx = cx + i * (stepW + 2);
      int sy = y + 20 - sh;
      // The chosen step is gold and every later step a darker gold, since the kit covers them all.
      boolean lit = chosen >= 0 && i >= chosen;
      boolean hover = over(mx, my, sx, sy, stepW, sh);
      g.m_280509_(sx, sy, sx + stepW, y + 20,
          lit ? (i == chosen ? GOLD : 0xFFB89A3A) : (hover ? 0xFF9AA3B5 : DIM));
      if (hover) hoverName = ranks.get(i);
      int step = i;
      if (edit) hits.add(new Hit(sx, sy, stepW, sh, () -> {
        // Read again at click time; tapping the chosen step leaves the ranks empty, meaning
        // anyone.
        int was = chosenIndex(d);
        d.ranks.clear();
        // Otherwise the kit takes that rank and every rank after it in the list.
        if (step != was) d.ranks.addAll(ranks.subList(step, ranks.size()));
      }));
    }
    int tx = cx + n * (stepW + 2) + 6;
    if (hoverName != null) small(g, Component.m_237113_(hoverName), tx, y + 4, TEXT);
    else if (chosen >= 0) small(g, tr("v.and_up", ranks.get(chosen)), tx, y + 4, 0xFFD23A);
    small(g, tr("ladder_hint"), tx, y + 13, MUTED);
  }

  private int chosenIndex(Kit d) {
    for (int i = 0; i < ranks.size(); i++) if (d.ranks.contains(ranks.get(i))) return i;
    return -1;
  }
}
