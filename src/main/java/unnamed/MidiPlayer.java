/*
 * Loads one MIDI resource through the canvas and wraps it in a realized media Player. It uses the
 * canvas's currentMusic field as a shared slot for the playing track. play stops whatever holds
 * that slot, starts this player and claims the slot; stop releases it, while pause halts without
 * releasing it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {

   protected Player player;
   private BaseCanvas soundManager;
   private ResourceReader resource;
   private int loopCount;

   protected MidiPlayer(BaseCanvas canvas, String name) {
      this.soundManager = canvas;
      this.resource = this.soundManager.openResource(name);

      try {
         this.player = Manager.createPlayer(new ByteArrayInputStream(this.resource.data, 0, this.resource.getLength()), "audio/midi");
         this.player.realize();
      } catch (Exception e) {
         ;
      }
   }

   public boolean hasFailed() {
      return this.resource == null;
   }

   public void play(int loops) {
      try {

         // Saved so restart can replay with the same loop setting.
         this.loopCount = loops;
         // only one track plays at a time
         if (this.soundManager.currentMusic != null) {
            this.soundManager.currentMusic.stop();
         }

         // Each preparation step has its own catch, so if setting loops or prefetching fails,
         // start is still attempted.
         try {
            this.player.setLoopCount(this.loopCount);
         } catch (Exception e) {
            ;
         }

         try {
            this.player.prefetch();
         } catch (Exception e) {
            ;
         }

         this.player.start();
         // Reached only if start did not throw.
         this.soundManager.currentMusic = this;
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Goes through play, so any other track in the slot is stopped first.
    */
   public void restart() {
      this.play(this.loopCount);
   }

   public void pause() {
      try {
         this.player.stop();
      } catch (Exception e) {
         ;
      }
   }

   public void stop() {
      try {
         this.player.stop();
         this.soundManager.currentMusic = null;
      } catch (Exception e) {
         ;
      }
   }

}
