/*
 * The two medal kinds that MedalDto.resolveType maps its type text onto.
 */
package com.obtazo.nemo.model.achievement;

public enum MedalType {
    NORMAL, PRIME
}
