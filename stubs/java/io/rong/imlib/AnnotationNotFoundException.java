package io.rong.imlib;

/** Stand-in for Rong IMLib 1.x: a message type registered without its {@link MessageTag}. */
public class AnnotationNotFoundException extends Exception {
	public AnnotationNotFoundException(String message) {
		super(message);
	}
}
