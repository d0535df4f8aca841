package com.zigythebird.playeranimcore.api.firstPerson;

/** Stand-in for com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode: how an animation shows in first person. */
public enum FirstPersonMode {
    NONE, VANILLA, THIRD_PERSON_MODEL, DISABLED
}
