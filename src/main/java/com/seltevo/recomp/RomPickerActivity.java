/*
 * Shows the start screen where the user picks a ROM through the system document picker, copies it
 * into app-private storage as game.sfc, and opens GameActivity once that file is non-empty.
 * onCreate builds the whole view tree in code and leaves the buttons blank. applyLanguage then
 * fills every language-dependent label and the play button state; it runs after setup, on each
 * onResume and after each copy. The chosen language lives in the "dkc1" preferences and takes
 * effect by recreating the activity. ROM copying runs on a background thread, and the result is
 * applied back on the main thread.
 */
package com.seltevo.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RomPickerActivity extends Activity {
  /**
   * Lets onActivityResult tell the picker's result apart from any other result delivered to this
   * activity.
   */
  private static final int REQUEST_ROM = 1;
  private static final int GOLD = Color.rgb(0xFF, 0xD2, 0x3F);
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
  /**
   * The ROM counts as present whenever its length is above zero. File.length() returns 0 for a
   * missing file, so no separate exists() check is needed.
   */
  private File romFile;
  private TextView status;
  private Button play;
  private Button changeRom;
  private Button languageButton;
  private Button optionsButton;
  private String lang;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    romFile = new File(getFilesDir(), "game.sfc");
    // Defaults to "pt". localized() also falls back to Portuguese for any unrecognised code.
    lang = getSharedPreferences("dkc1", MODE_PRIVATE).getString("lang", "pt");
    // Runs before the UI is built and may leave for the system settings screen right away.
    askForAllFilesAccess();

    FrameLayout root = new FrameLayout(this);
    ImageView bg = new ImageView(this);
    bg.setImageResource(R.drawable.home_bg);
    bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    root.addView(bg, match());

    FrameLayout topBar = new FrameLayout(this);
    // Created without text; applyLanguage labels it once the views exist.
    languageButton = pill(false);
    languageButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PopupMenu m = new PopupMenu(RomPickerActivity.this, v);
        m.getMenu().add(0, 0, 0, "Portugues");
        m.getMenu().add(0, 1, 1, "English");
        m.getMenu().add(0, 2, 2, "Espanol");
        m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override public boolean onMenuItemClick(MenuItem item) {
            // Menu item ids 0, 1 and 2 index this array, so its order must match the add() calls
            // above. For example, tapping "English" (id 1) stores "en".
            String[] langs = new String[] {"pt", "en", "es"};
            getSharedPreferences("dkc1", MODE_PRIVATE).edit().putString("lang", langs[item.getItemId()]).apply();
            // Rebuilds the activity so onCreate reads the new "lang" value and applyLanguage
            // relabels everything.
            recreate();
            return true;
          }
        });
        m.show();
      }
    });
    FrameLayout.LayoutParams langLp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START | Gravity.TOP);
    langLp.setMargins(dp(20), dp(20), 0, 0);
    topBar.addView(languageButton, langLp);

    optionsButton = pill(false);
    optionsButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PopupMenu m = new PopupMenu(RomPickerActivity.this, v);
        m.getMenu().add(0, 0, 0, labelCredits());
        m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override public boolean onMenuItemClick(MenuItem item) {
            showCredits();
            return true;
          }
        });
        m.show();
      }
    });
    FrameLayout.LayoutParams optLp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END | Gravity.TOP);
    optLp.setMargins(0, dp(20), dp(20), 0);
    topBar.addView(optionsButton, optLp);
    root.addView(topBar, match());

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    content.setPadding(dp(40), 0, dp(40), 0);
    TextView title = text(28, GOLD, true);
    title.setText("DONKEY KONG");
    content.addView(title);
    TextView subtitle = text(20, Color.WHITE, true);
    subtitle.setText("COUNTRY");
    content.addView(subtitle);
    TextView hint = text(13, Color.rgb(0xDC, 0xF0, 0xC8), false);
    hint.setText("Port nao oficial para Android - V1.0");
    hint.setPadding(0, dp(6), 0, dp(18));
    content.addView(hint);
    status = text(15, Color.WHITE, false);
    status.setPadding(0, 0, 0, dp(18));
    content.addView(status);
    // Its text and enabled state come from applyLanguage, not from here.
    play = mainButton();
    play.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        startGame();
      }
    });
    content.addView(play, buttonLp(dp(56)));
    changeRom = pill(true);
    changeRom.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The picker accepts any openable file type; the chosen document comes back to
        // onActivityResult under REQUEST_ROM.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_ROM);
      }
    });
    content.addView(changeRom, buttonLp(dp(48)));
    root.addView(content, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));

    FrameLayout bottom = new FrameLayout(this);
    TextView backend = text(12, Color.rgb(220, 240, 200), false);
    backend.setText("Graficos: OpenGL ES 2");
    FrameLayout.LayoutParams backendLp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START | Gravity.BOTTOM);
    backendLp.setMargins(dp(20), 0, 0, dp(16));
    bottom.addView(backend, backendLp);
    TextView author = text(14, Color.WHITE, true);
    author.setText("SAM.RIVERA");
    FrameLayout.LayoutParams authorLp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END | Gravity.BOTTOM);
    authorLp.setMargins(0, 0, dp(20), dp(16));
    bottom.addView(author, authorLp);
    root.addView(bottom, match());

    setContentView(root);
    // Fills the blank labels for the first time. onResume calls it again right after.
    applyLanguage();
  }

  @Override protected void onResume() {
    super.onResume();
    // The ROM file may have changed while another screen was in front, so the play state is read
    // again.
    applyLanguage();
  }

  private void applyLanguage() {
    boolean hasRom = romFile.length() > 0;
    // The arrow character marks the button as opening a drop-down menu.
    languageButton.setText(lang.toUpperCase() + "  \u25be");
    optionsButton.setText(localized("Opcoes", "Options", "Opciones") + "  \u25be");
    play.setText(localized("JOGAR", "PLAY", "JUGAR"));
    play.setEnabled(hasRom);
    // Dims the play button while it is disabled so the missing ROM is visible at a glance.
    play.setAlpha(hasRom ? 1f : 0.45f);
    changeRom.setText(hasRom ? localized("Trocar arquivo da ROM", "Change ROM file", "Cambiar archivo de ROM") : localized("Escolher ROM", "Choose ROM", "Elegir ROM"));
    status.setText(hasRom
      ? "\u2713  " + localized("Pronto pra jogar", "Ready to play", "Listo para jugar")
      : localized(
          "Escolha sua ROM de Donkey Kong Country (USA 1.0, .sfc ou .smc).",
          "Choose your Donkey Kong Country ROM (USA 1.0, .sfc or .smc).",
          "Elige tu ROM de Donkey Kong Country (USA 1.0, .sfc o .smc)."));
  }

  private String labelCredits() {
    return localized("Creditos", "Credits", "Creditos");
  }

  private void showCredits() {
    new AlertDialog.Builder(this)
      .setTitle(labelCredits())
      .setMessage("SAM.RIVERA")
      .setPositiveButton("OK", null)
      .show();
  }

  /**
   * Only an exact "en" or "es" picks those strings. Every other value, including null, returns the
   * Portuguese text.
   */
  private String localized(String pt, String en, String es) {
    if ("en".equals(lang)) return en;
    if ("es".equals(lang)) return es;
    return pt;
  }

  private void startGame() {
    // Re-reads the file at click time rather than trusting the button state.
    if (romFile.length() <= 0) {
      Toast.makeText(this, localized("Escolha a ROM primeiro", "Choose the ROM first", "Elige la ROM primero"), Toast.LENGTH_LONG).show();
      return;
    }
    startActivity(new Intent(this, GameActivity.class));
  }

  private void askForAllFilesAccess() {
    // isExternalStorageManager exists only from API 30, so this check must come before it.
    if (Build.VERSION.SDK_INT < 30) return;
    if (Environment.isExternalStorageManager()) return;
    SharedPreferences prefs = getSharedPreferences("dkc1", MODE_PRIVATE);
    // The flag is stored before the settings screen opens, so the user is sent there at most once,
    // whatever they choose.
    if (prefs.getBoolean("asked_all_files", false)) return;
    prefs.edit().putBoolean("asked_all_files", true).apply();
    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
    startActivity(intent);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignores other request codes, a cancelled picker and a result with no URI.
    if (requestCode != REQUEST_ROM || resultCode != RESULT_OK || data == null || data.getData() == null) return;
    final Uri uri = data.getData();
    // Keeps a second pick from starting another copy into the same temporary file while this one
    // runs.
    changeRom.setEnabled(false);
    status.setText(localized("Copiando a ROM...", "Copying the ROM...", "Copiando la ROM..."));
    new Thread(new Runnable() {
      @Override public void run() {
        // Stream copying is kept off the main thread; only the UI updates are posted back with
        // runOnUiThread.
        final boolean ok = copyRom(uri);
        runOnUiThread(new Runnable() {
          @Override public void run() {
            changeRom.setEnabled(true);
            // Recomputes the labels from the new file length, which also replaces the "copying"
            // status text.
            applyLanguage();
            if (!ok) {
              Toast.makeText(RomPickerActivity.this, "Falha ao copiar a ROM", Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }).start();
  }

  // Copies into a temporary file first, then swaps it in place of the current ROM.
  private boolean copyRom(Uri uri) {
    // The temporary file sits in the same directory as romFile, so the final renameTo stays within
    // one filesystem.
    File tmp = new File(getFilesDir(), "game.sfc.tmp");
    try (InputStream in = getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(tmp)) {
      // ContentResolver.openInputStream can return null, so that case counts as a failed copy.
      if (in == null) return false;
      // 1 << 16 gives a 65,536-byte buffer, and each write passes only the bytes the last read
      // returned.
      byte[] buffer = new byte[1 << 16];
      int read;
      while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
    } catch (IOException e) {
      // Removes the partial copy on a read or write error, leaving any existing ROM untouched.
      tmp.delete();
      return false;
    }
    // The old ROM is removed before the rename. If that delete fails, the old file stays in place
    // and the copy reports failure.
    if (romFile.exists() && !romFile.delete()) return false;
    return tmp.renameTo(romFile);
  }

  private int dp(int v) {
    // Converts density-independent pixels to rounded pixels. For example, dp(20) on a screen with
    // density 2.0 gives 40 px.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
  }

  private static FrameLayout.LayoutParams match() {
    return new FrameLayout.LayoutParams(MATCH, MATCH);
  }

  private TextView text(int sp, int color, boolean bold) {
    TextView text = new TextView(this);
    // setTextSize(float) uses scaled pixels (sp), so these sizes follow the user's font scale.
    text.setTextSize(sp);
    text.setTextColor(color);
    text.setGravity(Gravity.CENTER);
    if (bold) text.setTypeface(null, Typeface.BOLD);
    return text;
  }

  private LinearLayout.LayoutParams buttonLp(int heightPx) {
    // The button spans the full width minus the content's 40dp side padding, and its height is in
    // pixels already converted by dp().
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, heightPx);
    lp.setMargins(0, dp(8), 0, dp(8));
    return lp;
  }

  private Button mainButton() {
    Button button = new Button(this);
    button.setAllCaps(false);
    button.setTextSize(18);
    button.setTypeface(null, Typeface.BOLD);
    button.setTextColor(Color.rgb(40, 24, 8));
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.RECTANGLE);
    // A 40dp radius exceeds half of the 56dp and 48dp button heights, so each end is drawn fully
    // rounded.
    background.setCornerRadius(dp(40));
    background.setColor(Color.WHITE);
    button.setBackground(background);
    return button;
  }

  private Button pill(boolean strong) {
    Button button = new Button(this);
    button.setAllCaps(false);
    button.setTextSize(15);
    button.setTextColor(Color.WHITE);
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.RECTANGLE);
    background.setCornerRadius(dp(40));
    // A strong pill gets alpha 60 and a plain one 80 on a white fill. The change-ROM button, the
    // only strong pill, is therefore slightly more transparent than the top-bar buttons.
    background.setColor(Color.argb(strong ? 60 : 80, 255, 255, 255));
    background.setStroke(dp(2), Color.argb(170, 255, 255, 255));
    button.setBackground(background);
    return button;
  }
}
