/*
 * Places one egg actor, built from the egg hunt model's egg 6, on the landscape's "secondLine"
 * container when the part attaches, and removes and disposes it on detach.
 */
package yo.lib.parts;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {
    private EggActor actor;

    @Override
    protected void doAttach() {
        EggHuntModel eggHuntModel = stageModel.eggHuntModel;
        float scale = getVectorScale();
        DisplayObjectContainer line2 = (DisplayObjectContainer)getContentContainer().getChildByName("secondLine");

        Egg egg = eggHuntModel.getEgg(6);
        actor = new EggActor(egg, getLandscape());
        actor.setLandscapeVectorCoordinates(line2, 679.85f, 850.6f);
        actor.setScale(scale * 0.65f);
        actor.distance = 310.0f;
        // Index 0 puts the actor ahead of the line's existing children in child order.
        line2.addChildAt( actor, 0);
    }

    @Override
    protected void doDetach() {
        actor.parent.removeChild(actor);
        actor.dispose();
    }
}
