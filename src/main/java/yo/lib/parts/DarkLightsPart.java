/*
 * Tints a landscape layer at distance 1500 from the stage model and shows its "lights" child only
 * while the light model reports darkness for humans. Attach and any full or light delta run the
 * same update, and detach does nothing.
 */
package yo.lib.parts;

import rs.lib.color.ColorTransformUtil;
import rs.lib.display.DisplayObject;
import rs.lib.display.TempColorTransforms;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class DarkLightsPart extends LandscapePart {
    public DarkLightsPart(String name) {
        super(name);
        setDistance(1500f);
    }

    @Override
    protected void doAttach() {
        updateLightColors();
    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            updateLightColors();
        }
    }

    private void updateLightColors() {
        // The body always gets the plain transform, and an optional "snow" child gets the snow
        // transform. The lights transform is computed every time but applied only when dark, after
        // the lights are shown or hidden.
        boolean isDark = stageModel.light.isDarkForHuman();
        float[] bodyCt = TempColorTransforms.getInstance().first;
        stageModel.findColorTransform(bodyCt, 1500f);

        float[] lightsCt = TempColorTransforms.getInstance().second;
        stageModel.findColorTransform(lightsCt, 1500f, "light");

        DisplayObject lights = getContentContainer().getChildByName("lights");

        ColorTransformUtil.apply(getContentContainer().getChildByName("body"), bodyCt);

        DisplayObject snow = getContentContainer().getChildByName("snow");
        if (snow != null) {
            float[] snowCt = TempColorTransforms.getInstance().third;
            stageModel.findColorTransform(snowCt, 1500f, "snow");
            ColorTransformUtil.apply(snow, snowCt);
        }
        lights.setVisible(isDark);
        if (!isDark) return;

        ColorTransformUtil.apply(lights, lightsCt);
    }
}
