/*
 * Lays out a location label with an optional second line, a geo-location icon before the text, and
 * an optional search icon at the far edge, mirroring positions for right-to-left locales. Text
 * arrives through three setters. Override text clears primary and secondary text, and non-null
 * primary text clears the override. Each change invalidates the panel, and doContentLayout
 * truncates text with "..." to fit the width left beside the icons. The labels are created on the
 * first stage add, so layout and updateStyle need that to have happened.
 */
package yo.app.view.panel;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.FontStyles;
import rs.lib.ui.Panel;
import rs.lib.ui.UiManager;
import rs.lib.util.RsUtil;

public class LocationButton extends Panel {
    public DisplayObject geoLocationIcon;
    public DisplayObject searchIcon;
    private TextField primaryLabel;
    private TextField secondaryLabel;
    /**
     * Width left for text, recomputed on each layout and NaN before the first one.
     */
    public float maxWidth = Float.NaN;
    private String primaryText;
    private String secondaryText;
    private String overrideText;
    private final LocationButtonHost host;

    public LocationButton(LocationButtonHost host) {
        super(null);
        this.host = host;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The labels are created once; later stage adds reuse them.
        if (primaryLabel == null) {
            FontStyles fontStyles = stage.getUiManager().fontStyles;
            primaryLabel = new TextField(fontStyles.getMainStyle());
            addChild(primaryLabel);
            secondaryLabel = new TextField(fontStyles.getSmallStyle());
            addChild(secondaryLabel);
            secondaryLabel.setVisible(false);
        }
    }

    @Override
    protected void doContentLayout() {
        if (getWidth() == 0) return;

        boolean rtl = RsLocale.isRtl;
        UiManager ui = stage.getUiManager();
        float scale = ui.dpiScale;

        float gap = 8 * scale;

        // Example: width 300, paddingLeft 16, scale 2, search icon 40, visible geo icon 30 gives
        // 300 - 16 - (40 + 48) - 30 - 16 = 150.
        float maxWidth = getWidth() - paddingLeft;

        float edgePadding = 12 * scale;

        if (searchIcon != null) {
            maxWidth -= searchIcon.getWidth() + 2 * edgePadding;
        }

        if (geoLocationIcon.isVisible()) {
            maxWidth -= geoLocationIcon.getWidth();
            maxWidth -= gap;
        }

        this.maxWidth = maxWidth;
        // Widths under 10 are reported with the inputs that produced them.
        if (maxWidth < 10) {
            Logger.report("LocationButton.maxWidth is small", "maxWidth=" + maxWidth + ", getWidth()=" + getWidth() + ", gap=" + gap + ", searchIcon=" + (searchIcon != null?searchIcon.getWidth() : "null") + ", geoLocationIcon=" + (geoLocationIcon != null ? geoLocationIcon.getWidth() : "null, paddingLeft=" + paddingLeft));
        }

        //left align
        float dx = paddingLeft;

        //right align
        if (rtl) {
            // In right-to-left mode x runs negative from the right edge, and dx moves leftward.
            dx = - paddingLeft;
        }

        float fieldWidth = maxWidth;
        float centerY = getHeight() / 2;

        // layout geo location icon
        DisplayObject geoLocation = geoLocationIcon;
        if (geoLocation.isVisible()) {
            if (rtl) {
                // In right-to-left mode the icon's width is subtracted first, so the icon sits to
                // the left of dx.
                dx -= geoLocation.getWidth();
            }
            geoLocation.setX(dx);
            if (rtl) {
                dx -= gap;
            }
            else {
                dx += geoLocation.getWidth() + gap;
            }
        }

        boolean showSecondary = secondaryText != null;

        // Override text is limited by the label's max width rather than truncated with "...".
        if (overrideText != null) {
            // override mode. single label is shown
            primaryLabel.setMaxWidth(fieldWidth);
            primaryLabel.setText(overrideText);
            secondaryLabel.setVisible(false);
        }
        else {
            showSecondary = secondaryText != null;
            secondaryLabel.setVisible(showSecondary);

            if (showSecondary) {
                // 2-text mode, both primary and secondary
                fitTextToWidth(primaryLabel, primaryText, maxWidth);

                fitTextToWidth(secondaryLabel, secondaryText, maxWidth);
            }
            else {
                // single lable, primary text
                primaryLabel.setMaxWidth(maxWidth);
                primaryLabel.setText(primaryText);
            }
        }

        // layout text
        primaryLabel.setX(dx);

        if (secondaryLabel.isVisible()) {
            // Two-line mode: primary at the top gap, secondary below it by the primary text height
            // plus 4 * scale, and the geo icon centred on the primary text.
            primaryLabel.setY(gap);
            float fieldY = gap + primaryLabel.getTextHeight();

            fieldY += 4 * scale;
            secondaryLabel.setY(fieldY);
            secondaryLabel.setX(dx);

            DisplayObject geo = geoLocationIcon;
            if (geo.isVisible()) {
                float y = primaryLabel.getY() + primaryLabel.getTextHeight() / 2 - geo.getHeight() / 2;
                geo.setY(y);
            }
        }
        else {
            // 1 line text mode
            float labelHeight = primaryLabel.getTextHeight();
            primaryLabel.setY(centerY - labelHeight / 2);
        }

        if (geoLocationIcon != null) {
            // align geo location icon
            int lineHeight = primaryLabel.getFont().getLineHeight();
            // This recomputes the geo icon's y from the font line height, centred on the first
            // line, and replaces the y set in two-line mode.
            float geoY = primaryLabel.getY() + lineHeight / 2 - geoLocationIcon.getHeight() / 2;
            geoLocationIcon.setY(geoY);
        }

        // layout search icon
        if (searchIcon != null) {
            DisplayObject icon = searchIcon;
            // The search icon sits edgePadding in from the far edge and is mirrored for
            // right-to-left.
            dx = (getWidth() - icon.getWidth()) - edgePadding;
            if (rtl) {
                dx = - getWidth() + icon.getWidth() + edgePadding;
            }

            icon.setX(dx);
            icon.setY(centerY - icon.getHeight() / 2);
        }
    }

    public void setPrimaryText(String value) {
        if (RsUtil.equal(this.primaryText, value)) return;

        this.primaryText = value;
        // Non-null primary text leaves override mode; null leaves the override as it is.
        if (value != null) {
            overrideText = null;
        }
        invalidate();
    }

    public void setSecondaryText(String value) {
        if (RsUtil.equal(this.secondaryText, value)) return;

        this.secondaryText = value;
        invalidate();
    }

    public void setOverrideText(String value) {
        if (RsUtil.equal(this.overrideText, value)) return;

        overrideText = value;
        // Non-null override text clears both labels' texts; null leaves them unset until the
        // setters are called again.
        if (value != null) {
            primaryText = null;
            secondaryText = null;
        }
        invalidate();
    }

    private void fitTextToWidth(TextField label, String text, float maxWidth) {
        if (Float.isNaN(maxWidth)) {
            Logger.warn("LocationButton.wrapTextToField(), maxWidth is not NaN.");
            return;
        }

        // Clears the max width first so the label measures the full text unconstrained.
        label.setMaxWidth(Float.NaN);
        label.setText(text);
        if (text == null) {
            Logger.warn("text is null");
            return;
        }

        if (label.getTextWidth() <= maxWidth) {
            return;
        }

        // Removes one trailing character at a time and appends "..." until the text fits, for
        // example "Springfield" becomes "Springfiel...", then "Springfie...". It stops after 200
        // removals or when the text is empty, leaving the last attempt shown.
        int n = -1;
        String s = text;
        int LIMIT = 200;
        while (true) {
            n++;
            if (n >= LIMIT || s.length() == 0) {
                break;
            }

            s = s.substring(0, s.length() - 1);
            label.setText(s + "...");
            if (label.getTextWidth() <= maxWidth) {
                return;
            }
        }

        if (n == LIMIT) {
            Logger.warn("LocationButton.wrapTextToField(), too many iterations.");
        }
    }

    public void updateStyle() {
        UiManager ui = stage.getUiManager();
        // Applies the UI's color and alpha style values to both labels; the labels must already
        // exist.
        int color = ui.getInt("color");
        float alpha = ui.getFloat("alpha");
        primaryLabel.setColor(color);
        primaryLabel.setAlpha(alpha);
        secondaryLabel.setColor(color);
        secondaryLabel.setAlpha(alpha);
    }
}
