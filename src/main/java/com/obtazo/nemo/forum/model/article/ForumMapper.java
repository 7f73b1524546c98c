/*
 * Shared singleton that converts forum article and reply payloads between JSON text and typed
 * bodies. Decoding reads "@type", resolves it to a JsonTypeInfo-annotated class in this package,
 * caches it and binds the tree. When decode returns null, decodeArticle and decodeArticleReply
 * wrap the raw data in UnknownArticle or UnknownArticleReply, so callers still get a body.
 * Encoding accepts only classes annotated with JsonTypeInfo, so every payload it writes carries
 * the "@type" needed to read it back.
 */
package com.obtazo.nemo.forum.model.article;

import com.obtazo.nemo.Constants;
import com.obtazo.nemo.model.forum.ForumArticleDto;
import com.obtazo.nemo.model.forum.ForumArticleReplyDto;
import com.obtazo.nemo.util.ClientObjectMappers;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.JsonMappingException;

public enum ForumMapper {
    INSTANCE;

    private final ConcurrentMap < String , Class < ? > > types = new ConcurrentHashMap <> ();

    public static ForumMapper getInstance () {
	return INSTANCE;
    }

    @SuppressWarnings ( "unchecked" )
    private < T > T decode ( String data ) {
	T decoded = null;
	try {
	    JsonNode tree = ClientObjectMappers . getSimple () . readTree ( data );
	    JsonNode typeNode = tree . get ( "@type" );
	    // getTextValue gives null for a non-text node, e.g. {"@type": 5}, which then takes the
	    // same path as a missing field.
	    String type = typeNode == null ? null : typeNode . getTextValue ();
	    if ( type == null )
		return decoded;
	    Class < ? > found = restoreClass ( type );
	    decoded = ( T ) ClientObjectMappers . getSimple () . readValue ( tree , found );
	} catch ( ClassNotFoundException e ) { // not support this kind of forum
	} catch ( IOException e ) {
	    if ( !Constants . SERVER_TYPE . isProduction () )
		throw new RuntimeException ( "Maybe your jackson model has written in wrong format. It's almost impossible to receive undecodable data, without classnotfoundException." ,
					     e );
	}
	return decoded;
    }

    public Article decodeArticle ( ForumArticleDto articleDto ) {
	IArticleBody articleBody = decode ( articleDto . getData () );
	articleBody = articleBody == null ? new UnknownArticle ( articleDto . getData () ) : articleBody;
	return new Article ( new ArticleInfo ( articleDto ) , articleBody , false );
    }

    public Article decodeArticle ( ForumArticleDto articleDto , boolean reported ) {
	IArticleBody articleBody = decode ( articleDto . getData () );
	articleBody = articleBody == null ? new UnknownArticle ( articleDto . getData () ) : articleBody;
	return new Article ( new ArticleInfo ( articleDto ) , articleBody , reported );
    }

    public ArticleReply decodeArticleReply ( ForumArticleReplyDto articleReplyDto ) {
	IArticleReplyBody articleReplyBody = decode ( articleReplyDto . getData () );
	articleReplyBody = articleReplyBody == null ? new UnknownArticleReply ( articleReplyDto . getData () ) : articleReplyBody;
	return new ArticleReply ( new ArticleReplyInfo ( articleReplyDto ) , articleReplyBody , false );
    }

    private String encode ( Serializable body ) {
	try {
	    // The check is on the runtime class, so a body whose class lacks JsonTypeInfo is rejected
	    // rather than written without the "@type" that decode needs.
	    if ( !isAnnotatedWithJsonTypeInfo ( body . getClass () ) )
		throw new RuntimeException ( "unexpected body, because it doesnt have jsonTypeInfo:" + body . getClass () );
	    return ClientObjectMappers . getSimple () . writeValueAsString ( body );
	} catch ( JsonGenerationException e ) {
	    throw new RuntimeException ( "unexpected" , e );
	} catch ( JsonMappingException e ) {
	    throw new RuntimeException ( "unexpected" , e );
	} catch ( IOException e ) {
	    throw new RuntimeException ( "unexpected" , e );
	}

    }

    public String encodeArticleBody ( IArticleBody articleBody ) {
	return encode ( articleBody );
    }

    public String encodeArticleReplyBody ( IArticleReplyBody articleReplyBody ) {
	return encode ( articleReplyBody );
    }

    private boolean isAnnotatedWithJsonTypeInfo ( final Class < ? > clazz ) {
	return clazz . getAnnotation ( JsonTypeInfo . class ) != null;
    }

    private Class < ? > restoreClass ( String type ) throws ClassNotFoundException {
	Class < ? > found = types . get ( type );
	if ( found == null ) {
	    // The lookup uses ForumMapper's own package, so "@type" is a simple class name. A class
	    // rejected below is never cached and is checked again on every call.
	    found = Class . forName ( getClass () . getPackage () . getName () + "." + type );

	    // only classes annotated with JsonTypeInfo are accepted
	    if ( !isAnnotatedWithJsonTypeInfo ( found ) )
		throw new ClassNotFoundException ( found . getName () + " doesn't have JsonTypeInfo annotation" );
	    types . putIfAbsent ( type , found );
	}
	return found;
    }
}
