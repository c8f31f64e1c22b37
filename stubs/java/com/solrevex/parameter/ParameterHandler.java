/* Stand-in for the host program: anything that holds parameter values, such as an operator. */
package com.solrevex.parameter;

public interface ParameterHandler {
}
