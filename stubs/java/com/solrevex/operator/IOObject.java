/* Stand-in for the host program: anything that flows between operators. */
package com.solrevex.operator;

public interface IOObject {
}
