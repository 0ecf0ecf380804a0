package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An object stream that reads only the classes it is told to expect (setClassName: class names or
 * package prefixes) besides the basic Java types (java.lang, java.util, java.math, timestamps and
 * arrays of those); any other class in the stream is refused.
 */
public class ITOMObjectInputStream extends ObjectInputStream {

	private static final String[] BASIC_TYPES = {"java.lang.", "java.util.", "java.math.", "java.sql.Timestamp", "java.sql.Date"};
	private final List<String> allowedClasses = new ArrayList<String>();

	public ITOMObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	public void setClassName(String className) {
		allowedClasses.add(className);
	}

	public void setClassName(String[] classNames) {
		allowedClasses.addAll(Arrays.asList(classNames));
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!isAllowed(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "Class not allowed in this stream");
		}
		return super.resolveClass(desc);
	}

	private boolean isAllowed(String name) {
		String className = name;
		// An array is allowed when its element type is: "[J" (long[]), "[Ljava.lang.String;".
		while (className.startsWith("[")) {
			className = className.substring(1);
		}
		if (className.length() == 1) {
			return true;
		}
		if (className.startsWith("L") && className.endsWith(";")) {
			className = className.substring(1, className.length() - 1);
		}
		for (String basic : BASIC_TYPES) {
			if (className.startsWith(basic)) {
				return true;
			}
		}
		for (String allowed : allowedClasses) {
			if (className.equals(allowed) || className.startsWith(allowed + ".") || className.startsWith(allowed + "$")) {
				return true;
			}
		}
		return false;
	}
}
