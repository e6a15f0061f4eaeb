package rs.lib.util;

public class MemoryUtil {

	/**
	 * Memory (MB) the VM may still allocate.
	 */
	public static double getAvailableMemoryMb() {
		Runtime r = Runtime.getRuntime();
		// The used heap is total minus free, and the rest of maxMemory can still be allocated.
		return (r.maxMemory() - (r.totalMemory() - r.freeMemory())) / (1024.0 * 1024.0);
	}
}
