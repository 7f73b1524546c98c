/*
 * Value pair of a user id and a name. Equality and hash cover both, with nulls allowed, so two
 * mentions with the same uid but different names are not equal.
 */
package com.obtazo.nemo.forum.model.article;

import java.io.Serializable;

public class Mention implements Serializable {

    private final String uid;

    private final String name;

    public Mention ( String uid , String name ) {
	super ();
	this.uid = uid;
	this.name = name;
    }

    public String getUid () {
	return uid;
    }

    public String getName () {
	return name;
    }

    @Override
    public boolean equals ( Object o ) {
	if ( this == o )
	    return true;
	if ( o == null || getClass () != o . getClass () )
	    return false;

	Mention mention = ( Mention ) o;

	if ( uid != null ? !uid . equals ( mention . uid ) : mention . uid != null )
	    return false;
	if ( name != null ? !name . equals ( mention . name ) : mention . name != null )
	    return false;

	return true;
    }

    @Override
    public int hashCode () {
	// Combines the two hashes with the multiplier 31; a Mention with both values null hashes to 0.
	int result = uid != null ? uid . hashCode () : 0;
	result = 31 * result + ( name != null ? name . hashCode () : 0 );
	return result;
    }
}
