/*
 * Defines three server-to-client payload records, each pairing a fixed identifier with a codec
 * that writes its fields to a buffer and reads them back in the same order. Each record's TYPE
 * wraps one of the identifiers declared here, and register() hands every TYPE and codec pair to
 * the play-phase server-to-client registry.
 */
package com.example.firststeps.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Server-to-client payload types, registered with the Fabric networking API (v1).
 */
public final class NetworkPackets {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private NetworkPackets() {}

    // --- Packet IDs ---
    public static final class_2960 HELLO_ID = class_2960.method_60655("firststeps", "hello");
    /**
     * All identifiers share one namespace and differ only in path, so each payload type gets its
     * own key.
     */
    public static final class_2960 STYLE_SYNC_ID = class_2960.method_60655("firststeps", "style_sync");
    public static final class_2960 STRUCTURE_DATA_ID = class_2960.method_60655("firststeps", "structure_data");

    // ---------------- HELLO PACKET ----------------
    public record HelloPacket(String version) implements class_8710 {

        /**
         * Returned by method_56479, this ties every HelloPacket instance to the codec registered
         * under the same TYPE in register().
         */
        public static final class_8710.class_9154<HelloPacket> TYPE =
                new class_8710.class_9154<>(HELLO_ID);

        /**
         * The version is the only field, written as one string and read back as one string.
         */
        public static final class_9139<class_2540, HelloPacket> STREAM_CODEC =
                class_9139.method_56437(
                        (buf, pkt) -> buf.method_10814(pkt.version),
                        buf -> new HelloPacket(buf.method_10800(64))
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ---------------- STYLE SYNC PACKET ----------------
    public record StyleSyncPacket(String key, String value) implements class_8710 {

        public static final class_8710.class_9154<StyleSyncPacket> TYPE =
                new class_8710.class_9154<>(STYLE_SYNC_ID);

        /**
         * Key is written before value, and the reader takes them in that same order, so changing
         * one side alone would swap the two fields.
         */
        public static final class_9139<class_2540, StyleSyncPacket> STREAM_CODEC =
                class_9139.method_56437(
                        (buf, pkt) -> {
                            buf.method_10814(pkt.key);
                            buf.method_10814(pkt.value);
                        },
                        buf -> new StyleSyncPacket(
                                buf.method_10800(256),
                                buf.method_10800(1024)
                        )
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // ---------------- STRUCTURE DATA PACKET ----------------
    public record StructureDataPacket(String structureId, boolean visible) implements class_8710 {

        public static final class_8710.class_9154<StructureDataPacket> TYPE =
                new class_8710.class_9154<>(STRUCTURE_DATA_ID);

        // A null structure id travels as an empty string
        public static final class_9139<class_2540, StructureDataPacket> STREAM_CODEC =
                class_9139.method_56437(
                        (buf, pkt) -> {
                            // For example, a null id is written as "" and read back as null, so an
                            // id of "" also arrives as null.
                            buf.method_10814(pkt.structureId == null ? "" : pkt.structureId);
                            buf.method_52964(pkt.visible);
                        },
                        buf -> {
                            String id = buf.method_10800(256);
                            // The boolean follows the string on the wire, so it must be read after
                            // the id.
                            boolean visible = buf.readBoolean();
                            return new StructureDataPacket(id.isEmpty() ? null : id, visible);
                        }
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    private static boolean registered = false;

    public static void register() {
        // A repeat call returns here, so each type goes to the registry only once.
        if (registered) return;
        registered = true;

        // Registering in the playS2C registry makes these payloads valid only in the play phase,
        // from server to client.
        PayloadTypeRegistry.playS2C().register(HelloPacket.TYPE, HelloPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(StyleSyncPacket.TYPE, StyleSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(StructureDataPacket.TYPE, StructureDataPacket.STREAM_CODEC);
    }
}
