package io.elretro.oyster;

/**
 * Options for requesting an image size.
 */
public enum OysterImageSize {
    /**
     * OysterAdOption.Builder uses MIDDLE when no size is set.
     */
    LARGE,
    MIDDLE,
    SMALL
}
