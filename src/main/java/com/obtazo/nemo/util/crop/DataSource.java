/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package com.obtazo.nemo.util.crop;

public interface DataSource {

}
