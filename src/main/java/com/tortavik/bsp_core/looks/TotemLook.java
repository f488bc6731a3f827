package com.tortavik.bsp_core.looks;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A totem body's appearance: a solid colour, a gradient or a painting, plus its head, hat, the
 * owner it was made for and the moment it was made. The arrays are copied on the way in and out
 * of the public factories and getters.
 */
public final class TotemLook {
	public static final String TAG = "Look";

	/** How the body's colours are laid out. */
	public enum Mode {
		SOLID,
		GRADIENT,
		PAINT
	}

	/** What the totem's head is drawn as. */
	public enum Head {
		TOTEM,
		PLAYER
	}

	/** Which way a gradient runs: UP is top to base, SIDE is side to side. */
	public enum Run {
		UP,
		SIDE
	}

	/** The body's parts, indexed alike with {@link #SIZES}. */
	public static final String[] PARTS = { "head", "torso", "knee_l", "knee_r", "arm_l", "arm_r", "hand_l", "hand_r" };

	/** Per-part box footprints (w, h, d). Their summed surface area is {@link #PAINT_PIXELS}. */
	private static final int[][] SIZES = { { 8, 8, 8 }, { 8, 10, 5 }, { 5, 4, 8 }, { 5, 4, 8 }, { 3, 4, 7 },
			{ 3, 4, 7 }, { 3, 6, 4 }, { 3, 6, 4 } };

	/** A copy of the named part's footprint; throws for an unknown part. */
	public static int[] size(String part) {
		for (int i = 0; i < PARTS.length; i++) {
			if (PARTS[i].equals(part)) {
				// The clone keeps callers from altering SIZES.
				return SIZES[i].clone();
			}
		}
		throw new IllegalArgumentException(part);
	}

	/** Pixels in a full painting: the surface area of every part's box. */
	public static final int PAINT_PIXELS;
	static {
		int n = 0;
		for (int[] s : SIZES) {
			// Each box adds 2(wh + wd + hd). The head gives 2(64 + 64 + 64) = 384, and all eight
			// parts give 1552 pixels, so PAINT_BYTES is 776.
			n += 2 * (s[0] * s[1] + s[0] * s[2] + s[1] * s[2]);
		}
		PAINT_PIXELS = n;
	}

	/** Packed size: two pixels a byte. */
	public static final int PAINT_BYTES = (PAINT_PIXELS + 1) / 2;

	public static final int MAX_STOPS = 3;
	public static final int MAX_PAINT_COLOURS = 16;

	private final UUID owner;
	private final Mode mode;
	private final int[] colours;
	private final Run run;
	private final Head head;
	private final String hat;
	/** Whether the hat is drawn in the body's colours. */
	private final boolean hatTint;
	private final int[] palette;
	private final byte[] paint;
	private final long made;

	/** Opaque slot for the renderer's own use; never saved. */
	public transient Object renderKey;

	private TotemLook(UUID owner, Mode mode, int[] colours, Run run, Head head, String hat, boolean hatTint,
			int[] palette, byte[] paint, long made) {
		this.hatTint = hatTint;
		this.made = made;
		this.owner = owner;
		this.mode = mode;
		this.colours = colours;
		this.run = run;
		this.head = head;
		// A null hat is stored as "", which save and problem() treat as no hat.
		this.hat = hat == null ? "" : hat;
		this.palette = palette;
		this.paint = paint;
	}

	/** A single-colour look, made now. */
	public static TotemLook solid(UUID owner, int rgb) {
		return new TotemLook(owner, Mode.SOLID, new int[] { rgb }, Run.UP, Head.TOTEM, "", false, new int[0],
				new byte[0], System.currentTimeMillis());
	}

	public static TotemLook gradient(UUID owner, Run run, int... stops) {
		return new TotemLook(owner, Mode.GRADIENT, stops.clone(), run, Head.TOTEM, "", false, new int[0], new byte[0],
				System.currentTimeMillis());
	}

	public static TotemLook painted(UUID owner, int[] palette, byte[] paint) {
		// Nothing is checked here. problem() reports a wrong palette or painting.
		return new TotemLook(owner, Mode.PAINT, new int[0], Run.UP, Head.TOTEM, "", false, palette.clone(), paint.clone(),
				System.currentTimeMillis());
	}

	public TotemLook withHead(Head h) {
		// The arrays are shared with this look rather than copied. Nothing in the class writes to
		// them.
		return new TotemLook(owner, mode, colours, run, h, hat, hatTint, palette, paint, made);
	}

	public TotemLook withHat(String h) {
		return new TotemLook(owner, mode, colours, run, head, h, hatTint, palette, paint, made);
	}

	public TotemLook withHatTint(boolean tint) {
		return new TotemLook(owner, mode, colours, run, head, hat, tint, palette, paint, made);
	}

	public boolean hatTint() {
		return hatTint;
	}

	/** The colour the body shows most: a gradient's middle stop, a painting's most used palette
	 *  colour, a solid's own colour. Cached, as a look never changes. */
	private int mainColourCache = -1;

	public int mainColour() {
		// -1 marks a colour not yet worked out. Well-formed colours are 0 to 0xFFFFFF, so they are
		// never negative.
		if (mainColourCache >= 0) {
			return mainColourCache;
		}
		return mainColourCache = mainColourNow();
	}

	private int mainColourNow() {
		if (mode == Mode.PAINT) {
			int[] uses = new int[palette.length];
			// This needs every pixel to index the palette, as problem() requires. Ties go to the
			// lowest palette index.
			for (int i = 0; i < PAINT_PIXELS; i++) {
				uses[pixel(i)]++;
			}
			int best = 0;
			for (int k = 1; k < uses.length; k++) {
				if (uses[k] > uses[best]) {
					best = k;
				}
			}
			return palette[best];
		}
		// With two stops, colours.length / 2 is 1, the second stop. With three it is the middle
		// one.
		return mode == Mode.GRADIENT ? colours[colours.length / 2] : colours[0];
	}

	public UUID owner() {
		return owner;
	}

	/** When the look was made, in epoch milliseconds. */
	public long made() {
		return made;
	}

	/** The same look with another made time. */
	public TotemLook madeAt(long ms) {
		return new TotemLook(owner, mode, colours, run, head, hat, hatTint, palette, paint, ms);
	}

	public Mode mode() {
		return mode;
	}

	public int[] colours() {
		return colours.clone();
	}

	public Run run() {
		return run;
	}

	public Head head() {
		return head;
	}

	public String hat() {
		return hat;
	}

	public int[] palette() {
		return palette.clone();
	}

	public byte[] paint() {
		return paint.clone();
	}

	/** The palette index painted at pixel i. */
	public int pixel(int i) {
		// Even pixels sit in the high nibble and odd ones in the low nibble, so pixel 5 is the low
		// nibble of byte 2.
		int b = paint[i >> 1] & 0xFF;
		return (i & 1) == 0 ? b >> 4 : b & 0x0F;
	}

	public static void setPixel(byte[] paint, int i, int index) {
		int b = paint[i >> 1] & 0xFF;
		// The index must be 0 to 15 to fit one nibble, which matches MAX_PAINT_COLOURS.
		b = (i & 1) == 0 ? (b & 0x0F) | (index << 4) : (b & 0xF0) | index;
		paint[i >> 1] = (byte) b;
	}

	/** Why this look is malformed, as a key; null means well-formed. */
	@Nullable
	public String problem() {
		for (int c : colours) {
			if (c < 0 || c > 0xFFFFFF) {
				return "bad_colour";
			}
		}
		for (int c : palette) {
			if (c < 0 || c > 0xFFFFFF) {
				return "bad_colour";
			}
		}
		// A painting carries no colours, and the other modes carry no palette or paint.
		if (mode == Mode.PAINT ? colours.length != 0 : palette.length != 0 || paint.length != 0) {
			return "bad_look";
		}
		switch (mode) {
		case SOLID:
			if (colours.length != 1) {
				return "bad_colours";
			}
			break;
		case GRADIENT:
			if (colours.length < 2 || colours.length > MAX_STOPS) {
				return "bad_colours";
			}
			break;
		case PAINT:
			if (palette.length < 1 || palette.length > MAX_PAINT_COLOURS) {
				return "too_many_colours";
			}
			if (paint.length != PAINT_BYTES) {
				return "bad_painting";
			}
			// This runs only after the length check above, so pixel() stays inside the array.
			// Every index must point into the palette.
			for (int i = 0; i < PAINT_PIXELS; i++) {
				if (pixel(i) >= palette.length) {
					return "bad_painting";
				}
			}
			break;
		}
		if (!hat.isEmpty() && !TotemHats.known(hat)) {
			return "unknown_hat";
		}
		return null;
	}

	// --- persistence ------------------------------------------------------------

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128362_("For", owner);
		// Ordinals are what get saved, so reordering or inserting constants in Mode, Run or Head
		// changes the meaning of stored looks.
		t.m_128344_("Mode", (byte) mode.ordinal());
		t.m_128356_("Made", made);
		if (colours.length > 0) {
			t.m_128385_("Colours", colours);
		}
		// Run and Head are left out at ordinal 0, so load has to read an absent key as 0.
		if (run != Run.UP) {
			t.m_128344_("Run", (byte) run.ordinal());
		}
		if (head != Head.TOTEM) {
			t.m_128344_("Head", (byte) head.ordinal());
		}
		if (!hat.isEmpty()) {
			t.m_128359_("Hat", hat);
		}
		if (hatTint) {
			t.m_128379_("HatTint", true);
		}
		if (palette.length > 0) {
			t.m_128385_("Palette", palette);
			// Paint is written only alongside a palette, and in a well-formed look only paint
			// looks carry one.
			t.m_128382_("Paint", paint);
		}
		return t;
	}

	/** null for anything missing or malformed. */
	@Nullable
	public static TotemLook load(@Nullable CompoundTag t) {
		if (t == null || !t.m_128403_("For")) {
			return null;
		}
		int m = t.m_128445_("Mode"), r = t.m_128445_("Run"), h = t.m_128445_("Head");
		if (m < 0 || m >= Mode.values().length || r < 0 || r >= Run.values().length || h < 0
				|| h >= Head.values().length) {
			return null;
		}
		TotemLook look = new TotemLook(t.m_128342_("For"), Mode.values()[m], t.m_128465_("Colours"),
				Run.values()[r], Head.values()[h], t.m_128461_("Hat"),
				t.m_128471_("HatTint"), t.m_128465_("Palette"),
				t.m_128463_("Paint"), t.m_128454_("Made"));
		// Whatever load returns has already passed problem().
		return look.problem() == null ? look : null;
	}

	/** The look stored under {@link #TAG}, only if it loads and was made for the given owner. */
	@Nullable
	public static TotemLook readFor(@Nullable CompoundTag tag, @Nullable UUID owner) {
		if (tag == null || owner == null || !tag.m_128441_(TAG)) {
			return null;
		}
		TotemLook look = load(tag.m_128469_(TAG));
		// A look made for another player is refused as if it were absent.
		return look != null && look.owner.equals(owner) ? look : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TotemLook l && owner.equals(l.owner) && mode == l.mode && Arrays.equals(colours, l.colours)
				&& run == l.run && head == l.head && hat.equals(l.hat) && hatTint == l.hatTint
				&& Arrays.equals(palette, l.palette)
				&& Arrays.equals(paint, l.paint) && made == l.made;
	}

	@Override
	public int hashCode() {
		// This uses only fields that equals also compares, so equal looks hash alike.
		return owner.hashCode() * 31 + mode.hashCode() * 7 + Arrays.hashCode(colours) + hat.hashCode()
				+ Arrays.hashCode(paint);
	}

	/** A readable summary of the look. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(mode.name().toLowerCase(Locale.ROOT));
		if (mode == Mode.PAINT) {
			s.append(" (").append(palette.length).append(" colours)");
		} else {
			for (int c : colours) {
				s.append(' ').append(String.format("#%06X", c));
			}
			if (mode == Mode.GRADIENT) {
				s.append(run == Run.UP ? " top to base" : " side to side");
			}
		}
		s.append(", head ").append(head == Head.PLAYER ? "the owner's" : "the totem's");
		s.append(", hat ").append(hat.isEmpty() ? "none" : hat + (hatTint ? " in the body's colours" : ""));
		return s.toString();
	}
}
