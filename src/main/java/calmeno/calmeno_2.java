/*
 * Starts the desktop application. main queues all setup on the AWT event thread and returns after
 * printing "Started", so that message can appear before the setup runs. The queued task creates
 * the logger and launches a background thread that runs keepAlive. It then tries to set a dock
 * icon through reflection, shows the main dialog, initializes its device and sends the initial
 * request to the wizard singleton. keepAlive loops forever, tapping Shift once a minute.
 */
package calmeno;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.imageio.ImageIO;

import lib.GhostLogging;

public class calmeno_2
{
    public static void main(final String[] args) throws InterruptedException
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Keep System Awake
                    Thread keepAwake = new Thread()
                    {
                        public void run()
                        {
                            keepAlive();
                        }
                    };

                    // Points the library path property at a ddcut folder inside the user's home
                    // directory.
                    System.setProperty("java.library.path", System.getProperty("user.home") + File.separator + "ddcut");

                    new GhostLogging();
                    // The logger is created on the line above before this thread starts, and
                    // keepAlive logs through GhostLogging.getInstance().
                    keepAwake.start();
                    try
                    {
                        // The dock-icon API is reached by reflection, so this code compiles and
                        // runs where that class is absent. Each reflective failure below is caught
                        // and ignored, and startup carries on to the main dialog.
                        Class applicationClass = Class.forName("com.apple.eawt.Application");
                        java.lang.reflect.Method getApplication = applicationClass.getMethod("getApplication");
                        Object application = getApplication.invoke(applicationClass);
                        Class[] params = new Class[1];
                        params[0] = Image.class;
                        java.lang.reflect.Method setDockIconImage = applicationClass.getMethod("setDockIconImage", params);

                        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                        InputStream input = classLoader.getResourceAsStream("GGstar1alpha24.png");
                        Image image = ImageIO.read(input);

                        setDockIconImage.invoke(application, image);
                    }
                    catch (ClassNotFoundException ce)
                    {
                    }
                    catch (NoSuchMethodException nm)
                    {
                    }
                    catch (InvocationTargetException ce)
                    {
                    }
                    catch (IllegalAccessException ce)
                    {
                    }

                    // Any exception from here on lands in the outer catch, which only prints the
                    // stack trace.
                    wizard.dlg_main frame = new wizard.dlg_main();
                    frame.setVisible(true);
                    frame.initDevice();
                    wizard.wizard_2.getInstance().performRequest("INITIAL");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        System.out.println("Started");
    }

    public static void keepAlive()
    {
        java.awt.Robot bot;
        GhostLogging.getInstance().log(java.util.logging.Level.INFO, "Keep System Awake task started.");
        while (true)
        {
            try
            {
                // The sleep comes before the press, so the first Shift tap happens one minute
                // after the thread starts.
                Thread.sleep(1 * 60 * 1000); // 1min
                // A new Robot is built every cycle; if that fails, the trace is printed and the
                // loop tries again a minute later.
                bot = new java.awt.Robot();
                bot.keyPress(KeyEvent.VK_SHIFT);
                bot.keyRelease(KeyEvent.VK_SHIFT);
            }
            catch (AWTException e)
            {
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged and printed; the loop does not exit, so the thread
                // keeps running.
                GhostLogging.getInstance().log(java.util.logging.Level.SEVERE, e.toString());
                e.printStackTrace();
            }
        }
    }
}
