/*
 * Drives RomPickerActivity under Robolectric and checks the visible UI, stored preferences, copied
 * files and started intents. Each test launches the activity through the full setup lifecycle,
 * finds views by the text they show, and feeds in menu clicks and activity results through
 * Robolectric shadows. The picked ROM is copied in the background, so tests that deliver a pick
 * call awaitCopy before they inspect the file or the labels. Within one test, a second launch sees
 * the preferences and files that the first launch left behind.
 */
package com.seltevo.recomp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RomPickerActivityTest {
  /**
   * The rom field is the path the activity is expected to write a picked ROM to, and the only file
   * the play button looks for.
   */
  private final Context app = RuntimeEnvironment.getApplication();
  private final File rom = new File(app.getFilesDir(), "game.sfc");

  /**
   * Runs before every test so that code asking for external storage finds a registered directory.
   */
  @Before public void addExternalStorage() {
    ShadowEnvironment.addExternalDir("external");
  }

  @Test public void startsInPortugueseWithPlayDisabled() {
    RomPickerActivity activity = launch().get();
    // This assumes the first child of the content root is an ImageView, so reordering the layout
    // breaks the test even if the image is still shown.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
    // find matches by prefix, so a fragment such as "Escolha sua ROM de " matches a longer label.
    assertNotNull(find(activity, "PT  \u25be"));
    assertNotNull(find(activity, "Opcoes  \u25be"));
    assertNotNull(find(activity, "Escolha sua ROM de "));
    assertNotNull(find(activity, "Escolher ROM"));
    TextView play = find(activity, "JOGAR");
    assertFalse(play.isEnabled());
    // A delta of zero requires the disabled alpha to be exactly 0.45.
    assertEquals(0.45f, play.getAlpha(), 0f);
  }

  @Test public void languageMenuStoresTheChoiceAndRecreatesTheScreen() {
    ActivityController<RomPickerActivity> controller = launch();
    pick(controller.get(), "PT  \u25be", "English");
    // Idling the main looper lets the recreation triggered by the menu finish before the
    // controller is read again.
    shadowOf(getMainLooper()).idle();
    RomPickerActivity activity = controller.get();
    assertEquals("en", app.getSharedPreferences("dkc1", Context.MODE_PRIVATE).getString("lang", null));
    assertNotNull(find(activity, "EN  \u25be"));
    assertNotNull(find(activity, "Options  \u25be"));
    assertNotNull(find(activity, "PLAY"));
    assertNotNull(find(activity, "Choose ROM"));
    // A fresh launch must read the stored "lang" value rather than fall back to Portuguese.
    assertNotNull(find(launch().get(), "EN  \u25be"));
  }

  @Test public void optionsMenuOpensTheCredits() {
    pick(launch().get(), "Opcoes  \u25be", "Creditos");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Creditos", shadowOf(dialog).getTitle().toString());
    assertEquals("SAM.RIVERA", shadowOf(dialog).getMessage().toString());
  }

  @Test public void chosenRomIsCopiedIntoTheAppFiles() throws Exception {
    RomPickerActivity activity = launch().get();
    find(activity, "Escolher ROM").performClick();
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("*/*", picker.intent.getType());
    assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));

    // A cancelled pick with null data must create no file and keep the original button label.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertFalse(rom.exists());
    assertNotNull(find(activity, "Escolher ROM"));

    byte[] bytes = new byte[100000];
    // The (byte) i cast wraps every 256, so bytes[300] is 44; a dropped, repeated or reordered
    // chunk shows up as a mismatch.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
    File source = new File(app.getCacheDir(), "picked.smc");
    Files.write(source.toPath(), bytes);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
    awaitCopy(activity);
    assertArrayEquals(bytes, Files.readAllBytes(rom.toPath()));
    // The copy goes through "game.sfc.tmp", which must be gone once the copy succeeds.
    assertFalse(new File(app.getFilesDir(), "game.sfc.tmp").exists());
    assertNotNull(find(activity, "\u2713  Pronto pra jogar"));
    assertTrue(find(activity, "JOGAR").isEnabled());
    // After a successful copy, the pick button is relabelled and stays enabled.
    assertTrue(find(activity, "Trocar arquivo da ROM").isEnabled());
  }

  @Test public void romThatCannotBeOpenedShowsTheFailure() throws Exception {
    RomPickerActivity activity = launch().get();
    find(activity, "Escolher ROM").performClick();
    Uri missing = Uri.fromFile(new File(app.getCacheDir(), "missing.sfc"));
    // A file URI that does not exist makes the open fail inside the background copy.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(missing));
    awaitCopy(activity);
    assertEquals("Falha ao copiar a ROM", ShadowToast.getTextOfLatestToast());
    // A failed copy must leave no ROM behind.
    assertFalse(rom.exists());
  }

  @Test public void playOpensTheGameOnlyWhileTheRomIsThere() throws Exception {
    Files.write(rom.toPath(), new byte[] {1, 2, 3});
    RomPickerActivity activity = launch().get();
    TextView play = find(activity, "JOGAR");
    play.performClick();
    assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // Play checks whether the file exists when it is clicked, not when the screen launched.
    rom.delete();
    play.performClick();
    assertEquals("Escolha a ROM primeiro", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void asksForAllFilesAccessOnlyOnce() {
    AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // MODE_ERRORED makes the all-files access check fail, which triggers the settings request.
    shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    Intent asked = shadowOf(launch().get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
    assertEquals("package:com.seltevo.recomp", asked.getDataString());
    // A second launch starts nothing, so the activity must remember across launches that it
    // already asked.
    assertNull(shadowOf(launch().get()).getNextStartedActivity());
  }

  private static ActivityController<RomPickerActivity> launch() {
    // setup() runs create, start, postCreate, resume and visible, so the views and any startup
    // intents exist on return.
    return Robolectric.buildActivity(RomPickerActivity.class).setup();
  }

  /** The view whose text starts with the given text, or null. */
  private static TextView find(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches case-insensitive substrings, so the loop below narrows the results
    // to an exact prefix and returns the first match in traversal order.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    for (View view : found) {
      if (((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
    }
    return null;
  }

  /** Opens a pill's popup menu and clicks the item with the given title. */
  private static void pick(Activity activity, String pill, String item) {
    find(activity, pill).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    Menu menu = popup.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      // The listener is called directly; if no title matches, nothing is clicked and nothing
      // reports it.
      if (menu.getItem(i).getTitle().toString().equals(item)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
    }
  }

  /** Runs the main looper until the background copy has posted its result. */
  private static void awaitCopy(Activity activity) throws InterruptedException {
    // The loop polls for up to 500 rounds of 10 ms, about 5 s, while the "Copiando" label is
    // shown. On timeout it returns quietly, and the assertions that follow fail instead.
    for (int i = 0; i < 500 && find(activity, "Copiando") != null; i++) {
      Thread.sleep(10);
      // Idling runs whatever the background copy posted to the main thread, which replaces the
      // "Copiando" label.
      shadowOf(getMainLooper()).idle();
    }
  }
}
