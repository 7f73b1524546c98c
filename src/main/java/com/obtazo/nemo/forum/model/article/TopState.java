/*
 * Three values, SHOW_AS_TOP, NONE and EXCLUDE, with no behaviour attached.
 */
package com.obtazo.nemo.forum.model.article;

public enum TopState {
    SHOW_AS_TOP ,
    NONE ,
    EXCLUDE
}
