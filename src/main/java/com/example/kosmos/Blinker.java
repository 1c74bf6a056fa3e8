/*
 * Blinks a TextView by alternating fade-in and fade-out alpha animations, one step every p
 * milliseconds, so a full blink takes 2p. start() shows the text and begins the loop, and
 * blinken() reposts itself until the count is reached or stopp() cancels it; both ways end with
 * the text hidden.
 */
package com.example.kosmos;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class Blinker
{
  private Handler handler=new Handler();
  private TextView text;
  /**
   * Step length in ms, also used as the length of each fade.
   */
  private int p;
  /**
   * Fade-ins done so far; only the constructor zeroes it, so a second start() on the same instance
   * keeps counting from where the last run ended.
   */
  private int z;
  /**
   * Number of fade-ins before stopping; a negative value blinks until stopp().
   */
  private int a;
  private int bz=0;
  private boolean stopp=false;
  private String s;

  //-----------------------------------------------------------------------------

  public Blinker(TextView text)
    {
     this.text=text;
     z  = 0;
     stopp = true;
     }

  //-----------------------------------------------------------------------------

  public void start(String s,int p,int a)
    {
     this.p = p; this.a = a;
     text.setText(s);
     text.setVisibility(View.VISIBLE);
     stopp = false;
     blinken();
     }

  //-----------------------------------------------------------------------------

  public void stopp()
    {
     stopp = true;
     // A pending step would hide the text again after a new Blinker has shown it.
     handler.removeCallbacksAndMessages(null);
     text.setVisibility(View.GONE);
     }

  //-----------------------------------------------------------------------------

  private void einblenden(View v)
    {
     Animation ani=new AlphaAnimation(0.0f,1.0f);
     ani.setDuration(p);
     v.startAnimation(ani);
     }

  //-----------------------------------------------------------------------------

  private void ausblenden(View v)
    {
     Animation ani=new AlphaAnimation(1.0f,0.0f);
     ani.setDuration(p);
     v.startAnimation(ani);
     }

  //-----------------------------------------------------------------------------

  private void blinken()
    {
     if (bz==0) { einblenden(text); z = a<0 ? -2 : z+1; }    // bei a<0 bleibt z unter a, damit nie gestoppt wird
     if (bz==1) ausblenden(text);               // -1 = für immer weiterblinken

     bz++; if (bz>1) bz=0;
     // With a=3, the third fade-in makes z=3, so the text is hidden in that same step, right after
     // that fade-in begins.
     if (z>=a) stopp = true;

     // A counted run ends here and hides the text instead of posting again.
     if (stopp==false) handler.postDelayed(new Runnable()
                   { public void run() {blinken(); } },p);
     else text.setVisibility(View.GONE);
     }

  //-----------------------------------------------------------------------------

}
