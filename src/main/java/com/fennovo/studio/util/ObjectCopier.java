/*
 * The copy shares no references with the source.
 */
package com.fennovo.studio.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copies of Serializable objects, by writing them out and reading them back.
 */
public final class ObjectCopier {

	private ObjectCopier() {
	}

	/**
	 * The object and everything it references must be serializable; a failure surfaces as
	 * IllegalArgumentException, and callers cast the result.
	 */
	public static Object copy(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the buffered bytes before toByteArray reads them.
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			Object copy = in.readObject();
			in.close();
			return copy;
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("cannot copy " + object, e);
		}
	}
}
