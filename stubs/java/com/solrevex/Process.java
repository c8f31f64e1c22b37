/* Stand-in for the host program: a process that runs its operators in order. */
package com.solrevex;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.RepositoryAccessor;

import java.util.ArrayList;
import java.util.List;

public class Process {

	private final RepositoryAccessor repositoryAccessor = new RepositoryAccessor();

	private final List<Operator> operators = new ArrayList<>();

	public RepositoryAccessor getRepositoryAccessor() {
		return repositoryAccessor;
	}

	public void add(Operator operator) {
		operator.setProcess(this);
		operators.add(operator);
	}

	public void run() throws OperatorException {
		for (Operator operator : operators) {
			operator.doWork();
		}
	}
}
