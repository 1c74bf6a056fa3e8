/*
 * Moves one falling asteroid down the playfield, one step every 25 ms on its own Handler, and
 * settles its collision with the rocket. The state it shares with the rest of the game lives in
 * view tags: the art tag on both images (1 for an active rocket, -1 for an inactive one, 2 for a
 * live asteroid, negative once shot) and the leben tag on the rocket. When treffer() finds a
 * collision, it blows up the rocket and ends the flight. nachTreffer() then takes a life, puts the
 * rocket back at the bottom centre and, while lives remain, reactivates it one second later.
 */
package com.example.kosmos;

import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Asteroid extends MainActivity
{
  private Handler handler=new Handler();
  private ImageView bild,rakete;
  private FrameLayout hintergrund;
  private int maxh,maxb;
  private int x;
  private int y;
  private int v;
  private int b;
  /**
   * Set when this asteroid hit the rocket, so the end of the flight leads to nachTreffer() instead
   * of a plain removal.
   */
  private boolean ende=false;
  /**
   * Steps left to show a shot asteroid before it is removed; it only counts down while the art tag
   * is negative.
   */
  private int z=12;
  private Vibrator vib;
  private SoundPool soundPool;
  private int sm[];

  //-----------------------------------------------------------------------------

  public Asteroid(FrameLayout hg,ImageView bild,ImageView rakete,Vibrator vib,
           SoundPool soundPool,int sm[])
    {
     // The playfield size is read once here, so maxh and maxb keep the values from the moment the
     // asteroid is made.
     this.maxb = hg.getWidth();
     this.maxh = hg.getHeight();
     this.hintergrund = hg;
     this.vib = vib;
     this.soundPool = soundPool;
     this.sm = sm;

     this.y = -100;         // oben
     // Speed is 5 to 20 pixels per step and the square side is 50 to 100 pixels; x from 0 to
     // maxb-b keeps the whole asteroid inside the width, e.g. maxb 1080 and b 80 give x in
     // 0..1000.
     this.v = (int) Math.round(5+(15*Math.random()));
     this.b = (int) Math.round(50+(50*Math.random()));
     this.x = (int) Math.round((maxb-b)*Math.random());

     this.rakete=rakete;

     bild.setImageResource(R.drawable.asteroid);
     FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(b,b);
     mp.setMargins(x,y,0,0);
     bild.setLayoutParams(mp);
     this.bild = bild;

     }

  //-----------------------------------------------------------------------------

  public void start()
    {
     bewegen();
     }

  //-----------------------------------------------------------------------------

  public void bewegen()
    {
     y = y + v;

     FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(b,b);
     mp.setMargins(x,y,0,0);
     bild.setLayoutParams(mp);

     // Bei einem Treffer der Rakete endet die Bewegung des Asteroiden.

     boolean t=treffer();
     // Pushing y to maxh makes the branch below skip the next step.
     if (t) { ende = true; y = maxh; }

     // Ein getroffener Asteroid (art<0) wird nach z Schritten entfernt.

     int ar=(int) bild.getTag(R.id.art);
     // Trace with z=12: twelve steps with a negative art count z down to 0, and the thirteenth
     // removes the view, so the explosion image shows for about 300 ms; z then drops below 0 and
     // no branch below fires again.
     if (z==0) { hintergrund.removeView(bild); y = maxh; }
     if (ar<0) z--;

     // Der Asteroid fliegt unten aus dem Bildschirm.

     if (y<maxh)
       {
        handler.postDelayed(new Runnable()
          {public void run() { bewegen(); } },25);
        }
     else if (ende)
       {
        handler.postDelayed(new Runnable()
          {public void run() { nachTreffer(); } },500);
        }
     else if (z>0&&t==false) hintergrund.removeView(bild);

     }

  //-----------------------------------------------------------------------------

  private void nachTreffer()
    {
     // The rocket's art is still -1 from treffer(), so it can neither move, shoot nor be hit until
     // the delayed step sets it back to 1.
     int leben=(int) rakete.getTag(R.id.leben);
     leben--;
     rakete.setTag(R.id.leben,leben);

     rakete.setImageResource(R.drawable.rakete0);
     int a=Math.round(hintergrund.getWidth()/2)-45;
     int b=hintergrund.getHeight()-160;

     // Restores the normal 90 by 160 size after the 160 by 160 explosion image, centred at the
     // bottom.
     FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(90,160);
     mp.setMargins(a,b,0,0);
     rakete.setLayoutParams(mp);


     // With no lives left, art stays -1; the game loop sees leben 0 and ends the game.
     if (leben>0)
       {
        handler.postDelayed(new Runnable()
          {public void run() {
           soundPool.play(sm[3],1,1,4,0,1);
           rakete.setTag(R.id.art,1); } },1000);
        }

     }

  //-----------------------------------------------------------------------------

  public boolean treffer()
    {
     // Nur eine aktive Rakete (art==1) kann getroffen werden.

     //---------------------------------------------------------------------------
     // Kollisionserkennung zwischen Asteroid und Rakete
     //---------------------------------------------------------------------------

     boolean t=false;
     int ar=(int) rakete.getTag(R.id.art);
     // Only an active rocket (art 1) collides, and only with an asteroid that was not shot. During
     // an explosion or respawn, hits are ignored.
     if (ar!=1||(int) bild.getTag(R.id.art)<0) return t;

     // The bounds come from the last layout pass, so they can lag one step behind the margins just
     // set.
     Rect r1=new Rect(bild.getLeft(),bild.getTop(),bild.getRight(),bild.getBottom());
     Rect r2=new Rect(rakete.getLeft(),rakete.getTop(),rakete.getRight(),rakete.getBottom());
     t=r1.intersect(r2);

     //---------------------------------------------------------------------------

     if (t==true)
       {
        soundPool.play(sm[2],1,1,3,0,1);
        vib.vibrate(200);

        // Widening the view from 90 to 160 pixels and moving it 35 left keeps the explosion
        // centred on the rocket: (160-90)/2 = 35.
        int a=rakete.getLeft()-35;
        int b=rakete.getTop();

        FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(160,160);
        mp.setMargins(a,b,0,0);
        rakete.setLayoutParams(mp);

        hintergrund.removeView(bild);
        rakete.setImageResource(R.drawable.rakete_explodiert);
        rakete.setTag(R.id.art,-1);
        }

     return t;
     }

  //-----------------------------------------------------------------------------

}
