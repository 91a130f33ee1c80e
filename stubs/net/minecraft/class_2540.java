// Stand-in for Minecraft's PacketByteBuf (class_2540): strings as a VarInt byte length and UTF-8 bytes, and booleans,
// over a Netty buffer.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;

public class class_2540 {
    private static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf buf;

    public class_2540() {
        this(Unpooled.buffer());
    }

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    /**
     * Checks only the UTF-8 byte count and throws IllegalArgumentException; Minecraft also refuses
     * over 32767 characters and throws Netty's EncoderException.
     */
    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_LENGTH * 3) {
            throw new IllegalArgumentException("string of " + bytes.length + " bytes is over the limit");
        }
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    /** Reads a string, refusing one longer than maxLength characters. */
    public String method_10800(int maxLength) {
        // Throws IllegalStateException where Minecraft throws Netty's DecoderException.
        int byteLength = readVarInt();
        if (byteLength > maxLength * 3) {
            throw new IllegalStateException("string of " + byteLength + " bytes is over the bound of " + maxLength + " characters");
        }
        if (byteLength < 0) {
            throw new IllegalStateException("negative string length");
        }
        byte[] bytes = new byte[byteLength];
        buf.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("string of " + value.length() + " characters is over the bound of " + maxLength);
        }
        return value;
    }

    public class_2540 method_52964(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public int readableBytes() {
        return buf.readableBytes();
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
