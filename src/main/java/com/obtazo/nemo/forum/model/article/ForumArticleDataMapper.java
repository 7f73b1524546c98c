/*
 * Turns stored JSON text into article bodies and back. decode reads the "@type" field, resolves it
 * to a class in the IArticleBody package and lets the shared simple mapper bind the whole tree to
 * that class. Resolved classes are cached per mapper instance, and a missing type or unknown class
 * surfaces as an IOException.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonNode;

public class ForumArticleDataMapper {

    private final ConcurrentMap < String , Class < ? > > types = new ConcurrentHashMap <> ();

    public IArticleBody decode ( String raw ) throws IOException {
	try {
	    JsonNode tree = ClientObjectMappers.getSimple () . readTree ( raw );
	    if ( !tree . has ( "@type" ) )
		throw new IOException ( "missing @type error, source - " + raw );

	    // @type holds the simple class name: "NormalArticle" resolves to
	    // com.obtazo.nemo.forum.model.article.NormalArticle.
	    String type = tree . get ( "@type" ) . asText ();
	    Class < ? > found = restoreClass ( type );

	    // The cast throws ClassCastException when "@type" names a class in this package that is
	    // not an IArticleBody.
	    return ( IArticleBody ) ClientObjectMappers . getSimple () . readValue ( tree , found );

	} catch ( ClassNotFoundException e ) {
	    throw new IOException ( "ClassNotFoundException" , e );
	}
    }

    public String encode ( IArticleBody adItem ) throws IOException {
	return ClientObjectMappers . getSimple () . writeValueAsString ( adItem );
    }

    private Class < ? > restoreClass ( String type ) throws ClassNotFoundException {
	Class < ? > found = types . get ( type );
	if ( found == null ) {
	    found = Class . forName ( IArticleBody . class . getPackage () . getName () + "." + type );
	    // putIfAbsent keeps the first entry when two threads resolve the same name at once, so the
	    // cache never holds two classes for one name.
	    types . putIfAbsent ( type , found );
	}
	return found;
    }

}
