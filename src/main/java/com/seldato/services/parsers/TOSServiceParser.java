/*
 * Declares an empty parser type with only a public no-argument constructor.
 */
package com.seldato.services.parsers;

public class TOSServiceParser {
	
	public TOSServiceParser(){};
}
