/* Stand-in for the host program: the kinds of text a text parameter holds. */
package com.solrevex.parameter;

public enum TextType {
	PLAIN
}
