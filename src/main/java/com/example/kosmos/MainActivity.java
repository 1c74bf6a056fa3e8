/*
 * Runs the game screen: it places the rocket, loads the sounds and the stored record, and drives a
 * 25 ms game loop that spawns asteroids, shows lives and points, and ends the game. Input comes
 * from touches on the playfield, the left, right and start buttons, taps on the rocket and, while
 * the first switch is off, tilt read from accelerometer and magnetometer. Asteroids and shots run
 * their own loops and reach this class only through view tags: art on every image, and leben and
 * punkte on the rocket, which START resets and each frame reads.
 */
package com.example.kosmos;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener ,SensorEventListener, CompoundButton.OnCheckedChangeListener
{
 private Button bstart,blinks,brechts,bhilfe;
 private ScrollView shilfe;
 private TextView kontrolle,blinker,punkte;
 private ImageView r1,r2,r3,r4;
 private ImageView rakete;
 private FrameLayout hintergrund;
 private Switch schalter,schalter2;
 /**
  * maxh and maxb are the playfield height and width, m is its horizontal centre, and rekord is the
  * best score loaded from and saved to preferences.
  */
 private int maxh,maxb,m,rekord;
 private Vibrator vib;
 private SoundPool soundPool;
 /**
  * Sound ids in the order of the raw resources loaded in onCreate: schuss, getroffen, explosion,
  * echo.
  */
 private int sm[];

 private SensorManager mSensorManager;
 private Sensor mAccelerometer;
 private Sensor mMagnetometer;


  /**
   * Durations in milliseconds; SHORTDOT also serves as the shot interval for tilt control.
   */
  public static final int SHORTDOT=250;
  public static final int LONGDOT=500;
  public static final int LONGGAP=500;
  public static final int SHORTGAP=250;

  // Erster Wert: Verzögerung vor dem Start

  long pattern[]={
                 0,
        // Buchstabe 1
                 SHORTDOT,SHORTGAP,
                 SHORTDOT,SHORTGAP,
                 SHORTDOT,LONGGAP,
        // Buchstabe 2
                 LONGDOT,SHORTGAP,
                 LONGDOT,SHORTGAP,
                 LONGDOT,LONGGAP,
        // Buchstabe 3
                 SHORTDOT,SHORTGAP,
                 SHORTDOT,SHORTGAP,
                 SHORTDOT,LONGGAP};

 /**
  * Latest reading of each sensor; the orientation needs one of each, and the flags tell when both
  * have arrived.
  */
 private float[] mLastAccelerometer=new float[3];
 private float[] mLastMagnetometer=new float[3];
 private boolean mLastAccelerometerSet=false;
 private boolean mLastMagnetometerSet=false;

 /**
  * Rotation matrix, and azimuth, pitch and roll in radians, refilled on each sensor event once
  * both readings exist.
  */
 private float[] mR=new float[9];
 private float[] mOrientation=new float[3];

 //-----------------------------------------------------------------------------

 @Override
 protected void onCreate(Bundle savedInstanceState)
  {
   super.onCreate(savedInstanceState);
   setContentView(R.layout.activity_main);

   mSensorManager=(SensorManager) getSystemService(SENSOR_SERVICE);
   mAccelerometer=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
   mMagnetometer=mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

   bstart=findViewById(R.id.bstart);
   bstart.setOnClickListener(this);
   blinks=findViewById(R.id.blinks);
   blinks.setOnClickListener(this);
   brechts=findViewById(R.id.brechts);
   brechts.setOnClickListener(this);
   bhilfe=findViewById(R.id.bhilfe);
   bhilfe.setOnClickListener(this);

   shilfe=findViewById(R.id.shilfe);
   schalter=findViewById(R.id.schalter);
   // Only this switch's checked state matters: onSensorChanged() steers by tilt while it is off.
   schalter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
     {public void onCheckedChanged(CompoundButton c,boolean b) {}});

   schalter2=findViewById(R.id.schalter2);
   // schalter2 on allows vertical movement; turning it off snaps the rocket back to the bottom
   // centre, and raketeBewegen() then holds it on that row.
   schalter2.setChecked(true);
   schalter2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
     {public void onCheckedChanged(CompoundButton c,boolean b) {
      if (b==false) setzen(rakete,m-45,maxh-160,90,160); } });

   rakete=findViewById(R.id.rakete);
   rakete.setOnClickListener(this);

   r1=findViewById(R.id.r1);
   r2=findViewById(R.id.r2);
   r3=findViewById(R.id.r3);
   r4=findViewById(R.id.r4);

   // Art -1 keeps the rocket inert until START sets it to 1; START also resets leben and punkte.
   rakete.setTag(R.id.art,-1);
   rakete.setTag(R.id.punkte,0);
   rakete.setTag(R.id.leben,5);

   kontrolle=findViewById(R.id.kontrolle);
   punkte=findViewById(R.id.punkte);

   hintergrund=findViewById(R.id.hintergrund);
   // Each touch event moves the rocket 10 pixels per axis toward the touch point, measured against
   // its top-left corner; returning true keeps the move events coming, so a held finger steers it
   // step by step.
   hintergrund.setOnTouchListener(new View.OnTouchListener()
                                  {
                                   public boolean onTouch(View v,MotionEvent motionEvent)
                                    {
                                     int xt = (int) motionEvent.getX();
                                     int xr = rakete.getLeft();
                                     int yt = (int) motionEvent.getY();
                                     int yr = rakete.getTop();
                                     int x, y;

                                     x = 0; y = 0;
                                     if (xt<xr) x=-10;          // links
                                     if (xt>xr) x=+10;          // rechts
                                     if (yt<yr) y=-10;          // oben
                                     if (yt>yr) y=+10;          // unten
                                     raketeBewegen(x,y);
                                     return true;
                                    }
                                  });

   // One stream only, so a new sound may cut off a playing one, and the priority passed to play()
   // decides which gives way; the constructor form serves devices older than Lollipop.
   if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
     soundPool=new SoundPool.Builder().setMaxStreams(1).build();
     else soundPool=new SoundPool(1, AudioManager.STREAM_MUSIC,0);

   sm=new int[4];
   sm[0]=soundPool.load(this,R.raw.schuss,1);
   sm[1]=soundPool.load(this,R.raw.getroffen,1);
   sm[2]=soundPool.load(this,R.raw.explosion,1);
   sm[3]=soundPool.load(this,R.raw.echo,1);

   // Initalisieren der Layouts nach oncreate

   handler.postDelayed(new Runnable()
     { public void run() { spielStarten(); }},500);

   }

  //-----------------------------------------------------------------------------

  private void spielStarten()
    {
     vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

     // The sizes are zero until the layout has been measured, hence the delayed call from onCreate
     // or START.
     maxh = hintergrund.getHeight();
     maxb = hintergrund.getWidth();
     m = Math.round(hintergrund.getWidth()/2);

     setzen(rakete,m-45,maxh-160,90,160);

     blinker=findViewById(R.id.blinker);
     blink=new Blinker(blinker);
     // -1 blinks until stopp(), which START calls.
     blink.start("Auf START drücken!",500,-1);
     
     SharedPreferences pref=getSharedPreferences("Kosmos",MODE_PRIVATE);
     // Defaults to 0 when no record has been saved yet.
     rekord=pref.getInt("REKORD",0);

    }

  //-----------------------------------------------------------------------------

  public void loeschen()
    {
     // Alle Bilder mit negativer Art entfernen

     ArrayList<ImageView> loesche=new ArrayList<ImageView>();

     ImageView v;
     int a=hintergrund.getChildCount();
     int k;
     // Views are collected first and removed afterwards, since removing inside this loop would
     // shift the indices and skip children. The rocket itself counts as a negative child while its
     // art is -1.
     for (int i=0;i<a;i++)
       {
        v=(ImageView) hintergrund.getChildAt(i);
        k=(int) v.getTag(R.id.art);
        if (k<0) loesche.add(v);
        }

     a=loesche.size();
     if (a>0)
       for(int i=0;i<a;i++)
         hintergrund.removeView(loesche.get(i));
     }

  //-----------------------------------------------------------------------------

  public void loeschealle()
    {
     ImageView v;
     int a=hintergrund.getChildCount();
     // Walks backwards, so each removal leaves the indices still to visit unchanged.
     for (int i=a-1;i>=0;i--)
       {
        v=(ImageView) hintergrund.getChildAt(i);
        hintergrund.removeView(v);
        }
     }

  //-----------------------------------------------------------------------------

  private void setzen(View v,int x,int y,int breite,int hoehe)
    {
     // Positions v through top-left margins.
     FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(breite,hoehe);
     mp.setMargins(x,y,0,0);
     v.setLayoutParams(mp);
     }

  //-----------------------------------------------------------------------------

  private void spielEnde()
    {
     bstart.setText("Start");
     ende = true;
     // Deactivating the rocket stops movement, shots and collisions until the next START.
     rakete.setTag(R.id.art,-1);
     setzen(rakete,m-45,maxh-160,90,160);

     int pkte=(int) rakete.getTag(R.id.punkte);

     // Only a strictly higher score replaces the record. In both branches the old blinker is
     // stopped first, so its pending steps cannot hide the new message.
     if (pkte>rekord)
       {
        blink.stopp();
        blink=new Blinker(blinker);
        blink.start("Neuer Rekord !!!\nNeues Spiel:\nAuf START drücken !",500,-1);

        rekord=pkte;
        SharedPreferences pref=getSharedPreferences("Kosmos",MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putInt("REKORD",rekord);
        // commit() writes synchronously, so the record is stored before the method returns.
        editor.commit();
        }
        else
        {
         blink.stopp();
         blink=new Blinker(blinker);
         blink.start("Spiel aus !!!\nNeues Spiel:\nAuf START drücken !",500,-1);
         }

     }

  //-----------------------------------------------------------------------------

  private int z1=0,z2=30,fz=0;    // Zähler für neue Asteroiden und das Raketenbild
  private boolean sp=false;       // sp==true, wenn ein Schuss bereits gefeuert wird

  private void spiel()
    {
     // Leben löschen:

     int leben=(int) rakete.getTag(R.id.leben);
     // The four icons stand for spare lives: leben 5 shows all four, leben 3 hides r4 and r3, and
     // leben 1 hides all.
     if (leben<5) r4.setVisibility(View.INVISIBLE);
     if (leben<4) r3.setVisibility(View.INVISIBLE);
     if (leben<3) r2.setVisibility(View.INVISIBLE);
     if (leben<2) r1.setVisibility(View.INVISIBLE);
     // Ending takes effect at the bottom of this frame, which calls spielEnde() instead of posting
     // the next frame.
     if (leben==0) ende=true;

     // Punkte anzeigen:

     int pkte=(int) rakete.getTag(R.id.punkte);
     // Shown as record : lives : points.
     String s=Integer.toString(rekord)+" : "+Integer.toString(leben)+" : "+Integer.toString(pkte);
     punkte.setText(s);

     // Neue Asteroiden erzeugen:

     if (z1==0)
       {
        // Art 2 marks a live asteroid for Geschoss.treffer(); the tag is set before addView, so
        // any scan of the children finds it.
        ImageView bild=new ImageView(this);
        bild.setTag(R.id.art,2);
        hintergrund.addView(bild);
        Asteroid obj=new Asteroid(hintergrund,bild,rakete,vib,soundPool,sm);
        obj.start();
        }

     z1++; if (z1==z2) z1=0;

     int art=(int) rakete.getTag(R.id.art);

     // The flame image flips only while the rocket is active, which leaves the explosion image set
     // by Asteroid.treffer() in place.
     if (art==1)
       {
        if (fz==0)  rakete.setImageResource(R.drawable.rakete0);
        if (fz==5)  rakete.setImageResource(R.drawable.rakete1);
        }

     fz++; if (fz==10) fz=0;

     // Each frame posts the next after 25 ms, about 40 frames a second; STOP or the last lost life
     // sets ende, and the loop then ends in spielEnde().
     if (ende==false)
       {
        handler.postDelayed(new Runnable()
          { public void run() {spiel(); } },25);
        }
     else spielEnde();
     }

  //-----------------------------------------------------------------------------

  public void anzeigen(String s) { Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }

  //-----------------------------------------------------------------------------

  public void nachRechts()
    { raketeBewegen(10,0); }

  //-----------------------------------------------------------------------------

  public void nachLinks()
    { raketeBewegen(-10,0); }

  //-----------------------------------------------------------------------------

  public void nachOben()
    { raketeBewegen(0,-10); }

  //-----------------------------------------------------------------------------

  public void nachUnten()
    { raketeBewegen(0,10); }

  //-----------------------------------------------------------------------------

  public boolean raketeBewegen(int x,int y)
    {
     // Returns whether a move was made; it is false while art is -1, that is before START, during
     // an explosion and after the game.
     boolean bew=false;

     int art=(int) rakete.getTag(R.id.art);
     if (art<0) return bew;

     if (art==1)
       {
        bew=true;
        // x and y become the new top-left corner.
        x=rakete.getLeft()+x;
        y=rakete.getTop()+y;

        // With schalter2 off, the rocket stays on the bottom row and only moves sideways.
        if (schalter2.isChecked()==false) y = (maxh-160);

        if (y<0) y=0;
        // maxh is re-read from the playfield on every move.
        maxh=hintergrund.getHeight();
        // Up to half of the 160-pixel height may leave the bottom, and half of the 90-pixel width
        // may leave either side; with maxb 1080, x stays within -45..1035.
        if (y>maxh-80) y=maxh-80;
        if (x<-45) x=-45;
        if (x>maxb-45) x=maxb-45;

        setzen(rakete,x,y,90,160);
        }

     return bew;
     }

  //-----------------------------------------------------------------------------

  public void schuss(int p)
    {
     int vr=(int) rakete.getTag(R.id.art);
     // sp blocks a new shot until p ms after the last one, so a tap on the rocket allows one every
     // 25 ms and tilt one every 250 ms; only an active rocket fires.
     if (sp==false&&vr==1)
       {
        sp=true;
        ImageView bild=new ImageView(this);
        bild.setTag(R.id.art,3);                // Geschoss (Laser)
        hintergrund.addView(bild);
        soundPool.play(sm[0],0.3f,0.3f,1,0,1);
        vib.vibrate(40);
        (new Geschoss(hintergrund,bild,rakete,soundPool,sm)).start();

        handler.postDelayed(new Runnable()
          {public void run() { sp=false; } },p);
        }

     }

  //-----------------------------------------------------------------------------

  private Handler handler=new Handler();
  private Blinker blink;
  private boolean hilfean=true;
  private boolean ende=true;

  public void onClick(View v)
    {
     // hilfean mirrors whether the help view is shown, and it starts as shown.
     if (v.getId()==R.id.bhilfe)
       {
        if (hilfean) { shilfe.setVisibility(View.INVISIBLE); hilfean=false; }
        else { shilfe.setVisibility(View.VISIBLE); hilfean=true; }
        }

     if (v.getId()==R.id.blinks) nachLinks();
     if (v.getId()==R.id.brechts) nachRechts();

     if (v.getId()==R.id.bstart)
      {
       // ende true means no game is running, so START begins one; otherwise the button stops the
       // running game.
       if (ende)
       {
        // Spiel starten

        // A START before the delayed set-up in onCreate runs that set-up now instead.
        if (blink==null) { handler.removeCallbacksAndMessages(null); spielStarten(); }
        shilfe.setVisibility(View.INVISIBLE); hilfean=false;
        bstart.setText("Stopp");
        blink.stopp(); ende=false;
        
        // Vorbereiten für ein neues Spiel:

        rakete.setTag(R.id.art,1);
        // Lives, points and all four life icons return to their start values, then spiel() runs
        // the first frame at once.
        rakete.setTag(R.id.leben,5);
        rakete.setTag(R.id.punkte,0);
        rakete.setVisibility(View.VISIBLE);

        r1.setVisibility(View.VISIBLE);
        r2.setVisibility(View.VISIBLE);
        r3.setVisibility(View.VISIBLE);
        r4.setVisibility(View.VISIBLE);

        spiel();
        }
       else
       {
        // The loop's next frame sees ende and calls spielEnde() once.
        ende=true;
        bstart.setText("Start");
        }
       }

     // A tap on the rocket fires with a 25 ms cooldown.
     if (v.getId()==R.id.rakete) schuss(25);

     }

  //-----------------------------------------------------------------------------

   @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    { }

   @Override
   protected void onResume()
    {
     super.onResume();
     // Cleared so that orientation is only computed once both sensors have sent fresh values after
     // a pause.
     mLastAccelerometerSet=false;
     mLastMagnetometerSet=false;
     mSensorManager.registerListener(this,mAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);
     mSensorManager.registerListener(this,mMagnetometer,SensorManager.SENSOR_DELAY_NORMAL);
     }

   @Override
   protected void onPause()
    {
     super.onPause();
     // Unregisters both sensors at once, so no tilt moves arrive while paused.
     mSensorManager.unregisterListener(this);
     }

   @Override
   protected void onDestroy()
    {
     super.onDestroy();
     // The game loop, the blinker and the sounds end with the screen.
     handler.removeCallbacksAndMessages(null);
     if (blink!=null) blink.stopp();
     soundPool.release();
     }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {}

   @Override
   public void onSensorChanged(SensorEvent event)
     {
     if (event.sensor==mAccelerometer)
       {
        // Copies the values out of the event, so they stay available after the callback returns.
        System.arraycopy(event.values,0,mLastAccelerometer,0,event.values.length);
        mLastAccelerometerSet=true;
        }
     else if (event.sensor==mMagnetometer)
       {
        System.arraycopy(event.values,0,mLastMagnetometer,0,event.values.length);
        mLastMagnetometerSet=true;
        }

     if (mLastAccelerometerSet&&mLastMagnetometerSet)
       {
        // Builds the rotation from both readings, then puts pitch in mOrientation[1] and roll in
        // mOrientation[2], in radians.
        SensorManager.getRotationMatrix(mR,null,mLastAccelerometer,mLastMagnetometer);
        SensorManager.getOrientation(mR,mOrientation);

        float x=mOrientation[2];         // seitliche Neigung (Roll)
        float y=mOrientation[1];         // Neigung nach vorn/hinten (Pitch)

        // Roll beyond ±0.2 rad moves 10 pixels sideways; e.g. 0.3 gives dx 10 and 0.1 gives 0.
        int dx = (x>0.2?10:0)+(x<-0.2?-10:0);
        // Pitch below -0.9 moves down and pitch above -0.8 moves up, leaving -0.9..-0.8 as a band
        // with no vertical move; e.g. -1.0 gives dy 10 and -0.5 gives -10.
        int dy = (y<-0.9?10:0)+(y>-0.8?-10:0);

        // Tilt steers only while schalter is off; a tilt that moves straight down with no sideways
        // part also fires, at most once per SHORTDOT.
        if  (schalter.isChecked()==false)
          {
           raketeBewegen(dx,dy);
           if (dy>0&&dx==0) schuss(SHORTDOT);
           }

        }

     }


  //-----------------------------------------------------------------------------
  //-----------------------------------------------------------------------------

}
