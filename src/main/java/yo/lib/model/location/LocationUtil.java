package yo.lib.model.location;

public class LocationUtil {

	/**
	 * Location ids are GeoNames ids written "gn:NNN"; a bare number is the same id, so
	 * "2640729" becomes "gn:2640729". Other ids stay as they are.
	 */
	public static String normalizeId(String id) {
		if (id == null) return null;
		// Only an all-digit id is prefixed; ids with "gn:" and ids like "#home" pass as they are.
		if (id.matches("\\d+")) return "gn:" + id;
		return id;
	}
}
