/*
 * Converts a DomainException to a string and back, reporting any failure in either direction as
 * ExceptionMappingException.
 */
package com.obtazo.nemo.model;

public interface IDomainExceptionMapper {
	DomainException decode(String raw) throws ExceptionMappingException;

	String encode(DomainException exception) throws ExceptionMappingException;
}
