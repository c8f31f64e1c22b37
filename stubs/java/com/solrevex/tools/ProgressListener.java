/* Stand-in for the host program: follows the progress of a task; this one shows nothing. */
package com.solrevex.tools;

public class ProgressListener {

	public void setCompleted(int completed) {}

	public void complete() {}
}
