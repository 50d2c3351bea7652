/*
 * Contract for getting a File by name; creating it may throw IOException.
 */
package com.mellavan.accent.recorder;

import java.io.File;
import java.io.IOException;

public interface TemporaryFileGenerator {

	File createFile(final String fileName) throws IOException;
}
