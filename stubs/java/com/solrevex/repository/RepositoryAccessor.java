/* Stand-in for the host program: the accessor to the repository that a process belongs to. */
package com.solrevex.repository;

public class RepositoryAccessor {
}
