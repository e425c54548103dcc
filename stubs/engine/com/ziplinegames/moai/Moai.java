package com.ziplinegames.moai;

/**
 * Stand-in for the game engine's Moai class, which no registry serves: it holds only the lock that
 * guards entry into the engine's native side.
 */
public class Moai {
    public static final Object sAkuLock = new Object();
}
