package com.dalvetec.infinitestudio.image.svg;

import java.io.IOException;

/**
 * The input is not an SVG this parser can read. It is an IOException, so the callers that read
 * a file and handle its failures handle this too.
 */
public class SVGParseException extends IOException {

	public SVGParseException(String message) {
		super(message);
	}

	public SVGParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
