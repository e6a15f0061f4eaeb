/*
 * Plain card entry for a photo landscape: it adds id, thumbnail and install/lock flags to the base
 * item, with rank fixed at 2.
 */
package yo.host.ui.landscape;

public class LandscapeCardItem extends LandscapeItem {
    public String landscapeId;
    public String thumbnailUrl;
    public boolean isNew;
    public boolean hasManifest;
    public boolean isLocal;
    public boolean isInstalled;

    public LandscapeCardItem(String id) {
        super(id);
        this.rank = 2;
    }
}
