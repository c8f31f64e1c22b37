/* Stand-in for the host program: its main window, handed to a plug-in's initGui. */
package com.solrevex.gui;

public class MainFrame {
}
