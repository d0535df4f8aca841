package com.zigythebird.playeranimcore.bones;

/** Stand-in for com.zigythebird.playeranimcore.bones.PlayerAnimBone: a named bone's offset and rotation (radians); scale stays 1. */
public class PlayerAnimBone {
    private final String name;
    private float posX;
    private float posY;
    private float posZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlayerAnimBone addRot(float x, float y, float z) {
        rotX += x;
        rotY += y;
        rotZ += z;
        return this;
    }

    public PlayerAnimBone addPos(float x, float y, float z) {
        posX += x;
        posY += y;
        posZ += z;
        return this;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosZ() {
        return posZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    /**
     * Scale stays 1 in this stub, unlike the library's bone, which keeps a scale on each axis that
     * animations can change.
     */
    public float getScaleX() {
        return 1;
    }

    public float getScaleY() {
        return 1;
    }

    public float getScaleZ() {
        return 1;
    }
}
