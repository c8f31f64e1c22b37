/* Stand-in for the host program: an action of its GUI. */
package com.solrevex.gui.tools;

public abstract class ResourceAction {
}
