package lib.common.util;

/**
 * Console log lines tagged with the class name: debug to stdout, error to stderr.
 */
public class ConsoleUtil
{
	public static void debug(Class<?> c, String msg)
	{
		System.out.println(c.getName() + ": " + msg);
	}

	public static void error(Class<?> c, String msg)
	{
		System.err.println(c.getName() + ": " + msg);
	}
}
