// Stand-in for Minecraft's ComponentSerialization (caravansconvoys test host): a buffer codec that round-trips literal/translatable components with styles, args and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

/**
 * Uses this stub's own byte layout (kind byte, text or key with fallback and args, style,
 * siblings); Minecraft's STREAM_CODEC writes components as NBT through its codec, so the bytes do
 * not match it.
 */
public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {}

    public static void write(FriendlyByteBuf buf, Component c) {
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            buf.writeByte(1);
            buf.writeUtf(t.getKey());
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) buf.writeUtf(t.getFallback());
            buf.writeVarInt(t.getArgs().length);
            for (Object a : t.getArgs()) writeArg(buf, a);
        } else {
            buf.writeByte(0);
            // Contents other than plain or translatable text are flattened to their literal
            // string, while Minecraft's codec keeps them as their own content types.
            buf.writeUtf(contents instanceof PlainTextContents p ? p.text() : c.plainCopy().getString());
        }
        writeStyle(buf, c.getStyle());
        buf.writeVarInt(c.getSiblings().size());
        for (Component s : c.getSiblings()) write(buf, s);
    }

    public static Component read(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        MutableComponent out;
        if (kind == 1) {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buf);
            out = MutableComponent.create(new TranslatableContents(key, fallback, args));
        } else {
            out = Component.literal(buf.readUtf());
        }
        out.setStyle(readStyle(buf));
        int n = buf.readVarInt();
        List<Component> siblings = new ArrayList<>(n);
        for (int i = 0; i < n; i++) siblings.add(read(buf));
        siblings.forEach(out::append);
        return out;
    }

    private static void writeArg(FriendlyByteBuf buf, Object a) {
        if (a instanceof Component c) {
            buf.writeByte(0);
            write(buf, c);
        } else if (a instanceof Integer i) {
            buf.writeByte(2).writeInt(i);
        } else if (a instanceof Long l) {
            buf.writeByte(3).writeLong(l);
        } else if (a instanceof Float f) {
            buf.writeByte(4).writeFloat(f);
        } else if (a instanceof Double d) {
            buf.writeByte(5).writeDouble(d);
        } else if (a instanceof Boolean b) {
            buf.writeByte(6).writeBoolean(b);
        } else if (a instanceof Byte b) {
            buf.writeByte(7).writeByte(b);
        } else if (a instanceof Short s) {
            buf.writeByte(8).writeShort(s);
        } else {
            buf.writeByte(1).writeUtf(String.valueOf(a));
        }
    }

    private static Object readArg(FriendlyByteBuf buf) {
        return switch (buf.readByte()) {
            case 0 -> read(buf);
            case 2 -> buf.readInt();
            case 3 -> buf.readLong();
            case 4 -> buf.readFloat();
            case 5 -> buf.readDouble();
            case 6 -> buf.readBoolean();
            case 7 -> buf.readByte();
            case 8 -> buf.readShort();
            default -> buf.readUtf();
        };
    }

    private static void writeFlag(FriendlyByteBuf buf, Boolean b) {
        buf.writeByte(b == null ? 0 : b ? 1 : 2);
    }

    private static Boolean readFlag(FriendlyByteBuf buf) {
        byte b = buf.readByte();
        return b == 0 ? null : b == 1;
    }

    private static void writeStyle(FriendlyByteBuf buf, Style s) {
        buf.writeBoolean(s.color != null);
        if (s.color != null) buf.writeUtf(s.color.serialize());
        writeFlag(buf, s.bold);
        writeFlag(buf, s.italic);
        writeFlag(buf, s.underlined);
        writeFlag(buf, s.strikethrough);
        writeFlag(buf, s.obfuscated);
    }

    private static Style readStyle(FriendlyByteBuf buf) {
        TextColor color = buf.readBoolean() ? TextColor.parseColor(buf.readUtf()) : null;
        return new Style(color, readFlag(buf), readFlag(buf), readFlag(buf), readFlag(buf), readFlag(buf));
    }
}
