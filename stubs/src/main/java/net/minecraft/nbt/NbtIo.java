package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for net.minecraft.nbt.NbtIo: writes a compound tag to a file and reads it back, in a plain binary form of
 * its own (a type byte per tag: compound, list, string, byte, short, int, long, float, double).
 */
public final class NbtIo {
    private NbtIo() {}

    /** Writes the tag to a temporary file beside the target, then moves it over the target. */
    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            write(tag, out);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The compound tag in the file, or null when there is no such file. */
    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // A root that is not a compound gives null here, whereas the game's reader throws an
            // IOException.
            return read(in) instanceof CompoundTag c ? c : null;
        }
    }

    private static void write(Tag tag, DataOutputStream out) throws IOException {
        switch (tag) {
            case CompoundTag c -> {
                out.writeByte(10);
                // A count comes before the entries here, whereas the game's format ends a compound
                // with an end tag (type 0).
                out.writeInt(c.size());
                for (String k : c.keySet()) {
                    writeString(k, out);
                    write(c.get(k), out);
                }
            }
            case ListTag l -> {
                out.writeByte(9);
                out.writeInt(l.size());
                for (Tag t : l) write(t, out);
            }
            case StringTag s -> {
                out.writeByte(8);
                writeString(s.value(), out);
            }
            case NumericTag n -> {
                switch (n.value()) {
                    case Byte b -> { out.writeByte(1); out.writeByte(b); }
                    case Short s -> { out.writeByte(2); out.writeShort(s); }
                    case Integer i -> { out.writeByte(3); out.writeInt(i); }
                    case Long l -> { out.writeByte(4); out.writeLong(l); }
                    case Float f -> { out.writeByte(5); out.writeFloat(f); }
                    default -> { out.writeByte(6); out.writeDouble(n.value().doubleValue()); }
                }
            }
            default -> throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag read(DataInputStream in) throws IOException {
        int type = in.readByte();
        return switch (type) {
            case 10 -> {
                CompoundTag c = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) c.put(readString(in), read(in));
                yield c;
            }
            case 9 -> {
                ListTag l = new ListTag();
                for (int i = in.readInt(); i > 0; i--) l.add(read(in));
                yield l;
            }
            case 8 -> new StringTag(readString(in));
            case 1 -> new NumericTag(in.readByte());
            case 2 -> new NumericTag(in.readShort());
            case 3 -> new NumericTag(in.readInt());
            case 4 -> new NumericTag(in.readLong());
            case 5 -> new NumericTag(in.readFloat());
            case 6 -> new NumericTag(in.readDouble());
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    /**
     * Writes an int byte count and standard UTF-8, whereas the game's NBT uses an unsigned-short
     * length and modified UTF-8.
     */
    private static void writeString(String s, DataOutputStream out) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
