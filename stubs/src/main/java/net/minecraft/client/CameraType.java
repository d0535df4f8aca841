package net.minecraft.client;

/** Stand-in for net.minecraft.client.CameraType: the three view modes. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
