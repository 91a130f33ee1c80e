// Stand-in for Minecraft's Entity (class_1297): name, uuid, position, look, velocity and spectator flag, all set by a run.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    public static final double EYE_HEIGHT = 1.62;

    private final String name;
    private final UUID uuid;
    private class_243 pos = new class_243(0, 0, 0);
    private class_243 look = new class_243(0, 0, 1);
    private class_243 velocity = new class_243(0, 0, 0);
    private boolean spectator;

    public class_1297(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_243 getPos() {
        return pos;
    }

    public void setPos(double x, double y, double z) {
        this.pos = new class_243(x, y, z);
    }

    public class_2338 method_24515() {
        class_243 p = getPos();
        return class_2338.ofFloored(p.field_1352, p.field_1351, p.field_1350);
    }

    public class_243 method_33571() {
        // Eye height is fixed at 1.62 here, while Minecraft's Entity varies it with entity type
        // and pose.
        return getPos().method_1019(new class_243(0, EYE_HEIGHT, 0));
    }

    public class_243 method_5720() {
        return look;
    }

    public void setLook(class_243 direction) {
        this.look = direction.method_1029();
    }

    /** Turns the eyes towards a point. */
    public void lookAt(double x, double y, double z) {
        setLook(new class_243(x, y, z).method_1020(method_33571()));
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void setVelocity(double x, double y, double z) {
        this.velocity = new class_243(x, y, z);
    }

    public boolean method_7325() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /**
     * Does nothing in this stub; Minecraft's Entity plays the sound at the entity's position.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {
    }
}
