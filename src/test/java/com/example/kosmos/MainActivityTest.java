/*
 * Robolectric tests that start MainActivity through its controller, play it by clicks, touch
 * events, fake sensor readings and calls to its public methods, and read the outcome from view
 * positions, view tags, drawable resource ids, the vibrator, toasts and shared preferences. Each
 * test first calls starten, which builds and resumes the activity, stores its views in the fields
 * and lets app time pass. Every helper that acts then advances the main looper in 1 ms steps, so
 * the game's timed work runs between checks. vorbereiten runs before any activity is built: it
 * pauses the Choreographer and registers two fake sensors on the application's SensorManager.
 */
package com.example.kosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * One test for each job of the game, and the rules they rest on: the app is started as Android
 * starts it, played through its buttons, touches and sensors, and read from the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest
{
  /**
   * Blinker text that stoppBeendetSpiel and raketeWirdGetroffen expect once the game is over;
   * after a new record the first line differs, as rekordBleibtGespeichert shows.
   */
  private static final String SPIEL_AUS="Spiel aus !!!\nNeues Spiel:\nAuf START drücken !";

  /**
   * Set again by every starten call, so after a second starten in one test these fields point at
   * the new activity and its views.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private FrameLayout hintergrund;
  private ImageView rakete;
  private Button bstart,blinks,brechts;
  private TextView blinker,punkte;
  /**
   * Shadow of the application's SensorManager and the two fake sensors added to it; neigenLenkt
   * checks that the activity registers its listeners on this same manager.
   */
  private ShadowSensorManager sensoren;
  private Sensor beschleunigung,magnet;

  @Before
  public void vorbereiten()
    {
     // With the Choreographer paused, frame callbacks wait for the looper clock to pass the frame
     // delay; a 1 ms delay lets each 1 ms step of warten run a frame.
     ShadowChoreographer.setPaused(true);
     ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
     sensoren=shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
     beschleunigung=ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
     magnet=ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
     sensoren.addSensor(beschleunigung);
     sensoren.addSensor(magnet);
     }

  /**
   * 510 ms is past the 500 ms set-up after launch, so START in a test acts on a ready game.
   */
  private void starten() { starten(510); }

  private void starten(int ms)
    {
     // setup() runs create, start, postCreate, resume and makes the window visible, as a launch
     // does.
     controller=Robolectric.buildActivity(MainActivity.class).setup();
     activity=controller.get();
     hintergrund=activity.findViewById(R.id.hintergrund);
     rakete=activity.findViewById(R.id.rakete);
     bstart=activity.findViewById(R.id.bstart);
     blinks=activity.findViewById(R.id.blinks);
     brechts=activity.findViewById(R.id.brechts);
     blinker=activity.findViewById(R.id.blinker);
     punkte=activity.findViewById(R.id.punkte);
     warten(ms);
     }

  /** Lets app time pass in small steps, so that the views are laid out as they change. */
  private void warten(int ms)
    { for (int i=0;i<ms;i++) ShadowLooper.idleMainLooper(1,TimeUnit.MILLISECONDS); }

  /**
   * The 2 ms after the click let anything the click posts run before the test checks.
   */
  private void klick(View v) { v.performClick(); warten(2); }

  private void beruehren(float x,float y)
    {
     // Only ACTION_DOWN is sent, at x, y in hintergrund's coordinates; a touch left of and above
     // the rocket moves it 10 px left and 10 px up.
     hintergrund.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,x,y,0));
     warten(2);
     }

  /** Holds the phone so that gravity falls along x, y, z. */
  private void neigen(float x,float y,float z)
    {
     // The magnetic reading is sent before the acceleration, so both sensors have reported when
     // the acceleration arrives.
     sensoren.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet,new float[]{30,0,0}).build(),magnet);
     sensoren.sendSensorEventToListeners(SensorEventBuilder.newBuilder(beschleunigung,new float[]{x,y,z}).build(),beschleunigung);
     warten(2);
     }

  /**
   * Unboxes the tag, so a child without this tag throws; mitArt therefore needs an art tag on
   * every child of hintergrund.
   */
  private static int tag(View v,int key) { return (int) v.getTag(key); }

  /**
   * The resource id the drawable was loaded from, compared with R.drawable ids.
   */
  private static int bild(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

  /**
   * Duration of the latest vibrate call recorded by Robolectric's shadow vibrator.
   */
  private long vibriert()
    { return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds(); }

  /** The images of hintergrund with this art, oldest first. */
  private List<ImageView> mitArt(int art)
    {
     // Art values the tests rely on: 1 active rocket, -1 inactive rocket, 2 asteroid, -2 hit
     // asteroid, 3 shot.
     List<ImageView> bilder=new ArrayList<>();
     for (int i=0;i<hintergrund.getChildCount();i++)
       if (tag(hintergrund.getChildAt(i),R.id.art)==art) bilder.add((ImageView) hintergrund.getChildAt(i));
     return bilder;
     }

  /** The newest image of hintergrund with this art, or null. */
  private ImageView finde(int art)
    {
     List<ImageView> bilder=mitArt(art);
     // The last child index is the most recently added.
     return bilder.isEmpty()?null:bilder.get(bilder.size()-1);
     }

  /**
   * The start spot: left 495 px on the 1080 px wide screen (360 dp at xxhdpi, 3 px per dp) and top
   * 160 px above the bottom of hintergrund.
   */
  private void untenMitte(int links)
    {
     assertEquals(links,rakete.getLeft());
     assertEquals(hintergrund.getHeight()-160,rakete.getTop());
     }

  /** Steers the rocket under the first asteroid and fires. */
  private void zielen()
    {
     // Child 0 is the rocket and child 1 the first asteroid, since right after START hintergrund
     // holds just these two.
     FrameLayout.LayoutParams lage=(FrameLayout.LayoutParams) hintergrund.getChildAt(1).getLayoutParams();
     // The shot flies from the rocket's left + 45 and is 14 px wide.
     int ziel=lage.leftMargin+lage.width/2-52;
     // Each click moves the rocket 10 px, so stopping within 5 px is reachable; example:
     // leftMargin 300 and width 80 give ziel 288, and a shot from 333 to 347 crosses the
     // asteroid's middle at 340.
     for (int i=0;i<120&&Math.abs(rakete.getLeft()-ziel)>5;i++) klick(rakete.getLeft()<ziel?brechts:blinks);
     klick(rakete);
     }

  /** Waits for the first hit asteroid. */
  private ImageView getroffen()
    {
     // Up to about 4 s of app time in 1 ms steps.
     for (int i=0;i<4000&&finde(-2)==null;i++) warten(1);
     return finde(-2);
     }

  /** Steers the rocket by touch onto the newest asteroid until it is hit. */
  private void rammen()
    {
     // Runs while the rocket is active; touching the asteroid's top-left corner steers the rocket
     // toward it, and the loop ends once the hit makes the rocket inactive.
     for (int i=0;i<3000&&tag(rakete,R.id.art)==1;i++)
       {
        ImageView asteroid=finde(2);
        if (asteroid==null) warten(2); else beruehren(asteroid.getLeft(),asteroid.getTop());
        }
     }

  @Test
  public void startZeigtRaketeUndBlinker()
    {
     // Stored before launch, so the record shown after START, 700, can only come from preferences.
     RuntimeEnvironment.getApplication().getSharedPreferences("Kosmos",Context.MODE_PRIVATE)
       .edit().putInt("REKORD",700).commit();
     starten();
     untenMitte(495);
     assertEquals("Auf START drücken!",blinker.getText().toString());
     assertEquals(View.VISIBLE,blinker.getVisibility());
     assertTrue(blinker.getAnimation() instanceof AlphaAnimation);
     klick(bstart);
     // The record first, then the 5 lives and 0 points.
     assertEquals("700 : 5 : 0",punkte.getText().toString());
     }

  @Test
  public void hilfeWirdVersteckt()
    {
     starten();
     View shilfe=activity.findViewById(R.id.shilfe);
     View bhilfe=activity.findViewById(R.id.bhilfe);
     assertEquals(View.VISIBLE,shilfe.getVisibility());
     klick(bhilfe);
     assertEquals(View.INVISIBLE,shilfe.getVisibility());
     klick(bhilfe);
     assertEquals(View.VISIBLE,shilfe.getVisibility());
     klick(bstart);
     assertEquals(View.INVISIBLE,shilfe.getVisibility());
     }

  @Test
  public void spielBeginnt()
    {
     starten();
     klick(bstart);
     assertEquals("Stopp",bstart.getText().toString());
     assertEquals(1,tag(rakete,R.id.art));
     assertEquals(5,tag(rakete,R.id.leben));
     assertEquals(0,tag(rakete,R.id.punkte));
     for (int id : new int[]{R.id.r1,R.id.r2,R.id.r3,R.id.r4})
       assertEquals(View.VISIBLE,activity.findViewById(id).getVisibility());
     assertEquals("0 : 5 : 0",punkte.getText().toString());
     // The rocket and one asteroid.
     assertEquals(2,hintergrund.getChildCount());
     // The rocket image alternates every 125 ms.
     warten(125);
     assertEquals(R.drawable.rakete1,bild(rakete));
     warten(125);
     assertEquals(R.drawable.rakete0,bild(rakete));
     // The second asteroid appears about 750 ms after START.
     warten(495);
     assertEquals(2,hintergrund.getChildCount());
     warten(10);
     assertEquals(3,hintergrund.getChildCount());
     ImageView letzter=finde(2);
     controller.pause().stop().destroy();    // the loop ends with the screen
     warten(1000);
     // No asteroid is added after the activity is destroyed.
     assertEquals(letzter,finde(2));

     starten(100);           // START before the 500 ms set-up
     klick(bstart);
     warten(500);
     assertEquals(1,tag(rakete,R.id.art));
     untenMitte(495);
     assertEquals(View.GONE,blinker.getVisibility());
     }

  @Test
  public void stoppBeendetSpiel()
    {
     starten();
     // The right click moves the rocket to 505; untenMitte(495) below shows that STOP returns it
     // to the start spot.
     klick(bstart);
     klick(brechts);
     klick(bstart);
     warten(30);
     assertEquals("Start",bstart.getText().toString());
     assertEquals(-1,tag(rakete,R.id.art));
     untenMitte(495);
     warten(1500);
     assertEquals(SPIEL_AUS,blinker.getText().toString());
     assertEquals(View.VISIBLE,blinker.getVisibility());
     controller.pause().stop().destroy();    // the message ends with the screen
     assertEquals(View.GONE,blinker.getVisibility());
     }

  @Test
  public void knoepfeLenken()
    {
     starten();
     klick(brechts);
     // Before START the buttons do not move the rocket.
     assertEquals(495,rakete.getLeft());
     klick(bstart);
     klick(brechts);
     assertEquals(505,rakete.getLeft());
     klick(blinks);
     klick(blinks);
     assertEquals(485,rakete.getLeft());
     }

  @Test
  public void lenkenBleibtImFeld()
    {
     starten();
     klick(bstart);
     for (int i=0;i<60;i++) klick(blinks);
     // 60 steps of 10 px from 495 would reach -105, but the left edge stops at -45.
     assertEquals(-45,rakete.getLeft());
     for (int i=0;i<115;i++) klick(brechts);
     // 115 steps from -45 would reach 1105, but the left edge stops at 1035.
     assertEquals(1080-45,rakete.getLeft());
     for (int i=0;i<10;i++) { activity.nachUnten(); warten(2); }
     // The rocket can go down to 80 px above the bottom, 80 px below its start spot.
     assertEquals(hintergrund.getHeight()-80,rakete.getTop());
     }

  @Test
  public void beruehrenLenkt()
    {
     starten();
     klick(bstart);
     int oben=rakete.getTop();
     beruehren(0,0);
     assertEquals(485,rakete.getLeft());
     assertEquals(oben-10,rakete.getTop());
     // A touch right of and below the rocket moves it 10 px right and 10 px down.
     beruehren(1000,2000);
     assertEquals(495,rakete.getLeft());
     assertEquals(oben,rakete.getTop());
     }

  @Test
  public void schussTrifftAsteroid()
    {
     starten();
     klick(bstart);
     zielen();
     // Firing vibrates for 40 ms.
     assertEquals(40,vibriert());
     ImageView schuss=finde(3);
     int oben=schuss.getTop();
     warten(25);
     // The shot rises 10 px per 25 ms.
     assertEquals(oben-10,schuss.getTop());

     ImageView asteroid=getroffen();
     assertEquals(100,tag(rakete,R.id.punkte));
     assertEquals(R.drawable.asteroid_explodiert,bild(asteroid));
     // The exploded asteroid is removed between 295 and 330 ms after getroffen returns.
     warten(295);
     assertNotNull(asteroid.getParent());
     warten(35);
     assertNull(asteroid.getParent());
     }

  @Test
  public void asteroidFaelltUndVerschwindet()
    {
     starten();
     klick(bstart);
     ImageView asteroid=(ImageView) hintergrund.getChildAt(1);
     FrameLayout.LayoutParams lage=(FrameLayout.LayoutParams) asteroid.getLayoutParams();
     // The first asteroid's topMargin is checked as v-100, where v is its fall per step; example:
     // width 80 and topMargin -90 give v 10, and one step later topMargin -80.
     int b=lage.width,v=lage.topMargin+100;
     assertEquals(b,lage.height);
     assertTrue(b>=50&&b<=100);
     assertTrue(lage.leftMargin>=0&&lage.leftMargin<=1080-b);
     assertTrue(v>=5&&v<=20);

     klick(bstart);          // the inactive rocket is not hit
     warten(25);
     // One fall of v in 25 ms.
     assertEquals(-100+2*v,((FrameLayout.LayoutParams) asteroid.getLayoutParams()).topMargin);
     for (int i=0;i<400&&asteroid.getParent()!=null;i++) warten(25);
     assertNull(asteroid.getParent());
     int y=((FrameLayout.LayoutParams) asteroid.getLayoutParams()).topMargin;
     // It is removed on the first step that takes its top to the bottom of hintergrund or beyond,
     // so it overshoots by less than v.
     assertTrue(y>=hintergrund.getHeight()&&y<hintergrund.getHeight()+v);
     }

  @Test
  public void raketeWirdGetroffen()
    {
     starten();
     klick(bstart);
     rammen();
     assertEquals(-1,tag(rakete,R.id.art));
     // The hit rocket is shown 160 by 160 px with the explosion image and a 200 ms vibration.
     assertEquals(160,rakete.getLayoutParams().width);
     assertEquals(160,rakete.getLayoutParams().height);
     assertEquals(R.drawable.rakete_explodiert,bild(rakete));
     assertEquals(200,vibriert());
     warten(510);
     // One life is lost about 500 ms after the hit and the rocket waits inactive at the start
     // spot; about a second later it is active again and r4 is hidden.
     assertEquals(4,tag(rakete,R.id.leben));
     assertEquals(-1,tag(rakete,R.id.art));
     untenMitte(495);
     warten(1000);
     assertEquals(1,tag(rakete,R.id.art));
     assertEquals(View.INVISIBLE,activity.findViewById(R.id.r4).getVisibility());
     assertEquals(View.VISIBLE,activity.findViewById(R.id.r3).getVisibility());

     // Four more hits, each followed by the full 1.5 s recovery, use up the last four lives.
     for (int i=0;i<4;i++) { rammen(); warten(1510); }
     assertEquals(0,tag(rakete,R.id.leben));
     assertEquals(View.INVISIBLE,activity.findViewById(R.id.r1).getVisibility());
     assertEquals("Start",bstart.getText().toString());
     assertEquals(SPIEL_AUS,blinker.getText().toString());
     }

  @Test
  public void neigenLenkt()
    {
     starten();
     klick(bstart);
     int oben=rakete.getTop();
     neigen(-3,0,9);         // rolled right, lying flat: right and up
     assertEquals(505,rakete.getLeft());
     assertEquals(oben-10,rakete.getTop());
     neigen(0,7.5f,6.6f);    // pitch -0.85: still
     assertEquals(505,rakete.getLeft());
     assertEquals(oben-10,rakete.getTop());
     neigen(0,9,3);          // tilted down: down, and fires
     // Tilting down moves the rocket back down 10 px and fires a shot.
     assertEquals(oben,rakete.getTop());
     assertNotNull(finde(3));

     klick(activity.findViewById(R.id.schalter));
     neigen(-3,0,9);
     // After schalter is clicked, tilting no longer moves the rocket.
     assertEquals(505,rakete.getLeft());
     controller.pause();
     // Pausing unregisters all sensor listeners; resuming registers both again.
     assertTrue(sensoren.getListeners().isEmpty());
     controller.resume();
     assertTrue(sensoren.hasListener(activity,beschleunigung)&&sensoren.hasListener(activity,magnet));
     }

  @Test
  public void neigenFeuertHoechstensAlle250ms()
    {
     starten();
     klick(bstart);
     neigen(0,9,3);
     warten(200);
     // About 200 ms after the first tilt shot, a second tilt does not fire.
     neigen(0,9,3);
     assertEquals(1,mitArt(3).size());
     warten(60);
     // About 260 ms after the first, it fires again.
     neigen(0,9,3);
     assertEquals(2,mitArt(3).size());
     }

  @Test
  public void schalter2HaeltRaketeUnten()
    {
     starten();
     klick(bstart);
     int unten=rakete.getTop();
     beruehren(0,0);
     assertEquals(unten-10,rakete.getTop());
     klick(activity.findViewById(R.id.schalter2));
     // schalter2 returns the rocket to the start spot, and a later touch then moves it only
     // sideways.
     untenMitte(495);
     beruehren(0,0);
     untenMitte(485);
     }

  @Test
  public void rekordBleibtGespeichert()
    {
     starten();
     klick(bstart);
     zielen();
     // One hit scores 100, more than the unset record.
     getroffen();
     klick(bstart);
     warten(1500);
     assertEquals("Neuer Rekord !!!\nNeues Spiel:\nAuf START drücken !",blinker.getText().toString());
     assertEquals(View.VISIBLE,blinker.getVisibility());
     // The new record is saved under REKORD in the Kosmos preferences and shown when the next game
     // starts.
     assertEquals(100,activity.getSharedPreferences("Kosmos",Context.MODE_PRIVATE).getInt("REKORD",0));

     starten();
     klick(bstart);
     assertEquals("100 : 5 : 0",punkte.getText().toString());
     }

  @Test
  public void blinkerBlinkt()
    {
     starten();
     TextView text=new TextView(activity);
     Blinker blink=new Blinker(text);
     // A count of -1 keeps blinking until stopp, which hides the text.
     blink.start("immer",100,-1);
     warten(2000);
     assertEquals(View.VISIBLE,text.getVisibility());
     assertTrue(text.getAnimation() instanceof AlphaAnimation);
     blink.stopp();
     assertEquals(View.GONE,text.getVisibility());

     new Blinker(text).start("dreimal",100,3);     // fade-ins at 0, 200 and 400 ms
     warten(390);
     // The text is still visible 390 ms after start and hidden by 410 ms.
     assertEquals(View.VISIBLE,text.getVisibility());
     warten(20);
     assertEquals(View.GONE,text.getVisibility());
     }

  @Test
  public void oeffentlicheAufrufe()
    {
     starten();
     klick(bstart);
     int oben=rakete.getTop();
     activity.nachRechts();
     warten(2);
     activity.nachOben();
     warten(2);
     // Each public move call steps 10 px, like the buttons.
     assertEquals(505,rakete.getLeft());
     assertEquals(oben-10,rakete.getTop());
     activity.nachLinks();
     warten(2);
     activity.nachUnten();
     warten(2);
     untenMitte(495);

     klick(bstart);
     warten(30);
     activity.loeschen();    // removes the inactive rocket (art -1), keeps the asteroid
     assertNull(rakete.getParent());
     // Only the asteroid is left in hintergrund.
     assertEquals(1,hintergrund.getChildCount());
     activity.loeschealle();
     assertEquals(0,hintergrund.getChildCount());
     // anzeigen shows its text as a toast.
     activity.anzeigen("Hallo");
     assertEquals("Hallo",ShadowToast.getTextOfLatestToast());
     }
}
