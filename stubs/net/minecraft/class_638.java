// Stand-in for Minecraft's ClientWorld (class_638): the client's copy of the world it joined, sharing its registries.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> key, class_5455 registries) {
        super(key, registries);
    }
}
