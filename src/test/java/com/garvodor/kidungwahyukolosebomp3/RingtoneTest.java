/*
 * Drives the ringtone, notification and alarm choices of the track long-press menu on Audio467571.
 * It checks what SetRingtoneService leaves behind: a copy in the public folder, a row in
 * MediaStoreStandIn and a Settings.System value. open() installs two tracks, mounts storage,
 * registers the media provider and a broadcast listener, then builds the activity, so each test
 * starts from the same state. Permission state is set through the shadows before a menu choice,
 * and host.pump() follows each step that starts work, before the asserts read results. deliver()
 * skips the screen and sends intents straight to the service.
 */
package com.garvodor.kidungwahyukolosebomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from the long-press menu, through the
 * write-settings and storage permission steps to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class RingtoneTest {

    /**
     * The service's actions and extras are this prefix plus a name; the trailing dot means the
     * listener's substring leaves only the name, such as RINGTONE_SET.
     */
    private static final String SERVICE = "com.garvodor.kidungwahyukolosebomp3.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    private MediaStoreStandIn media;
    /**
     * Holds the short action names of the service's broadcasts in arrival order, so toString()
     * gives "[RINGTONE_SET]", "[ERROR]" or "[]" for the asserts.
     */
    private final List<String> results = new ArrayList<>();
    private Audio467571 activity;

    @Before
    public void open() {
        // Position 0 is a local asset and position 1 a live stream; the tests pick 0 to copy a
        // file and 1 to be refused. TrackArrays data outlives a test, so it is set again before
        // each one.
        TrackArrays.set(new String[]{"kidung_1.wav", "Kidung", "", "asset"},
                new String[]{"http://radio.invalid/stream", "Radio", "", "stream"});
        // Storage starts mounted; refusesWithAToast removes it to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // The listener is registered before the activity exists, so no broadcast from the service
        // is missed.
        host.listen(filter, intent -> results.add(intent.getAction().substring(SERVICE.length())));
        activity = Robolectric.buildActivity(Audio467571.class).setup().get();
        host.pump();
    }

    /**
     * Long-presses the row at position and picks the menu item with that title.
     */
    private void choose(int position, String title) {
        host.longPress(activity, position);
        host.choose(title);
    }

    private void allowWriteSettings(boolean allow) {
        // Switches the write-settings app-op for this app's uid and package between allowed and
        // errored; with false, a choice first opens the write-settings dialog, as
        // grantsThePermissionsThroughTheDialogs shows.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Presses a button on the newest dialog; the cast fails if that dialog is not a support
     * AlertDialog.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Null while the setting was never written, which the refusal tests rely on.
     */
    private String sound(String setting) {
        return Settings.System.getString(host.app.getContentResolver(), setting);
    }

    /**
     * Runs one choice on track 0 and checks the whole outcome: one RINGTONE_SET broadcast, the
     * asset's copy in folder, the row pointing at it, and the setting pointing at the row. For the
     * alarm call the folder is Alarms, the flag is IS_ALARM and the setting is ALARM_ALERT.
     */
    private void assertSet(String title, String folder, String setting, String flag) {
        // Clearing both lets each of the three calls in one test see only its own row and
        // broadcast.
        media.rows.clear();
        results.clear();
        choose(0, title);
        assertEquals("[RINGTONE_SET]", results.toString());
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "kidung_1.wav");
        assertEquals(16044, copy.length());
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        for (String kind : new String[]{IS_RINGTONE, IS_NOTIFICATION, IS_ALARM}) {
            // Exactly the chosen kind must be true; a missing column gives null and fails the
            // check, so the service must write all three flags.
            assertEquals(kind.equals(flag), row.getAsBoolean(kind));
        }
        // Any volume name matches \w+, but the media id must be 1.
        assertTrue(sound(setting).matches("content://media/\\w+/audio/media/1"));
    }

    @Test
    public void setsEachKindOfSoundWithThePermissionsGranted() {
        // Only storage is granted and the write-settings op is left unchanged, yet each choice
        // must finish with no dialog click.
        shadowOf(host.app).grantPermissions(STORAGE);
        assertSet("Set as ringtone", Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE, IS_RINGTONE);
        assertSet("Set as notification sound", Environment.DIRECTORY_NOTIFICATIONS,
                Settings.System.NOTIFICATION_SOUND, IS_NOTIFICATION);
        assertSet("Set as alarm sound", Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT, IS_ALARM);
    }

    @Test
    public void grantsThePermissionsThroughTheDialogs() {
        // Both grants are missing and storage asks for a rationale, so the flow runs:
        // write-settings dialog, settings screen, storage rationale dialog, permission request,
        // and only then the copy.
        allowWriteSettings(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, "Set as alarm sound");
        click(DialogInterface.BUTTON_POSITIVE);
        host.pump();
        // The positive button must have started the write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // Allowing the op before the result returns models the user turning it on; receiveResult
        // matches the started intent, so the activity gets back its own request code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        // This is the storage rationale dialog, shown because
        // setShouldShowRequestPermissionRationale was true.
        click(DialogInterface.BUTTON_POSITIVE);
        host.pump();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The grant is set on the app before the callback, so any later check of the permission
        // also succeeds.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals("[RINGTONE_SET]", results.toString());
        assertTrue(sound(Settings.System.ALARM_ALERT).matches("content://media/\\w+/audio/media/1"));
    }

    /** A settings-screen result that comes later, with every grant held, saves only a pending request. */
    private void lateSettingsResult() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
    }

    @Test
    public void aRefusalClearsThePendingRequest() {
        // Each refusal must drop the waiting choice: after the write-settings dialog is refused,
        // and after the storage request is denied, a settings result arriving with every grant
        // held must set nothing.
        allowWriteSettings(false);
        choose(0, "Set as notification sound");
        click(DialogInterface.BUTTON_NEGATIVE);
        host.pump();
        lateSettingsResult();
        // Write-settings is now allowed and no rationale is asked for, so only storage is missing
        // and the choice goes straight to the permission request.
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(0, "Set as notification sound");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        lateSettingsResult();
        // Neither late result may lead to a copy or a broadcast.
        assertEquals("[]", results.toString());
        assertNull(sound(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void refusesWithAToast() {
        // Three refusals, each with its own toast and no broadcast: a stream as ringtone, a device
        // without a phone, and storage that is not mounted.
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(1, "Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
        // The menu is built while the shadow still reports a phone, so the ringtone item is
        // present; the phone type changes before the item is picked, which reaches the check made
        // at choice time.
        host.longPress(activity, 0);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.choose("Set as ringtone");
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // Once there is no phone, the menu leaves the ringtone item out; longPress returns the
        // item titles. This menu stays open for the next choice.
        assertFalse(host.longPress(activity, 0).contains("Set as ringtone"));
        // Removing storage after the menu is open makes the notification choice fail on storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.choose("Set as notification sound");
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", results.toString());
    }

    /**
     * Sends the start intent straight to SetRingtoneService with the track, a folder and a
     * RingtoneManager type, clearing results first so each call is checked alone.
     */
    private void deliver(String uri, AudioItem.Type track, int type) {
        results.clear();
        host.deliver(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Sound", "", track))
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio467571/playlist_895656_417767_467571")
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
    }

    @Test
    public void copiesALocalFile() throws Exception {
        File file = new File(host.app.getFilesDir(), "local.wav");
        // Three zero bytes; the file URI with type URL must be copied, keeping the file name, into
        // the Notifications folder.
        Files.write(file.toPath(), new byte[3]);
        deliver(Uri.fromFile(file).toString(), AudioItem.Type.URL, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[RINGTONE_SET]", results.toString());
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "local.wav").length());
    }

    @Test
    public void aTrackThatCannotBeCopiedOrRegisteredGivesError() {
        // An asset name that does not exist cannot be copied and gives ERROR.
        deliver("missing.wav", AudioItem.Type.ASSET, RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        // Robolectric's own media store refuses to delete what it does not hold.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        deliver("kidung_1.wav", AudioItem.Type.ASSET, RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        // Neither failed run wrote the alarm setting.
        assertNull(sound(Settings.System.ALARM_ALERT));
    }
}
