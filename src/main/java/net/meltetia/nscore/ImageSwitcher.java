/*
 * Cycles through a list of image names on a background thread, reporting each to a listener and
 * sleeping intervalMillis between them. After the last image it wraps back to the first. start
 * sets the list and launches the thread. stop clears the volatile flag, and the thread exits at
 * its next loop check, which can come up to one interval later.
 */
package net.meltetia.nscore;

import android.content.Context;

public class ImageSwitcher implements Runnable {
    volatile boolean running = false;
    int intervalMillis = 5000;
    Context context;
    String[] images;
    int index = 0;
    String currentImage;

    public void stop()
    {
        running = false;
    }

    public void setInterval(int millis)
    {
        intervalMillis = millis;
    }

    public interface ImageListener
    {
        void onImageChanged(String s);
    }

    private ImageListener listener = new ImageListener() {
        @Override
        public void onImageChanged(String s) {}
    };

    public void setListener(ImageListener l)
    {
        listener = l;
    }

    public ImageSwitcher(Context c)
    {
        context = c;
    }

    public void start(String[] files)
    {
        running = true;
        images = files;
        new Thread(this).start();
    }

    public String getCurrentImage()
    {
        // Returns "" instead of null before the first image has been shown.
        if(currentImage == null) currentImage = "";
        return currentImage;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("N-Sound AdImageSwitcher");
        // Each run begins at images[0].
        int index = 0;
        // A null or empty list ends the thread at once without any notification.
        while(running && images != null && images.length > 0)
        {
            currentImage = images[index];
            listener.onImageChanged(images[index]);
            // With three images the order is 0, 1, 2, 0, 1, and so on.
            if(index >= images.length - 1)
            {
                index = 0;
            }
            else
            {
                index ++;
            }
            if(images.length > 0)
            {
                try {
                    Thread.sleep(intervalMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
