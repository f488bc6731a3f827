// Stand-in for Minecraft's Component (chat text): only the members bsp_core calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.Message;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message {
    /** A literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    /** A translatable text without arguments. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    /** A translatable text with arguments. */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    /** An empty text. */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** The own text (literal or translatable), without siblings. */
    ComponentContents m_214077_();

    /** A copy that can be changed. */
    MutableComponent m_6881_();

    /** The plain text, siblings included; a translatable shows its key and arguments. */
    @Override
    String getString();

    /** Components to and from JSON. */
    final class Serializer {
        private Serializer() {
        }

        /** The component as JSON. */
        public static String m_130703_(Component c) {
            return json(c).toString();
        }

        /** A component read from JSON (as written by m_130703_), or null for null/empty input. */
        public static MutableComponent m_130701_(String json) {
            if (json == null || json.isBlank()) return null;
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonNull() ? null : read(e);
        }

        private static JsonElement json(Component c) {
            JsonObject o = new JsonObject();
            if (c.m_214077_() instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.m_237523_()) {
                        // Numbers and booleans are written here as JSON numbers and booleans,
                        // unlike Minecraft, which writes every argument that is not a component as
                        // a string.
                        if (a instanceof Component ac) with.add(json(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c.m_214077_().plain());
            }
            if (c instanceof MutableComponent m) {
                Style s = m.style;
                if (s.color != null) o.addProperty("color", s.color);
                if (s.bold != null) o.addProperty("bold", s.bold);
                if (s.italic != null) o.addProperty("italic", s.italic);
                if (s.underlined != null) o.addProperty("underlined", s.underlined);
                if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
                if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
                if (s.clickEvent != null) {
                    JsonObject click = new JsonObject();
                    click.addProperty("action", s.clickEvent.action().id());
                    click.addProperty("value", s.clickEvent.value());
                    o.add("clickEvent", click);
                }
                // An item on hover is not written: only a text shown on hover is kept.
                if (s.hoverEvent != null && s.hoverEvent.value instanceof Component shown) {
                    JsonObject hover = new JsonObject();
                    hover.addProperty("action", s.hoverEvent.action.id);
                    hover.add("contents", json(shown));
                    o.add("hoverEvent", hover);
                }
                if (!m.siblings.isEmpty()) {
                    JsonArray extra = new JsonArray();
                    for (Component sib : m.siblings) extra.add(json(sib));
                    o.add("extra", extra);
                }
            }
            return o;
        }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent all = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    if (all == null) all = read(part);
                    else all.m_7220_(read(part));
                }
                // An empty array gives an empty literal text in this stub, unlike Minecraft, which
                // throws a JsonParseException for an empty array of components.
                return all == null ? m_237119_() : all;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    args[i] = a.isJsonPrimitive() ? a.getAsString() : read(a);
                }
                c = m_237110_(o.get("translate").getAsString(), args);
            } else {
                // An object with neither "translate" nor "text" reads as an empty literal here,
                // unlike Minecraft, which also reads other content keys and throws a
                // JsonParseException when none is present.
                c = m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) {
                String colour = o.get("color").getAsString();
                s = colour.startsWith("#") ? s.m_178520_(Integer.parseInt(colour.substring(1), 16))
                        : s.m_131140_(ChatFormatting.m_126657_(colour));
            }
            for (ChatFormatting f : new ChatFormatting[] {ChatFormatting.BOLD, ChatFormatting.ITALIC,
                    ChatFormatting.UNDERLINE, ChatFormatting.STRIKETHROUGH, ChatFormatting.OBFUSCATED}) {
                String k = f == ChatFormatting.UNDERLINE ? "underlined" : f.m_126666_();
                if (o.has(k) && o.get(k).getAsBoolean()) s = s.apply(f);
            }
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                for (ClickEvent.Action a : ClickEvent.Action.values()) {
                    if (a.id().equals(click.get("action").getAsString())) {
                        s = s.m_131142_(new ClickEvent(a, click.get("value").getAsString()));
                    }
                }
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                // Only show_text is read back here; Minecraft also reads show_item and show_entity
                // hover events.
                if (HoverEvent.Action.f_130831_.id.equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, read(hover.get("contents"))));
                }
            }
            c.style = s;
            if (o.has("extra")) for (JsonElement sib : o.getAsJsonArray("extra")) c.m_7220_(read(sib));
            return c;
        }
    }
}
