package io.elretro.oyster;

public final class BuildConfig {
}
