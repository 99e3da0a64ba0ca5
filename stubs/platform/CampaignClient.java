/*
 * Stand-in for the CampaignClient of the third-party ad SDK, which can't be had here: plain HTTP
 * through javax.microedition.io.Connector, with the server addresses pointing at this machine.
 */
package platform;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class CampaignClient
{
    public static String[] requestParams = { "0", "0" };
    public static String[] configValues = { "0" };
    public static String baseUrl = "http://localhost/";
    public static String serverRoot = "http://localhost/";
    public static boolean workerStarted;
    public static int savedAttempts;

    /**
     * GETs url, or POSTs body to it when body is not empty; null on any failure.
     */
    public static byte[] httpRequest(String url, String body)
    {
        HttpConnection conn = null;
        try
        {
            conn = (HttpConnection) Connector.open(url);
            if (body.length() > 0)
            {
                conn.setRequestMethod(HttpConnection.POST);
                OutputStream out = conn.openOutputStream();
                out.write(body.getBytes());
                out.close();
            }
            if (conn.getResponseCode() != HttpConnection.HTTP_OK)
                return null;
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
                data.write(b);
            in.close();
            return data.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch (Exception e) { }
        }
    }

    public static void saveStatus()
    {
        savedAttempts = AppState.instance.loadAttempts;
    }
}
