/* Stand-in for the host program: gives a parameter's editor the values to suggest. */
package com.solrevex.parameter;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

import java.util.List;

public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator op, ProgressListener pl);

	ResourceAction getAction();
}
