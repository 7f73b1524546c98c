/*
 * Single callback through which a search query string is handed over.
 */
package com.obtazo.nemo.forum;

public interface Searchable {
    void submitSearch(String query);

}
