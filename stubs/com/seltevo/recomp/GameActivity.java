// Stand-in for the game screen: the recompiled game and its OpenGL ES 2 renderer are not rebuilt
// here. It opens the ROM that RomPickerActivity stored and shows its name and size.
package com.seltevo.recomp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class GameActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    File rom = new File(getFilesDir(), "game.sfc");
    TextView text = new TextView(this);
    text.setText(rom.getName() + ": " + rom.length() + " bytes");
    setContentView(text);
  }
}
