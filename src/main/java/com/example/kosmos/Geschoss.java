/*
 * Flies one shot straight up from the rocket's top edge in 10-pixel steps every 25 ms and tests it
 * against the live asteroids on each step. A hit marks the asteroid as shot through its art tag,
 * which the asteroid's own loop then shows as an explosion and removes. It also adds 100 to the
 * punkte tag on the rocket and removes the shot.
 */
package com.example.kosmos;

import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Geschoss extends MainActivity
{
  private Handler handler=new Handler();
  private ImageView bild,rakete;
  private FrameLayout hintergrund;
  private int x;
  private int y;
  private int v=-10;   // immer negativ
  private int b;
  private int h;
  /**
   * Top limit: the shot keeps flying while y is above -20, that is until it has just left the
   * screen.
   */
  private int g=-20;
  private SoundPool soundPool;
  private int[] sm;

  //-----------------------------------------------------------------------------

  public Geschoss(FrameLayout hg,ImageView bild,ImageView rakete,SoundPool soundPool,int sm[])
    {
     this.hintergrund = hg;
     // The shot's left edge starts at the rocket's horizontal centre.
     this.x = rakete.getLeft()+Math.round(rakete.getWidth()/2);
     this.y = rakete.getTop();
     this.b = 14;
     this.h = 32;

     this.bild = bild;
     this.rakete=rakete;
     this.soundPool = soundPool;
     this.sm = sm;

     bild.setImageResource(R.drawable.geschoss);
     FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(b,h);
     mp.setMargins(x,y,0,0);
     bild.setLayoutParams(mp);
     }

  //-----------------------------------------------------------------------------

  public void start()
    {
     bewegen();
     }

  //-----------------------------------------------------------------------------

  public void bewegen()
    {
     y = y+v;

     FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(b,h);
     mp.setMargins(x,y,0,0);
     bild.setLayoutParams(mp);

     // treffer() only runs while the shot is still on screen; both a hit and leaving the top
     // remove the view.
     if (y>g&&treffer()==false)
       {
        handler.postDelayed(new Runnable()
          { public void run() {bewegen(); } },25);
        }
     else hintergrund.removeView(bild);
     }

  //-----------------------------------------------------------------------------

  public boolean treffer()
    {
     boolean t=false;

     ImageView v2;
     ImageView getroffen=null;
     int art;
     int a=hintergrund.getChildCount();

     // Every child is cast to ImageView and must carry an Integer art tag. Only art 2, a live
     // asteroid, is tested, and after the first hit the rest are skipped, so one shot hits at most
     // one asteroid.
     for(int i=0;i<a;i++)
       {
        v2=(ImageView) hintergrund.getChildAt(i);
        art=(int) v2.getTag(R.id.art);
        if (t==false&&art==2)
          {
           Rect r1=new Rect(bild.getLeft(),bild.getTop(),bild.getRight(),bild.getBottom());
           Rect r2=new Rect(v2.getLeft(),v2.getTop(),v2.getRight(),v2.getBottom());
           t=r1.intersect(r2);
           if (t) { getroffen = v2; soundPool.play(sm[2],0.3f,0.3f,2,0,1); }
          }

        }

     if (t)
       {
        getroffen.setImageResource(R.drawable.asteroid_explodiert);
        // The value -2 makes Asteroid.treffer() ignore this asteroid and starts its removal
        // countdown in Asteroid.bewegen().
        getroffen.setTag(R.id.art,-2);
        hintergrund.removeView(bild);

        int punkte=(int) rakete.getTag(R.id.punkte);
        punkte+=100;
        rakete.setTag(R.id.punkte,punkte);

        }

     return t;
     }

  //-----------------------------------------------------------------------------

}
