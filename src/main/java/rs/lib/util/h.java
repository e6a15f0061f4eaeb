package rs.lib.util;

public class h {

	/**
	 * Memory (MB) the VM may still allocate.
	 */
	public static double a() {
		Runtime r = Runtime.getRuntime();
		return (r.maxMemory() - (r.totalMemory() - r.freeMemory())) / (1024.0 * 1024.0);
	}
}
