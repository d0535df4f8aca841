package com.zigythebird.playeranimcore.api.firstPerson;

/** Stand-in for com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode, the host's class of that name: only what the mod calls. */
public class FirstPersonMode {
}
