/*
 * Draws the lit windows of a distant row of buildings and keeps their lighting in step with the
 * stage model. On attach it creates one BuildingLights object and adds it to the content's "body"
 * child or to the content container. Twenty block methods then fill its window sheet with grids of
 * windows, each position and size being a vector coordinate times the landscape's vector scale.
 * Once the sheet is completed, the stage model's moment, location info and distance-based color
 * transforms are pushed in, and later deltas repeat all or part of that. Play state is forwarded
 * to the lights, and detach removes and disposes them.
 */
package yo.lib.parts;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TempColorTransforms;

import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class BuildingWindowsPart extends LandscapePart {
    /**
     * Created in doAttach and cleared in doDetach; doPlay and the stage-model handlers dereference
     * it, so they depend on the part being attached.
     */
    private BuildingLights buildingLights;
    /**
     * The sheet held by buildingLights; every block method appends windows to it, and doAttach
     * completes it once, after the last block.
     */
    private BuildingWindowSheet windowSheet;
    /**
     * Vector-to-display factor read once per attach; every coordinate and size in the block
     * methods is multiplied by it, and it stays at the default 0 until doAttach sets it.
     */
    private float scale;

    public BuildingWindowsPart(String name) {
        super(name);
        // Both distances are 1200, the same value applyColorTransforms uses when looking up color
        // transforms.
        setParallaxDistance(1200);
        setDistance(1200);
    }

    @Override
    protected void doAttach() {
        // The argument 467 equals the total number of windows the twenty block methods add
        // (12+12+8+18+15+80+21+12+12+38+40+18+40+40+24+24+12+18+8+15), so changing a block's grid
        // changes that total.
        BuildingLights buildingLights = new BuildingLights(467);
        this.buildingLights = buildingLights;
        this.windowSheet = buildingLights.windowSheet;
        buildingLights.name = "Ozerki";
        // The lights go into a "body" child when one exists, otherwise straight into the content
        // container; doDetach removes them from whichever parent that was.
        DisplayObjectContainer body = (DisplayObjectContainer)getContentContainer().getChildByName("body");
        if (body == null) body = getContentContainer();

        body.addChild(buildingLights);
        // This must run before the first block method, because the blocks read this.scale; with
        // the default 0, every window would sit at the origin with zero size.
        this.scale = getVectorScale();
        //1
        addWindowBlockFirst();
        //2
        addWindowBlockSecond();
        //3
        addWindowBlockThird();
        //4
        addWindowBlockFourth();
        //5
        addWindowBlockFifth();
        //6
        addWindowBlockSixth();
        //7
        addWindowBlockSeventh();
        //8
        addWindowBlockEighth();
        //9
        addWindowBlockNinth();
        //10
        addWindowBlockTenth();
        //11
        addWindowBlockEleventh();
        //12
        addWindowBlockTwelfth();
        //13
        addWindowBlockThirteenth();
        //14
        addWindowBlockFourteenth();
        //15
        addWindowBlockFifteenth();
        //16
        addWindowBlockSixteenth();
        //17
        addWindowBlockSeventeenth();
        //18
        addWindowBlockEighteenth();
        //19
        addWindowBlockNineteenth();
        //20
        addWindowBlockTwentieth();

        // Called once, after every window has been added and before the stage model is applied to
        // the lights.
        this.windowSheet.complete();
        applyStageModel();
    }

    @Override
    protected void doDetach() {
        // Removes the lights from their actual parent rather than from a stored container, because
        // doAttach may have used either "body" or the content container.
        this.buildingLights.parent.removeChild(buildingLights);
        this.buildingLights.dispose();
        this.buildingLights = null;
    }

    @Override
    protected void doPlay(boolean play) {
        this.buildingLights.setPlay(play);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // A full change or a moment change reapplies moment, location and colors, and the return
        // keeps the light branch from applying colors a second time. A light-only change updates
        // colors alone, and any other delta is ignored.
        if (delta.all || (delta.momentModelDelta != null && delta.momentModelDelta.moment)) {
            applyStageModel();
            return;
        }
        if (delta.light) {
            applyColorTransforms();
        }
    }

    private void applyStageModel() {
        // Moment and location info are set first and colors last, so every stage-model refresh
        // ends with current color transforms.
        this.buildingLights.setMoment(this.stageModel.moment);
        this.buildingLights.setLocationInfo(this.stageModel.getLocation().getInfo());
        applyColorTransforms();
    }

    private void applyColorTransforms() {
        // Matches the distance set in the constructor.
        float distance = 1200;
        DisplayObjectContainer container = getContentContainer();
        // The body defaults to the content container. A "body_mc" child replaces it, and only in
        // that case is a "snow_mc" child looked up and given the snow transform.
        DisplayObject body = container;
        DisplayObject bodyMc = container.getChildByName("body_mc");
        if (bodyMc != null) {
            body = bodyMc;
            DisplayObject snowMc = container.getChildByName("snow_mc");
            if (snowMc != null) {
                setDistanceColorTransform(snowMc, distance, "snow");
            }
        }
        setDistanceColorTransform(body, distance);
        // Writes the light transform into the shared first scratch array instead of a new array,
        // then hands it to the lights as their air color transform.
        float[] lightColorParent = TempColorTransforms.getInstance().first;
        this.stageModel.findColorTransform(lightColorParent, distance, "light");
        this.buildingLights.updateAirColorTransform(lightColorParent);
    }

    /**
     * Lays out a 4-row by 3-column grid, all values times scale. The gaps come from where the next
     * window starts: dx = 31.2 - (16.35 + 10.55) = 4.3 and dy = 42.25 - (26.25 + 6.45) = 9.55.
     * Columns therefore start at 16.35, 31.2 and 46.05, and rows at 26.25, 42.25, 58.25 and 74.25.
     */
    private void addWindowBlockFirst() {
        float x = this.scale * 16.35f;
        float y = this.scale * 26.25f;
        float ww = this.scale * 10.55f;
        float wh = this.scale * 6.45f;
        float dx = (this.scale * 31.2f) - (x + ww);
        float dy = (this.scale * 42.25f) - (y + wh);
        for (int j = 0; j < 4; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                // Raised by one for each window, just before that window is added; every block
                // method does the same.
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                // Width and height are rounded up with Math.ceil, while x and y keep their
                // fractional values.
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                // Steps one window width plus the gap to the next column; the row loop resets x2,
                // so each row starts again at x.
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 4 rows by 3 columns with dx = 0, so the windows in a row touch; dy = 61.8 - (52.25 + 4.6) =
     * 4.95 gives a row pitch of 9.55.
     */
    private void addWindowBlockSecond() {
        float x = this.scale * 62.0f;
        float y = this.scale * 52.25f;
        float ww = this.scale * 8.766666f;
        float wh = this.scale * 4.6f;
        float dx = 0.0f;
        float dy = (this.scale * 61.8f) - (y + wh);
        for (int j = 0; j < 4; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 4 rows of 2 touching windows, row pitch 71.55 - 64.3 = 7.25.
     */
    private void addWindowBlockThird() {
        float x = this.scale * 94.25f;
        float y = this.scale * 64.3f;
        float ww = this.scale * 7.4f;
        float wh = this.scale * 3.95f;
        float dx = 0.0f;
        float dy = (this.scale * 71.55f) - (y + wh);
        for (int j = 0; j < 4; j++) {
            float x2 = x;
            for (int i = 0; i < 2; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 6 rows by 3 columns; column pitch 143.75 - 131.4 = 12.35, row pitch 29.6 - 15.25 = 14.35.
     */
    private void addWindowBlockFourth() {
        float x = this.scale * 131.4f;
        float y = this.scale * 15.25f;
        float ww = this.scale * 8.75f;
        float wh = this.scale * 5.8f;
        float dx = (this.scale * 143.75f) - (x + ww);
        float dy = (this.scale * 29.6f) - (y + wh);
        for (int j = 0; j < 6; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 5 rows of 3 touching windows, row pitch 52.4 - 42.85 = 9.55.
     */
    private void addWindowBlockFifth() {
        float x = this.scale * 171.9f;
        float y = this.scale * 42.85f;
        float ww = this.scale * 8.783334f;
        float wh = this.scale * 4.6f;
        float dx = 0.0f;
        float dy = (this.scale * 52.4f) - (y + wh);
        for (int j = 0; j < 5; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * The largest block: 16 rows of 5 touching windows, 80 in all, with row pitch 34.15 - 28.15 =
     * 6.0.
     */
    private void addWindowBlockSixth() {
        float x = this.scale * 292.35f;
        float y = this.scale * 28.15f;
        float ww = this.scale * 7.25f;
        float wh = this.scale * 3.3f;
        float dx = 0.0f;
        float dy = (this.scale * 34.15f) - (y + wh);
        for (int j = 0; j < 16; j++) {
            float x2 = x;
            for (int i = 0; i < 5; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 7 rows of 3 touching windows, row pitch 37.6 - 28.5 = 9.1.
     */
    private void addWindowBlockSeventh() {
        float x = this.scale * 432.9f;
        float y = this.scale * 28.5f;
        float ww = this.scale * 8.766666f;
        float wh = this.scale * 4.6f;
        float dx = 0.0f;
        float dy = (this.scale * 37.6f) - (y + wh);
        for (int j = 0; j < 7; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 4 rows of 3 touching windows, row pitch 53.15 - 45.55 = 7.6.
     */
    private void addWindowBlockEighth() {
        float x = this.scale * 472.95f;
        float y = this.scale * 45.55f;
        float ww = this.scale * 8.316667f;
        float wh = this.scale * 5.58f;
        float dx = 0.0f;
        float dy = (this.scale * 53.15f) - (y + wh);
        for (int j = 0; j < 4; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 3 rows of 4 windows, set as two touching pairs. gl is where the third window starts: dx =
     * 589.15 - (2 × 7.575 + 572.65) = 1.35, so the windows start at 572.65, 580.225, 589.15 and
     * 596.725.
     */
    private void addWindowBlockNinth() {
        float x = this.scale * 572.65f;
        float y = this.scale * 48.9f;
        float ww = this.scale * 7.575f;
        float wh = this.scale * 4.55f;
        float gl = this.scale * 589.15f;
        float dx = gl - (2.0f * ww + x);
        float dy = (this.scale * 58.4f) - (y + wh);
        for (int j = 0; j < 3; j++) {
            float x2 = x;
            for (int i = 0; i < 4; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww;
                // The gap is added only after the second window, which splits the row into pairs.
                if (i == 1) {
                    x2 += dx;
                }
            }
            y += wh + dy;
        }
    }

    /**
     * Adds 38 windows: three rows of six windows in pairs, then a tower section. dx = 621.7 - (2 ×
     * 7.575 + 605.2) = 1.35, so the pairs start at 605.2, 621.7 and 638.2; count sets how many
     * windows each tower row holds.
     */
    private void addWindowBlockTenth() {
        int count = 4;
        float x = this.scale * 605.2f;
        float y = this.scale * 53.35f;
        float ww = this.scale * 7.575f;
        float wh = this.scale * 4.6f;
        float gl = this.scale * 621.7f;
        float dx = gl - (2.0f * ww + x);
        float dy = (this.scale * 62.9f) - (y + wh);
        for (int j = 0; j < 3; j++) {
            float x2 = x;
            int i = 0;
            while (i < 6) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww;
                i++;
                // i is increased before the test, so the pair gap follows windows two and four.
                if (i % 2 == 0) {
                    x2 += dx;
                }
            }
            y += wh + dy;
        }
        // Tower rows start at the second pair's x. The first tower row follows the three lower
        // rows, at 53.35 + 3 × 9.55 = 82.0.
        float towerX = this.scale * 621.7f;
        for (int j = 0; j < 7; j++) {
            float x2 = towerX;
            int i = 0;
            while (i < count) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww;
                i++;
                if (i % 2 == 0) {
                    x2 += dx;
                }
            }
            y += wh + dy;
            // After the first tower row, y is reset to 94.85, so tower rows two and three sit at
            // 94.85 and 104.4.
            if (j == 0) {
                y = this.scale * 94.85f;
            }
            // From the fourth tower row on, rows start at 638.2 with count 2, keeping only the
            // right-hand pair; these four rows sit at 113.95, 123.5, 133.05 and 142.6.
            if (j == 2) {
                towerX = this.scale * 638.2f;
                count = 2;
            }
        }
    }

    /**
     * 8 rows of 5 touching windows, row pitch 77.05 - 69.45 = 7.6.
     */
    private void addWindowBlockEleventh() {
        float x = this.scale * 665.05f;
        float y = this.scale * 69.45f;
        float ww = this.scale * 9.74f;
        float wh = this.scale * 5.58f;
        float dx = 0.0f;
        float dy = (this.scale * 77.05f) - (y + wh);
        for (int j = 0; j < 8; j++) {
            float x2 = x;
            for (int i = 0; i < 5; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 6 rows by 3 columns; column pitch 765.5 - 746.8 = 18.7, row pitch 40.95 - 29.5 = 11.45.
     */
    private void addWindowBlockTwelfth() {
        float x = this.scale * 746.8f;
        float y = this.scale * 29.5f;
        float ww = this.scale * 13.3f;
        float wh = this.scale * 4.6f;
        float dx = (this.scale * 765.5f) - (x + ww);
        float dy = (this.scale * 40.95f) - (y + wh);
        for (int j = 0; j < 6; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 8 rows of 5 touching windows, row pitch 56.1 - 48.5 = 7.6.
     */
    private void addWindowBlockThirteenth() {
        float x = this.scale * 811.45f;
        float y = this.scale * 48.5f;
        float ww = this.scale * 11.96f;
        float wh = this.scale * 5.58f;
        float dx = 0.0f;
        float dy = (this.scale * 56.1f) - (y + wh);
        for (int j = 0; j < 8; j++) {
            float x2 = x;
            for (int i = 0; i < 5; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 8 rows of 5 touching windows, row pitch 56.7 - 50.15 = 6.55.
     */
    private void addWindowBlockFourteenth() {
        float x = this.scale * 906.95f;
        float y = this.scale * 50.15f;
        float ww = this.scale * 8.76f;
        float wh = this.scale * 3.15f;
        float dx = 0.0f;
        float dy = (this.scale * 56.7f) - (y + wh);
        for (int j = 0; j < 8; j++) {
            float x2 = x;
            for (int i = 0; i < 5; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 6 rows of 4 touching windows, row pitch 27.8 - 16.45 = 11.35.
     */
    private void addWindowBlockFifteenth() {
        float x = this.scale * 959.25f;
        float y = this.scale * 16.45f;
        float ww = this.scale * 8.6375f;
        float wh = this.scale * 5.45f;
        float dx = 0.0f;
        float dy = (this.scale * 27.8f) - (y + wh);
        for (int j = 0; j < 6; j++) {
            float x2 = x;
            for (int i = 0; i < 4; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * Same grid, window size and row pitch as the fifteenth block, shifted to start at x = 1002.8.
     */
    private void addWindowBlockSixteenth() {
        float x = this.scale * 1002.8f;
        float y = this.scale * 16.45f;
        float ww = this.scale * 8.6375f;
        float wh = this.scale * 5.45f;
        float dx = 0.0f;
        float dy = (this.scale * 27.8f) - (y + wh);
        for (int j = 0; j < 6; j++) {
            float x2 = x;
            for (int i = 0; i < 4; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * Same window size and 4 × 3 grid as the first block; column pitch 1058.55 - 1043.7 = 14.85,
     * row pitch 73.7 - 57.7 = 16.0.
     */
    private void addWindowBlockSeventeenth() {
        float x = this.scale * 1043.7f;
        float y = this.scale * 57.7f;
        float ww = this.scale * 10.55f;
        float wh = this.scale * 6.45f;
        float dx = (this.scale * 1058.55f) - (x + ww);
        float dy = (this.scale * 73.7f) - (y + wh);
        for (int j = 0; j < 4; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 6 rows by 3 columns; column pitch 1111.85 - 1102.55 = 9.3, row pitch 43.15 - 29.75 = 13.4.
     */
    private void addWindowBlockEighteenth() {
        float x = this.scale * 1102.55f;
        float y = this.scale * 29.75f;
        float ww = this.scale * 6.65f;
        float wh = this.scale * 5.4f;
        float dx = (this.scale * 1111.85f) - (x + ww);
        float dy = (this.scale * 43.15f) - (y + wh);
        for (int j = 0; j < 6; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 4 rows of 2 touching windows, row pitch 64.5 - 55.55 = 8.95.
     */
    private void addWindowBlockNineteenth() {
        float x = this.scale * 1133.2f;
        float y = this.scale * 55.55f;
        float ww = this.scale * 9.95f;
        float wh = this.scale * 4.3f;
        float dx = 0.0f;
        float dy = (this.scale * 64.5f) - (y + wh);
        for (int j = 0; j < 4; j++) {
            float x2 = x;
            for (int i = 0; i < 2; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }

    /**
     * 5 rows by 3 columns; column pitch 1178.25 - 1166.35 = 11.9, row pitch 40.9 - 29.45 = 11.45.
     */
    private void addWindowBlockTwentieth() {
        float x = this.scale * 1166.35f;
        float y = this.scale * 29.45f;
        float ww = this.scale * 8.45f;
        float wh = this.scale * 4.6f;
        float dx = (this.scale * 1178.25f) - (x + ww);
        float dy = (this.scale * 40.9f) - (y + wh);
        for (int j = 0; j < 5; j++) {
            float x2 = x;
            for (int i = 0; i < 3; i++) {
                this.windowSheet.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                this.windowSheet.addWindow(color, x2, y, (float) Math.ceil(ww), (float) Math.ceil(wh));
                x2 += ww + dx;
            }
            y += wh + dy;
        }
    }
}
