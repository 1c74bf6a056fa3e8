package com.example.kosmos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts Kosmos in Robolectric, its host here, the way Android starts the launcher activity, lets
 * one second of app time pass, saves a picture of the window to target/kosmos.png and prints the
 * blinker's message. Not part of the test suite: run it with mvn test -Dtest=KosmosStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KosmosStart
{
  @Test
  public void starten() throws Exception
    {
     ShadowChoreographer.setPaused(true);
     MainActivity activity=Robolectric.buildActivity(MainActivity.class).setup().get();
     // In one step the looper would skip the frames that lay the views out.
     for (int i=0;i<100;i++) ShadowLooper.idleMainLooper(10,TimeUnit.MILLISECONDS);

     View fenster=activity.getWindow().getDecorView();
     Bitmap bild=Bitmap.createBitmap(fenster.getWidth(),fenster.getHeight(),Bitmap.Config.ARGB_8888);
     fenster.draw(new Canvas(bild));
     try (FileOutputStream datei=new FileOutputStream("target/kosmos.png"))
       { bild.compress(Bitmap.CompressFormat.PNG,100,datei); }
     System.out.println(((TextView) activity.findViewById(R.id.blinker)).getText());
     }
}
