package com.ibm.zcc.ws.rd.utils;

/**
 * A dotted name such as "a.b.Foo", seen as its pieces "a", "b" and "Foo".
 */
public class QualifiedName {

	private final String[] pieces;

	public QualifiedName(String dottedName) {
		pieces = dottedName.split("\\."); //$NON-NLS-1$
	}

	public int numPieces() {
		return pieces.length;
	}

	public String piece(int i) {
		return pieces[i];
	}

	public String last() {
		return pieces[pieces.length - 1];
	}

	/**
	 * Every piece but the last, dotted: the package part of a type name ("" for none).
	 */
	public String allButLastPiece() {
		return String.join(".", java.util.Arrays.copyOf(pieces, pieces.length - 1)); //$NON-NLS-1$
	}
}
