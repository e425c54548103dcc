package com.ziplinegames.moai;

/**
 * Stand-in for the game engine's Moai class, which no registry serves: it loads the engine's native
 * side (the stand-in stubs/engine/moai.c) and holds the lock that guards entry into it.
 */
public class Moai {
    public static final Object sAkuLock = new Object();

    static {
        System.loadLibrary("moai");
    }
}
