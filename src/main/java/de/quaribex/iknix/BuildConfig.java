package de.quaribex.iknix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
