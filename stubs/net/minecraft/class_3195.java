// Stand-in for Minecraft's Structure (class_3195): a kind of structure; its id lives in the structure registry.
package net.minecraft;

public class class_3195 {
}
