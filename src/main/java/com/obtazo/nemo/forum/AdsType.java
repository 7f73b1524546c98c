/*
 * Lists three ad kinds: app install, content and custom.
 */
package com.obtazo.nemo.forum;

public enum AdsType {
    INSTALL,
    CONTENT,
    CUSTOM
}
