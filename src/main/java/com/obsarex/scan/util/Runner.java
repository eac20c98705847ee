package com.obsarex.scan.util;

import com.obsarex.scan.Document;

/**
 * One action on a document that may throw any exception. ProgramManager picks one per mime type
 * and calls it.
 */
public interface Runner {
	public void run(Document doc) throws Exception;
}
