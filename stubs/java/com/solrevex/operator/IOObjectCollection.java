/* Stand-in for the host program: a collection of IO objects. */
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

public class IOObjectCollection<T extends IOObject> implements IOObject {

	private final List<T> objects = new ArrayList<>();

	public void add(T object) {
		objects.add(object);
	}

	public List<T> getObjects() {
		return objects;
	}
}
