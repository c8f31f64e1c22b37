/* Stand-in for the host program: the entry point of its professional extension. */
package com.solrevex.extension.professional;

public class PluginInitProfessional {
}
