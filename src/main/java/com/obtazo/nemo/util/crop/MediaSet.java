package com.obtazo.nemo.util.crop;

/**
 * An album of media items.
 */
public class MediaSet {
}
