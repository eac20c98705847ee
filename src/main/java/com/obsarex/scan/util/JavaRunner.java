/*
 * Runs a Document through a named class's public static run(Document) method, found by reflection.
 * The class is loaded once with the thread's context class loader when the runner is built, and a
 * load failure is only logged. Runners with the same class name are equal.
 */
package com.obsarex.scan.util;

import com.obsarex.scan.Document;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Level;

public class JavaRunner implements Runner {

	String _className = null;
	Class<?> _cls = null;
	
	public JavaRunner(String className) {
		_className = className;		
		
		try {
			_cls = Thread.currentThread().getContextClassLoader().loadClass(_className);
		} catch (Exception e) {
			Config.getLogger().log(Level.SEVERE, "Java runner initialization error:"+e.getMessage());
			e.printStackTrace();
		}
	}

	public void run(Document doc) throws Exception {		
		// getMethod finds only public methods, so a missing or non-public run throws
		// NoSuchMethodException; a non-static one is rejected the same way below.
		Method run = _cls.getMethod("run", new Class<?>[]{Document.class});			
		int modifiers = run.getModifiers();
		
		if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
			run.invoke(null, new Object[]{doc});
			return;
		} else throw new NoSuchMethodException();		
	}	

	public String getClassName() {
		return _className;
	}
	
	public String toString() {
		return getClassName();
	}
	
	public int hashCode() {
		return getClassName().hashCode();
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof JavaRunner)) return false;
		
		// Equality compares the class names.
		return getClassName().equals(((JavaRunner) o).getClassName());
	}
}
