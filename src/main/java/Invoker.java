import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * A simple main class that invokes another, specified, main class. The purpose
 * is to configure the classpath with support for plugin jars found under the
 * directory "plugins/[PLUGIN_NAME]/lib"
 */
public class Invoker {

  public static final String DEFAULT_SCAN_CLASS = "com.obsarex.scan.ui.App";

  /**
   * With no arguments the default class is launched with an empty argument array; otherwise
   * args[0] names the class and the rest are passed through.
   */
  public static void main(String args[]) {
    try {
      String className = null;

      if (args.length == 0)
        className = DEFAULT_SCAN_CLASS;
      else
        className = args[0];

      String[] classArgs = new String[0];

      if (args.length > 1) {
        // skip the first argument which is used to define the main class name
        classArgs = new String[args.length - 1];
        for (int i = 1; i < args.length; i++)
          classArgs[i - 1] = args[i];
      }

      // Building the classpath can throw when lib is missing, which lands in the catch below and
      // the target class is never loaded.
      URL[] classpathURLs = getSCANClasspath();
      launch(className, classArgs, classpathURLs);
    } catch (Exception e) {
      System.err.println("Launch problem occurred : " + e.getMessage());
      e.printStackTrace();
    }
  }

  static URLClassLoader childLoader = null;

  public static ClassLoader getPluginsClassLoader() {
    return childLoader;
  }

  private static void launch(String className, String[] classArgs, URL[] classpathURLs) {
    // The loader's parent is the system class loader, so classes on the launcher's own classpath
    // win over jars found under lib and plugins.
    childLoader = new URLClassLoader(classpathURLs);

    try {
      // Set before loading so code in the launched application that uses the context loader can
      // see plugin jars.
      Thread.currentThread().setContextClassLoader(childLoader);
      // Initialization is deferred (false) until main is invoked, so static initializer failures
      // surface as invocation errors, not lookup errors.
      Class<?> launchedClass = Class.forName(className, false, childLoader);
      Method main = launchedClass.getMethod("main", new Class[] { String[].class });

      // main must be public and static
      int modifiers = main.getModifiers();
      // getMethod only finds public methods, so the static check is the one that matters; an
      // instance main is reported as having no entry point.
      if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers))
        throw new NoSuchMethodException();

      // Passing the array wrapped in Object[] makes it the single String[] argument rather than
      // spreading it as varargs.
      main.invoke(null, new Object[] { classArgs });
    } catch (InvocationTargetException e) {
      Throwable targetException = e.getTargetException();
      System.err.println("Class " + className + " threw an exception: " + targetException.toString());
      targetException.printStackTrace();
    } catch (NoSuchMethodException e) {
      System.err.println("Class " + className + " has no command line entry point method.");
    } catch (IllegalAccessException e) {
      System.err.println("Class " + className + " is not accessible: " + e.getMessage());
    } catch (ClassNotFoundException e) {
      System.err.println("Class " + className + " not found.");
    }
  }

  /**
   * Collects the jar files found under lib/ and under
   * plugins/[plugin name]/lib/ of the working directory.
   * 
   * @return URLs of the jars to put on the classpath
   * @throws Exception if the main lib directory is not found
   */
  private static URL[] getSCANClasspath() throws Exception {
    Vector<URL> urls = new Vector<URL>();
    
    FilenameFilter jarFilter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
      }
    };

    File libDir = new File("lib");
    // Paths are relative to the working directory, so the launcher must be started from the
    // install root.
    if (!libDir.isDirectory())
      throw new Exception("Main library dir is not found: " + libDir.getAbsolutePath());

    // listFiles returns jars in no guaranteed order, so classpath precedence among lib jars is
    // unspecified; lib jars still precede all plugin jars.
    File[] libJars = libDir.listFiles(jarFilter);
    for (int i = 0; i < libJars.length; i++) // Add jars in lib dir to classpath
      urls.add(libJars[i].toURL());

    File pluginsDir = new File("plugins");

    if (pluginsDir.isDirectory()) {
      File plugins[] = pluginsDir.listFiles();
      for (int i = 0; i < plugins.length; i++) {
        // A plugin directory whose name begins with "__" is skipped entirely, which disables it
        // without deleting it.
        if (plugins[i].isDirectory() && !plugins[i].getName().startsWith("__")) { // Don't include plugins starting with __
          File pluginlibDir = new File(plugins[i], "lib");
          if (pluginlibDir.isDirectory()) {
            File[] pluginJars = pluginlibDir.listFiles(jarFilter);
            for (int j = 0; j < pluginJars.length; j++)
              urls.add(pluginJars[j].toURL());
          }
        }
      }
    }
    return urls.toArray(new URL[0]);
  }
}
