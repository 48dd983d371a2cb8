/*
 * Subclasses AlbumObjectProperties and adds only a package-private constructor that passes the
 * album object up.
 */
package se.dradedex.milenix;

public class AOP extends AlbumObjectProperties{

	AOP(AlbumObject ao){
		super(ao);
	}
	
}
