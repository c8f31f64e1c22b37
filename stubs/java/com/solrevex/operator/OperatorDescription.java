/* Stand-in for the host program: describes an operator class. */
package com.solrevex.operator;

public class OperatorDescription {
}
