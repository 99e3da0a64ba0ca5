/*
 * Runs a fixed pool of 50 falling rectangles over a GameScreen. createParticles must run first to
 * fill the pool with random position, color, speed and starting width. Each render call then draws
 * every live particle and advances it one step. A particle that passes the bottom either wraps
 * back above the screen or is marked finished and dropped from the pool, so through render, which
 * never wraps, the effect plays once and ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ParticleSystem {

   private int[] colors;
   private int particleCount;
   GameScreen screen;
   Particle[] particles;

   public ParticleSystem(GameScreen screen) {
      this.colors = new int[]{16777215, 16769809, 16696837, 16746245, 12522762};
      this.particleCount = 50;
      this.screen = screen;
   }

   public void createParticles() {
      this.particles = new Particle[this.particleCount];

      for(int i = 0; i < this.particleCount; ++i) {
         this.particles[i] = new Particle();
         // Arguments are x, y, a random palette entry, fall speed randomInt(3) + 2, initial width
         // randomInt(5), and the screen height as the lower limit.
         this.particles[i].reset(this.screen.randomInt(this.screen.screenWidth), this.screen.randomInt(this.screen.screenHeight), this.colors[this.screen.randomInt(this.colors.length)], this.screen.randomInt(3) + 2, this.screen.randomInt(5), this.screen.screenHeight);
      }

   }

   public void render(Graphics g) {
      this.renderAndStep(g, false);
   }

   public void renderAndStep(Graphics g, boolean wrap) {
      for(int i = 0; i < this.particleCount; ++i) {
         // Slots nulled after finishing are skipped from then on, so the pool only shrinks.
         if (this.particles[i] != null) {
            this.particles[i].draw(g);
            this.particles[i].update(wrap);
            if (this.particles[i].finished) {
               this.particles[i] = null;
            }
         }
      }

   }

   private class Particle {

      private int color;
      private int maxWidth;
      private int height;
      private int width;
      private int minWidth;
      private int widthStep;
      private int seed;
      private int y;
      private int tailLength;
      private boolean shrinking;
      private int x;
      private int frameCounter;
      private int speed;
      private int bottom;
      public boolean finished;

      public Particle() {
         this.tailLength = 2;
      }

      public void reset(int centerX, int startY, int particleColor, int fallSpeed, int startWidth, int limit) {
         this.color = particleColor;
         this.maxWidth = 5;
         this.height = 7;
         this.width = startWidth;
         this.frameCounter = 0;
         this.widthStep = 1;
         // An even x starts out shrinking and an odd x starts out growing.
         this.shrinking = centerX % 2 == 0;
         this.minWidth = 1;
         this.seed = centerX;
         // Starts the particle a full screen height above startY: with limit 320 and startY 100, y
         // becomes -220, so it falls into view later.
         this.y = startY - limit;
         this.speed = fallSpeed;
         this.bottom = limit;
         this.finished = false;
      }

      public void update(boolean wrap) {
         if (this.y > this.bottom) {
            ;
         } else {
            ++this.frameCounter;
            this.frameCounter = 0;
            // width oscillates between minWidth and maxWidth
            if (this.shrinking) {
               this.width -= this.widthStep;
               if (this.width < this.minWidth) {
                  this.width = this.minWidth;
                  this.shrinking = !this.shrinking;
               }
            } else {
               this.width += this.widthStep;
               if (this.width > this.maxWidth) {
                  this.width = this.maxWidth;
                  this.shrinking = !this.shrinking;
               }
            }

            // Keeps the rectangle centered on seed: seed 40 and width 5 give x = 38.
            this.x = this.seed - (this.width >> 1);
            this.y += this.speed;
            if (this.y > this.bottom) {
               if (wrap) {
                  // Restarts just above the top edge, one particle height out of view.
                  this.y = -this.height;
               } else {
                  this.finished = true;
               }

            }
         }
      }

      public void draw(Graphics g) {
         if (this.y > this.bottom) {
            ;
         } else {
            g.setClip(this.x, this.y, this.width, this.height);
            g.setColor(this.color);
            g.fillRect(this.x, this.y, this.width, this.height);
         }
      }

   }

}
