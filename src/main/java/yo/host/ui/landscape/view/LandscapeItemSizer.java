/*
 * Computes a landscape list column width in pixels from the screen size, a content margin and a
 * default item size. snapToGrid then adjusts the width so the last visible item is cut neither to
 * a sliver nor to almost its whole width.
 */
package yo.host.ui.landscape.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import rs.lib.DeviceProfile;

import yo.app.R;

public class LandscapeItemSizer {
	public static int getColumnWidth(Context context) {
		Resources resources = context.getResources();
		int defSize = Math.round(resources.getDimension(R.dimen.organizer_horizontal_list_item_size)); 
		int[] screenSize = rs.lib.util.DisplayUtil.getScreenSize(context);
		int minSize = screenSize[0] < screenSize[1] ? screenSize[0] : screenSize[1];
		int padding = resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2;
		minSize -= padding;
		
		
		// Dividing by 3.25 shows about three and a quarter items; for example, a 1000 px usable
		// side gives round(307.7) = 308.
		float fractionSize = 3.25f;
		int size = Math.round(minSize/fractionSize);		
		
		if(DeviceProfile.isTablet && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			int maxWidth = screenSize[0] - padding;
			size = snapToGrid(maxWidth, size);
		}
		else{
			if (size < defSize)
				size = snapToGrid(minSize, defSize);
		}
		return size;
	}
	
	// Keeps the fraction of the last visible item between a quarter and three quarters
	private static int snapToGrid(int maxSize, int uniformSize){
		// For example, maxSize 1000 with uniformSize 320 gives 3.125, whose fraction 0.125 is
		// below 0.25, so the size becomes round(1000/2.75) = 364; with 300 the fraction is 0.333
		// and 300 is kept.
		float count = (float)Math.floor(maxSize/(float)uniformSize);
		float snapAdjust = 0.25f;
		float decimal = maxSize/(float)uniformSize%1;
		int size = uniformSize;
		if(decimal < snapAdjust)
			size = Math.round(maxSize/(count - snapAdjust));
		else if(decimal > 0.75)
			size = Math.round(maxSize/(count + snapAdjust));
		return size;
	}
}
