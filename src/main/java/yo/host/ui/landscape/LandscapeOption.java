/*
 * Pairs a name and a path with a custom flag that is false unless given; toString returns the name
 * alone.
 */
package yo.host.ui.landscape;

public class LandscapeOption {
	public String name;
	public String path;
	public boolean custom;

	public LandscapeOption(String name, String path) {
		this.name = name;
		this.path = path;
	}
	
	public LandscapeOption(String name, String path, boolean custom) {
		this(name, path);
		this.custom = custom;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
