package rs.lib;

/**
 * Constants of the library.
 */
public class RsConstants {
	/**
	 * Recent locations read from the favorites become favorites as well.
	 */
	public static final boolean FAVORITES_AS_RECENT = true;
}
