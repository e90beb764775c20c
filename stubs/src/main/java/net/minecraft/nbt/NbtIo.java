// Stand-in for Minecraft's NbtIo: gzipped binary form of a CompoundTag (an encoding of this stand-in's own).
// Entry: type byte (1 int, 2 string, 3 list of compounds), UTF key, value; 0 ends a compound.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gz);
        write(tag, data);
        data.flush();
        // finish() leaves the caller's stream open, whereas Minecraft's writer closes it.
        gz.finish();
    }

    /**
     * The accounter is ignored; Minecraft counts the bytes read against it and throws past a
     * limited budget.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new GZIPInputStream(in)));
    }

    private static void write(CompoundTag tag, DataOutputStream out) throws IOException {
        for (Map.Entry<String, Object> e : tag.values.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof Integer ? 1 : v instanceof String ? 2 : 3;
            out.writeByte(type);
            out.writeUTF(e.getKey());
            switch (type) {
                case 1 -> out.writeInt((Integer) v);
                case 2 -> out.writeUTF((String) v);
                default -> {
                    List<?> list = (List<?>) v;
                    out.writeInt(list.size());
                    for (Object o : list) write((CompoundTag) o, out);
                }
            }
        }
        out.writeByte(0);
    }

    private static CompoundTag read(DataInputStream in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case 1 -> tag.putInt(key, in.readInt());
                case 2 -> tag.putString(key, in.readUTF());
                case 3 -> {
                    int n = in.readInt();
                    List<CompoundTag> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) list.add(read(in));
                    tag.putList(key, list);
                }
                default -> throw new IOException("Unknown tag type " + type);
            }
        }
        return tag;
    }
}
