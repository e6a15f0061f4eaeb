/*
 * Robolectric tests drive the landscape organizer from the main screen and check what reaches the
 * stage and the stored locations. Each test starts the app with App.start and prepares landscape
 * files, permissions or a location. It then opens the organizer with openOrganizer, which sets the
 * shared request and organizer fields. After tapping cards, action modes, dialogs or the document
 * picker, it hands the organizer's result back through returnResult, which needs both fields set
 * and the organizer finishing. It then waits until the stage or the model shows the chosen
 * landscape, and stops the app.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.weather.WeatherServer;
import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.AppSession;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.test.App;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LandscapeOrganizerTest {
    /**
     * The running app from App.start; each test starts it and stops it at its end.
     */
    private App app;
    /**
     * The start-for-result request the main activity made when opening the organizer, kept so
     * returnResult can answer that same intent.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Organizer built from the request's intent, replaced on each call to openOrganizer.
     */
    private LandscapeOrganizerActivity organizer;

    /** FileProvider keeps its roots for the process: those of an earlier test's data folder go. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The private static cache is cleared by reflection, so getUriForFile in browse resolves
        // roots against the current test's files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A landscape file (manifest, photo, mask) named NAME.yla in the storage folder of the kind. */
    private static File writeLandscape(String name, int kind) throws Exception {
        // The target path comes from LandscapeStorage for the kind, so the organizer's own scan of
        // that folder finds the file.
        File file = new LandscapeStorage(RuntimeEnvironment.getApplication()).getFile(name, kind);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The archive holds one entry, a JSON manifest whose only field is the name, e.g. name
            // Lake gives {"name": "Lake"}; tests check that name after import or edit.
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"name\": \"" + name + "\"}").getBytes());
        }
        // Returned so callers can move it, take its URI or check later that it was deleted.
        return file;
    }

    /**
     * The user picks London; the organizer shows what the app knows of it, so the test waits until the
     * weather's new digest has brought London's info from the server in place of the built-in one.
     */
    private void selectLondon() {
        // The LocationInfo object is fetched before selection so its digest can be compared with
        // the one it holds afterwards.
        LocationInfo london = LocationInfoCollection.geti().get("gn:2643743");
        String builtIn = london.getServerInfo().getDigest();
        app.controller.selectLocation("gn:2643743", false);
        // Both conditions are needed: the selected id can change before the server's info arrives,
        // and tests that read the photo landscape card need that info in place.
        Loop.until(() -> "gn:2643743".equals(Host.getInstance().getModel().getLocationManager().getSelectedId())
                && !builtIn.equals(london.getServerInfo().getDigest()));
    }

    /** The main screen's menu opens the organizer: it is started as MainFragment asks. */
    private void openOrganizer() {
        // MainFragment starts the organizer for a result; Robolectric does not launch it, so the
        // next started-for-result intent is read from the shadow and built by hand.
        app.fragment.openLandscapeOrganizer(null);
        request = shadowOf(app.activity).getNextStartedActivityForResult();
        organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup().get();
        // The landscape fragment and its view appear after setup, and list and card look up views
        // inside them.
        Loop.until(() -> organizer.getLandscapeFragment() != null && organizer.getLandscapeFragment().getView() != null);
    }

    /**
     * Finds the RecyclerView inside a card: the photo card keeps it under photo_landscapes, every
     * other card under the shared list id.
     */
    private RecyclerView list(int card) {
        View view = organizer.findViewById(card);
        return card == R.id.photo_landscape_card ? view.findViewById(R.id.photo_landscapes) : view.findViewById(R.id.list);
    }

    /** The card at the position, once its list is laid out. */
    private View card(int card, int position) {
        RecyclerView list = list(card);
        // Robolectric does no layout on its own, so the list is measured (width exactly 1080,
        // height at most 1920) and laid out; only then are view holders bound, and a position
        // outside the laid-out rows gives a null holder and a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int card, int position) {
        // A click on the item view runs the adapter's click handling, which the tests read back
        // from the organizer's result intent.
        card(card, position).performClick();
    }

    /** The organizer's result goes back to the main screen. */
    private void returnResult() {
        // The result is only final once the organizer has finished itself; this fails if the tap
        // did not lead to finish.
        assertTrue(organizer.isFinishing());
        ShadowActivity shadow = shadowOf(organizer);
        // Delivers the organizer's code and data to the main activity under the original request
        // intent, as Android would on return.
        shadowOf(app.activity).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The user picks the file in the document picker that the organizer's Browse opened. */
    private void browse(File file) {
        // Browse must start a document picker for a result; the assertion below checks it uses
        // ACTION_OPEN_DOCUMENT.
        organizer.findViewById(R.id.browse).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The authority must match the FileProvider declared by the app, and the file must lie
        // under one of its roots, as files under downloads in picked do.
        Uri uri = FileProvider.getUriForFile(organizer, "yo.app.fileprovider", file);
        // The picker's answer carries the content URI as data, the way a real document picker
        // replies.
        shadowOf(organizer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static File picked(String name) {
        // mkdirs is needed because the downloads folder may not exist in a fresh test data folder.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        dir.mkdirs();
        return new File(dir, name);
    }

    @Test
    public void aPickedLandscapeFileIsImportedAndSelectedAndAPickedPhotoBecomesALandscapeOfTheUser() throws Exception {
        app = App.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openOrganizer();
        File yla = picked("Lake.yla");
        // Moving the file out of the storage folder means the organizer must import it rather than
        // find it by scanning.
        writeLandscape("Lake", 1).renameTo(yla);
        browse(yla);
        Loop.until(organizer::isFinishing);
        String id = shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId");
        // The imported copy's id is a file URI; its parent folder must be the storage folder for
        // kind 4, so the organizer copied rather than referenced the picked file.
        assertTrue(id, new File(Uri.parse(id).getPath()).getParent().equals(new LandscapeStorage(organizer).getDirPath(4)));
        assertEquals("Lake", LandscapeInfoCollection.geti().get(id).getManifest().getName());
        returnResult();
        // Waits until the main screen's stage has loaded the imported landscape, its id the one
        // sent back.
        Loop.until(() -> id.equals(app.controller.getView().screen.yoStage.getLandscape().info.getId()));

        openOrganizer();
        File jpg = picked("Meadow.jpg");
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // An 80 by 60 green JPEG is enough for the organizer to treat the picked file as a photo
        // and open the sky editor.
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        browse(jpg);
        ShadowActivity.IntentForResult edit = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, edit.intent.getAction());
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit.intent).setup().get();
        // The editor's layout is walked by position: the last child of the content root is a
        // button row, and its second button finishes the editor with the new landscape's URI as
        // result data.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        buttons = (ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1);
        buttons.getChildAt(1).performClick();
        Loop.until(editor::isFinishing);
        // The editor's result goes back to the organizer under the edit request, as the organizer
        // started it for a result.
        shadowOf(organizer).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        String photoId = shadowOf(editor).getResultIntent().getDataString();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(photoId);
        // The landscape is named after the picked file without its extension, Meadow.jpg giving
        // Meadow.
        assertEquals("Meadow", info.getManifest().getName());
        RecyclerView user = list(R.id.user_landscape_card);
        // The new photo landscape shows up as the only card among the user's landscapes once the
        // list reloads.
        Loop.until(() -> user.getAdapter().getItemCount() == 1);
        tap(R.id.user_landscape_card, 0);
        assertEquals(photoId, shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
        returnResult();
        Loop.until(() -> photoId.equals(app.controller.getView().screen.yoStage.getLandscape().info.getId()));
        app.stop();
    }

    /** Long-presses the card at the position and taps the item of the action mode that starts. */
    private void act(int card, int position, int action) throws Exception {
        // The long press starts an action mode on the delegate; the mode is private to AppCompat,
        // so its menu is reached by reflection on mActionMode to trigger the item by id.
        card(card, position).performLongClick();
        Field field = organizer.getDelegate().getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(organizer.getDelegate())).getMenu().performIdentifierAction(action, 0);
    }

    @Test
    public void aUserLandscapeIsEditedSharedAndDeleted() throws Exception {
        File file = writeLandscape("Garden", 1);
        // User landscapes are identified by the file URI of their file; edit and delete are
        // checked against this id and file.
        String id = Uri.fromFile(file).toString();
        app = App.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openOrganizer();
        Loop.until(() -> list(R.id.user_landscape_card).getAdapter().getItemCount() == 1);

        act(R.id.user_landscape_card, 0, R.id.action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(organizer).getNextStartedActivityForResult();
        // Edit opens the sky editor on the landscape's own id, not on a copy.
        assertEquals(id, edit.intent.getDataString());
        ActivityController<SkyEraserActivity> editor = Robolectric.buildActivity(SkyEraserActivity.class, edit.intent).setup();
        // The editor's root holds the name field as its second child and a button row as its
        // third; the row's second button ends editing with a result.
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("Rose garden");
        ((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();
        Loop.until(editor.get()::isFinishing);
        shadowOf(organizer).receiveResult(edit.intent, shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
        assertEquals("Rose garden", LandscapeInfoCollection.geti().get(id).getManifest().getName());
        // the card reloads the user's landscapes
        Loop.until(() -> !LoaderManager.getInstance(organizer).hasRunningLoaders());

        act(R.id.user_landscape_card, 0, R.id.action_share);
        Intent chooser = shadowOf(organizer).getNextStartedActivity();
        // The share goes through a chooser; the real ACTION_SEND_MULTIPLE intent is its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        Uri shared = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // Reading the shared URI through the content resolver proves it serves the landscape file
        // byte for byte.
        try (InputStream in = organizer.getContentResolver().openInputStream(shared)) {
            assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), in.readAllBytes()));
        }

        act(R.id.user_landscape_card, 0, R.id.action_delete);
        // Delete asks for confirmation; the positive button removes both the card and the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Loop.until(() -> list(R.id.user_landscape_card).getAdapter().getItemCount() == 0);
        assertFalse(file.exists());
        app.stop();
    }

    @Test
    public void anInterruptedStoragePermissionRequestCanBeMadeAgain() throws Exception {
        writeLandscape("Garden", 1);
        app = App.start();
        openOrganizer();
        // Without the storage permission the restore button asks for it; Robolectric turns the
        // request into a started activity with the permission-request action.
        organizer.findViewById(R.id.restore_button).performClick();
        Intent asked = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        // the request is interrupted: no answers come
        shadowOf(organizer).receiveResult(asked, Activity.RESULT_CANCELED, null);
        // If the first request were still seen as pending, no new request would start and the next
        // line would fail on a null result.
        organizer.findViewById(R.id.restore_button).performClick();
        asked = shadowOf(organizer).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The answer lists the permission with result 0, Android's value for granted, and the
        // permission is also granted on the application so later checks pass.
        shadowOf(organizer).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        // After the grant the organizer loads the user's landscape written before the app started.
        Loop.until(() -> list(R.id.user_landscape_card).getAdapter().getItemCount() == 1);
        app.stop();
    }

    @Test
    public void aLockedPhotoLandscapeStaysLockedWithoutAnAdAndTheDialogOffersTheFullVersion() throws Exception {
        app = App.start();
        selectLondon();
        // the free edition, not paid for
        HostModel.edition = HostModel.Edition.FREE;
        openOrganizer();
        // The second photo landscape is shown as locked in the free edition.
        assertEquals(View.VISIBLE, card(R.id.photo_landscape_card, 1).findViewById(R.id.iv_locked).getVisibility());
        tap(R.id.photo_landscape_card, 1);
        // Choosing to watch an interstitial shows the progress view until the ad attempt ends.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.watch_interstitial).performClick();
        View progress = organizer.findViewById(R.id.progress_view);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Loop.until(() -> progress.getVisibility() == View.GONE);
        // With no ad shown, the organizer stays open and the landscape stays locked.
        assertFalse(organizer.isFinishing());
        assertEquals(View.VISIBLE, card(R.id.photo_landscape_card, 1).findViewById(R.id.iv_locked).getVisibility());

        tap(R.id.photo_landscape_card, 1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.install_full_version).performClick();
        // Choosing the full version finishes the organizer with result code 11, and the main
        // screen reacts to that code by opening the store.
        assertEquals(11, shadowOf(organizer).getResultCode());
        returnResult();
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page opened is the URL HostModel gives.
        assertEquals(HostModel.getAppStoreUrl(), store.getDataString());
        app.stop();
    }

    @Test
    public void thePaidEditionMovesTheFreeEditionsLandscapesAndTheLocationsFollow() throws Exception {
        // the free edition's landscape folder, as the helper names it
        Matcher folder = Pattern.compile("getStorageLandscapeDir\\(\"(\\w+)\"\\)").matcher(new String(Files.readAllBytes(
                new File("src/main/java/yo/host/ui/landscape/LandscapeMigrationHelper.java").toPath())));
        assertTrue(folder.find());
        File free = new File(AppSession.getStorageLandscapeDir(folder.group(1)), "Lake.yla");
        free.getParentFile().mkdirs();
        writeLandscape("Lake", 1).renameTo(free);
        app = App.start();
        LocationInfo oxford = LocationInfoCollection.geti().get("gn:2640729");
        // Oxford is bound to the landscape at its free-edition path, so the test can check that
        // the binding follows the move.
        oxford.setLandscapeId(Uri.fromFile(free).toString());
        oxford.apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openOrganizer();
        // Opening the organizer with storage access triggers the move; the card count of one shows
        // the moved file is listed.
        Loop.until(() -> list(R.id.user_landscape_card).getAdapter().getItemCount() == 1);
        File moved = new LandscapeStorage(organizer).getFile("Lake", 1);
        assertTrue(moved.isFile());
        assertFalse(free.exists());
        // Oxford's landscape id now points at the file URI in the paid edition's storage.
        assertEquals(Uri.fromFile(moved).toString(), Host.getInstance().getModel().getLandscapeId("gn:2640729"));
        app.stop();
    }

    @Test
    public void organizerShowsTheLandscapesAndThePickedOneIsLoadedAndStoredForTheLocation() throws Exception {
        writeLandscape("Garden", 1);
        writeLandscape("Harbour", 4);
        app = App.start();
        // the user let the app read the landscapes kept on the device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        selectLondon();
        openOrganizer();
        // Both cards load asynchronously from the files written above; waiting on both avoids
        // counting before they fill.
        Loop.until(() -> list(R.id.user_landscape_card).getAdapter().getItemCount() > 0
                && list(R.id.imported_landscape_card).getAdapter().getItemCount() > 0);
        // The native card lists exactly the ids the main fragment passed in the request's ids
        // extra.
        assertEquals(request.intent.getStringArrayListExtra("ids").size(), list(R.id.native_landscape_card).getAdapter().getItemCount());
        // London offers two photo landscapes, matching the server's info fetched in selectLondon.
        assertEquals(2, list(R.id.photo_landscape_card).getAdapter().getItemCount());

        // Position 2 is an arbitrary native landscape; its id is read from the result rather than
        // assumed.
        tap(R.id.native_landscape_card, 2);
        returnResult();
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        String id = shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId");
        Loop.until(() -> id.equals(app.controller.getView().screen.yoStage.getLandscape().info.getId()));
        // The pick is also stored as London's landscape in the model, not only shown.
        assertEquals(id, Host.getInstance().getModel().getLandscapeId("gn:2643743"));
        app.stop();
    }

    @Test
    public void aPickedPhotoLandscapeOfTheLocationIsDownloadedAndShown() throws Exception {
        app = App.start();
        selectLondon();
        openOrganizer();
        tap(R.id.photo_landscape_card, 0);
        returnResult();
        // The photo landscape's id is the server URL that LandscapeServer resolves for it.
        String id = LandscapeServer.resolvePhotoLandscapeUrl("501");
        assertEquals(id, shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
        // Both conditions are needed: the id is set before the downloaded landscape is
        // initialised.
        Loop.until(() -> app.controller.getView().screen.yoStage.getLandscape().isInitialised()
                && id.equals(app.controller.getView().screen.yoStage.getLandscape().info.getId()));
        assertEquals("Palace", LandscapeInfoCollection.geti().get(id).getManifest().getName());
        app.stop();
    }

    @Test
    public void thePhotoLandscapeOfAnotherPlaceIsOfferedBeforeItsManifestIsLoaded() throws Exception {
        // London's skyline, once new to the user, became Oxford's landscape
        String skyline = LandscapeServer.resolvePhotoLandscapeUrl("502");
        // The app starts with a settings JSON marking the skyline landscape as new.
        app = App.start("{\"landscapes\": {\"landscape\": [{\"id\": \"" + skyline + "\", \"new\": true}]}}");
        // Slowing the server's landscape answers keeps the manifest unloaded while the organizer
        // opens, so the count checks the card before that manifest arrives.
        WeatherServer.slowPath = "/landscape/";
        WeatherServer.slowDelay = 2000;
        try {
            LocationInfo oxford = LocationInfoCollection.geti().get("gn:2640729");
            oxford.setLandscapeId(skyline);
            oxford.apply();
            openOrganizer();
            assertEquals(1, list(R.id.photo_landscape_card).getAdapter().getItemCount());
        } finally {
            // Cleared in finally so later requests get prompt answers even if the assertion fails.
            WeatherServer.slowPath = null;
        }
        app.stop();
    }

    @Test
    public void aLandscapePickedForEverywhereGoesWithTheGeoLocation() throws Exception {
        // the device is in Oxford
        App.fix(51.75, -1.26);
        app = App.start();
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // The fix set above makes the selected location the geo location.
        assertTrue(app.controller.getModel().getLocation().isGeoLocation());
        openOrganizer();
        organizer.findViewById(R.id.landscape_binding).performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        // The binding dialog's second choice, position 1, binds the pick to the geo location
        // instead of the current place.
        choices.performItemClick(null, 1, 1);
        tap(R.id.native_landscape_card, 2);
        // The result carries extra_select_to_geo_location set to true, which the main screen uses
        // to store the pick.
        assertTrue(shadowOf(organizer).getResultIntent().getBooleanExtra("extra_select_to_geo_location", false));
        returnResult();
        String id = shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId");
        Loop.until(() -> id.equals(app.controller.getView().screen.yoStage.getLandscape().info.getId()));
        assertEquals(id, lm.getGeoLocationInfo().getLandscape());
        // The home location is left with the #global landscape id rather than the picked one.
        assertEquals("#global", LocationInfoCollection.geti().get(lm.resolveHomeId()).getLandscapeId());
        app.stop();
    }
}
