/*
 * Runs the application lifecycle and a fixed-rate game loop on its own thread. The first startApp
 * builds the GameCanvas, shows it full screen and starts run; each later startApp only calls
 * resume. Each loop pass ticks the canvas, updates GameMain with pause-free time, repaints, then
 * sleeps out the rest of the frame, or sleeps 500 ms while paused. Clearing running, through
 * stopRunning or destroyApp, ends the loop, which saves the game and sets finished; destroyApp
 * yields until that flag is set before notifyDestroyed.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GfxUtil;
import unnamed.AsyncLoader;
import unnamed.GameMain;

public class SDKMIDlet extends MIDlet implements Runnable {

    private boolean finished = false;
    /**
     * Set when destroyApp ended the loop, so run does not call destroyApp a second time.
     */
    private boolean destroyRequested = false;

    private GameCanvas canvas = null;

    public boolean paused;

    private long pauseStart;

    /**
     * Milliseconds spent paused, summed by resume and subtracted in run so game time skips pauses,
     * e.g. wall time 10000 after 3000 ms paused gives 7000.
     */
    public long pausedTotal;

	private boolean started;

    public static SDKMIDlet instance;
    private static boolean running = false;
    /**
     * Frame period in milliseconds, about 14 frames a second.
     */
    private static long frameInterval = 71;

    public SDKMIDlet() {
        System.currentTimeMillis();

        this.paused = false;
        this.pauseStart = 0;
        this.pausedTotal = 0;
        this.started = false;

        instance = this;
    }

    protected void destroyApp(boolean unconditional) {

        if (canvas != null && running) {
            running = false;
            destroyRequested = true;

            while (!finished) {
                // Wait for thread to finish
                Thread.yield();
            }
        }
        
        super.notifyDestroyed();

    }

    protected void pauseApp() {
        if (canvas != null) {
            pause();
        }
    }

    protected void startApp() {
        if (canvas == null) {
            GfxUtil.init(this);

            canvas = new GameCanvas();

            Display.getDisplay(this).setCurrent(canvas);
            canvas.setFullScreenMode(true);

            new Thread(this).start();
        } else {
            resume();
        }
    }

    public final void resume() {
        if (paused) {
            pausedTotal += System.currentTimeMillis() - pauseStart;
            GameCanvas.resetKeys(0);


            GameMain.delay();

            paused = false;
        }
    }

    public final void pause() {
        if (!paused) {

            pauseStart = System.currentTimeMillis();
			if(canvas.game != null) {
				GameMain.onPause();
			}

            paused = true;
            
            AsyncLoader.getInstance().cancelLoad();
		}

    }

    public void run() {

        if (!started) {
            started = true;
            
			canvas.init();

            running = true;
            finished = false;
            destroyRequested = false;
        }

        long tick;
        long nextTick;
        long delay;
        while (running) {

            if (paused) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                continue;
            }

            tick = System.currentTimeMillis();
            nextTick = tick + frameInterval;

            canvas.tick();
            try{
            	GameMain.update(tick - pausedTotal);
            } catch (Exception e) {
            	
            }
            canvas.repaint();
			canvas.serviceRepaints();

            // If the frame took 80 ms, delay is 71 - 80 = -9 and the sleep below becomes 1 ms.
            delay = nextTick - System.currentTimeMillis();

            try {
                Thread.sleep(delay < 1 ? 1 : delay);
            } catch (InterruptedException ex) {
            }

        }
        
        GameMain.saveGame();

        finished = true;
        // When stopRunning ended the loop, run finishes the shutdown itself.
        if (!destroyRequested) {
            destroyApp(false);
        }
    }
    
    public static void stopRunning() {
    	running = false;
    }

    public static String readProperty(String name) {
        return instance.getAppProperty(name);
    }
}
