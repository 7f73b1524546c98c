/*
 * Abstract class with no members; subclasses inherit only the type.
 */
package com.obtazo.nemo.util.crop;

public abstract class MediaFilter{

}
