/*
 * Stand-in for the AppState of the third-party licence, ad and score SDK, which can't be had
 * here. It holds only the members the game calls: the licence check always refuses, images load
 * from the MIDlet's own resources, scores are kept in memory, and no ad campaign is configured.
 */
package platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ResourceLoader;

public class AppState
{
    public static AppState instance = new AppState();

    // The last score handed in, kept as the score service would receive it.
    public static int submittedPercent;
    public static int submittedPoints;
    public static int submittedWins;
    public static String submittedName;
    public static int submissionCount;

    // Campaign settings read by ResourceLoader: mode 0 is no campaign, so it makes no request.
    public int mode = 0;
    public int fetchMode = 0;
    public boolean refreshRequested;
    public boolean campaignCached;
    public boolean storeEnabled;
    public boolean loadFinished;
    public int loadAttempts;
    public String campaignPath = "campaign";
    public String imagePath = "image";
    public String clientName = "";
    public String clientId = "";
    public String screenWidth = "176";
    public String screenHeight = "220";
    public DataManager dataManager = new DataManager();
    public int status;

    /**
     * The licence server's stand-in: it always refuses.
     */
    public static int checkLicense(MIDlet midlet)
    {
        return 1;
    }

    /**
     * Loads an image from the MIDlet's resources; a missing or larger image throws IOException.
     */
    public static Image loadPicture(String name, int maxSize) throws IOException
    {
        InputStream in = AppState.class.getResourceAsStream("/" + name);
        if (in == null)
            throw new IOException(name + " not found");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            if (bytes.size() == maxSize)
                throw new IOException(name + " is larger than " + maxSize + " bytes");
            bytes.write(b);
        }
        in.close();
        byte[] data = bytes.toByteArray();
        return Image.createImage(data, 0, data.length);
    }

    public static Image readImage(String name, int maxSize) throws IOException
    {
        return loadPicture(name, maxSize);
    }

    public static int submitScore(int percent, int points, int wins)
    {
        return submitScore(percent, points, wins, "");
    }

    /**
     * The score service's stand-in: keeps the submission and answers 0, accepted.
     */
    public static int submitScore(int percent, int points, int wins, String name)
    {
        submittedPercent = percent;
        submittedPoints = points;
        submittedWins = wins;
        submittedName = name;
        submissionCount++;
        return 0;
    }

    /**
     * The SDK's exit hook: starts the campaign worker on its own thread and returns.
     */
    public void initialize()
    {
        CampaignClient.workerStarted = true;
        new Thread(new ResourceLoader()).start();
    }

    /**
     * Joins base and the key, value pairs into a query string. The flag is false at every call.
     */
    public String buildUrl(String base, String[] params, boolean unusedFlag)
    {
        StringBuffer url = new StringBuffer(base);
        for (int i = 0; i + 1 < params.length; i += 2)
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(params[i + 1]);
        return url.toString();
    }

    public void setStatus(int newStatus)
    {
        status = newStatus;
    }
}
