/*
 * Background job that downloads campaign text and images, parses and stores them, then marks
 * loading finished in AppState. run picks a path from AppState.instance.mode. In mode 1 with a
 * refresh requested or no campaign cached, it fetches two responses for requestParams[0]. In mode
 * 1 otherwise, it fetches an initial response, one item per entry of itemIds, then two responses
 * for configValues[0]. Mode 3 fetches one response. After each valid response, loadItems walks the
 * parsed records and fetches their images into a numbered slot. The public static tables hold
 * parsed data across runs until clearData nulls them.
 */
package unnamed;

import java.util.Vector;

import platform.AppState;
import platform.CampaignClient;

public final class ResourceLoader
  implements Runnable
{
  /**
   * Last fetched image bytes; they are kept across records and calls of loadItems, not reset per
   * record.
   */
  private byte[] mainImage = null;
  
  private byte[] mainImageAlt = null;
  
  private byte[] auxImage = null;
  
  /**
   * Raw text of the latest response for each request, decoded as UTF-8; empty when the fetch
   * returned null.
   */
  private String firstResponse;
  
  private String secondResponse;
  
  private String thirdResponse;
  
  private String initialResponse;
  
  private String fourthResponse;
  
  private String fifthResponse;
  
  public static int loadIndex;
  
  /**
   * Read by index: [0] is sent as the campaign id of follow-up requests and [6] is parsed as the
   * record count in loadItems.
   */
  public static String[] configValues = new String[8];
  
  /**
   * Ids fetched one by one, under the "in" parameter, in the cached mode-1 path.
   */
  public static String[] itemIds;
  
  /**
   * One Vector per record; loadItems takes element 0 of each as its field list, with the type at
   * 0, the image id at 2 and the aux id at 3.
   */
  public static Vector[] itemRecords;
  
  public static String[] pendingNames;
  
  /**
   * Image byte arrays passed to storeImages for one record, rebuilt for each record that has any.
   */
  private Vector pendingParts;
  
  public static int counter;
  
  public final void run()
  {
    try
    {
      // First mode-1 path: runs when a refresh was asked for or nothing is cached yet.
      if ((AppState.instance.mode == 1) && ((AppState.instance.refreshRequested) || (!AppState.instance.campaignCached)))
      {
        String[] firstParams = buildParams(CampaignClient.requestParams[0], "-1");
        
        // fetchMode 1 goes through the data manager with baseUrl; any other value calls
        // CampaignClient.httpRequest with serverRoot. Every request in this class uses that same
        // choice.
        byte[] firstData = AppState.instance.fetchMode == 1 ? 
          AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.campaignPath, firstParams, false), "") : 
          CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.campaignPath, firstParams, false), "");
        
        // A null fetch result becomes an empty string, which is still handed to parseResponse.
        this.firstResponse = "";
        if (firstData != null) {
          this.firstResponse = new String(firstData, "UTF-8");
        }
        boolean firstValid = AppState.instance.dataManager.parseResponse(this.firstResponse, false, true);
        if (firstValid)
        {
          // The save flag is false only when storing is enabled, no refresh was asked for and a
          // campaign is cached. Offer "-1" goes to response slot 8 and image slot 2.
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, this.firstResponse, 8);
          
          loadItems(2, !AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached);
        }
        else
        {
          // An invalid response still writes slot 8, with an empty string.
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, "", 8);
        }
        // Offer "0" pairs with response slot 7 and image slot 1.
        String[] secondParams = buildParams(CampaignClient.requestParams[0], "0");
        byte[] secondData = AppState.instance.fetchMode == 1 ? 
          AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.campaignPath, secondParams, false), "") : 
          CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.campaignPath, secondParams, false), "");
        this.secondResponse = "";
        if (secondData != null) {
          this.secondResponse = new String(secondData, "UTF-8");
        }
        boolean secondValid = AppState.instance.dataManager.parseResponse(this.secondResponse, false, true);
        if (secondValid)
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, this.secondResponse, 7);
          
          loadItems(1, !AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached);
        }
        else
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, "", 7);
        }
      }
      else if (AppState.instance.mode == 1)
      {
        String[] initialParams = buildParams("0", "0");
        byte[] initialData = AppState.instance.fetchMode == 1 ? 
          AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.campaignPath, initialParams, false), "") : 
          CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.campaignPath, initialParams, false), "");
        this.initialResponse = "";
        if (initialData != null) {
          this.initialResponse = new String(initialData, "UTF-8");
        }
        boolean initialValid = AppState.instance.dataManager.parseResponse(this.initialResponse, true, true);
        if (initialValid)
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, this.initialResponse, 6);
          
          loadItems(0, !AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached);
        }
        else
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, "", 6);
        }
        // itemIds must be non-null here, or the NullPointerException goes to the catch below. Each
        // result, null included, is inserted at its own index, so items lines up with itemIds.
        Vector items = new Vector();
        for (int i = 0; i < itemIds.length; i++)
        {
          String[] itemParams = { "cn", AppState.instance.clientName, "ca", configValues[0], "in", itemIds[i], "w", AppState.instance.screenWidth, "h", AppState.instance.screenHeight };
          byte[] itemData = AppState.instance.fetchMode == 1 ? 
            AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.imagePath, itemParams, false), "") : 
            CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.imagePath, itemParams, false), "");
          items.insertElementAt(itemData, i);
        }
        // Skipped when there are no ids; this save flag, unlike the others, does not depend on
        // campaignCached.
        if (itemIds.length != 0) {
          AppState.instance.dataManager.storeItems(items, !AppState.instance.storeEnabled || AppState.instance.refreshRequested);
        }
        // The same pair of requests as the first path, keyed by configValues[0] instead of
        // requestParams[0].
        String[] fifthParams = buildParams(configValues[0], "-1");
        byte[] fifthData = AppState.instance.fetchMode == 1 ? 
          AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.campaignPath, fifthParams, false), "") : 
          CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.campaignPath, fifthParams, false), "");
        this.fifthResponse = "";
        if (fifthData != null) {
          this.fifthResponse = new String(fifthData, "UTF-8");
        }
        boolean fifthValid = AppState.instance.dataManager.parseResponse(this.fifthResponse, false, true);
        if (fifthValid)
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, this.fifthResponse, 8);
          
          loadItems(2, !AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached);
        }
        else
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, "", 8);
        }
        String[] fourthParams = buildParams(configValues[0], "0");
        byte[] fourthData = AppState.instance.fetchMode == 1 ? 
          AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.campaignPath, fourthParams, false), "") : 
          CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.campaignPath, fourthParams, false), "");
        this.fourthResponse = "";
        if (fourthData != null) {
          this.fourthResponse = new String(fourthData, "UTF-8");
        }
        boolean fourthValid = AppState.instance.dataManager.parseResponse(this.fourthResponse, false, true);
        if (fourthValid)
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, this.fourthResponse, 7);
          
          loadItems(1, !AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached);
        }
        else
        {
          AppState.instance.dataManager.storeResponse(!AppState.instance.storeEnabled || AppState.instance.refreshRequested || !AppState.instance.campaignCached, "", 7);
        }
      }
      else if (AppState.instance.mode == 3)
      {
        String[] thirdParams = buildParams(CampaignClient.requestParams[0], CampaignClient.requestParams[1]);
        
        byte[] thirdData = AppState.instance.fetchMode == 1 ? 
          AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.campaignPath, thirdParams, false), "") : 
          CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.campaignPath, thirdParams, false), "");
        this.thirdResponse = "";
        if (thirdData != null) {
          this.thirdResponse = new String(thirdData, "UTF-8");
        }
        boolean thirdValid = AppState.instance.dataManager.parseResponse(this.thirdResponse, false, true);
        if (thirdValid)
        {
          AppState.instance.dataManager.storeResponse(AppState.instance.storeEnabled, this.thirdResponse, 9);
          
          loadItems(3, AppState.instance.storeEnabled);
        }
        else
        {
          AppState.instance.dataManager.storeResponse(AppState.instance.storeEnabled, "", 9);
        }
      }
      // Reached after any branch, or none for other modes, which do no fetching.
      AppState.instance.loadFinished = true;
      // Only mode 1 counts attempts, up to 2, and only those counted runs call saveStatus.
      if ((AppState.instance.mode == 1) && (AppState.instance.loadAttempts < 2))
      {
        AppState.instance.loadAttempts++;
        CampaignClient.saveStatus();
      }
      // The catch repeats these finishing steps without touching loadAttempts, so a failed load
      // also ends as finished with status 1.
      CampaignClient.workerStarted = false;
      AppState.instance.setStatus(1);
    }
    catch (Exception e)
    {
      AppState.instance.loadFinished = true;
      CampaignClient.workerStarted = false;
      AppState.instance.setStatus(1);
    }
  }
  
  /**
   * Nulls the four static tables; a later run that reads configValues or itemIds before they are
   * set again throws, and run's catch ends it.
   */
  public static void clearData()
  {
    itemIds = null;
    pendingNames = null;
    configValues = null;
    itemRecords = null;
  }
  
  /**
   * For each of the configValues[6] records, fetches the record's image and, if its aux id isn't
   * "-1", its aux image, then stores the bytes that came back under slot. Only the record at index
   * 0 passes true as storeImages' third argument.
   */
  private void loadItems(int slot, boolean save)
    throws Exception
  {
    // A non-numeric count throws NumberFormatException, which propagates to run's catch and stops
    // the load.
    int recordCount = Integer.parseInt(configValues[6]);
    for (int index = 0; index < recordCount; index++)
    {
      Vector record = new Vector();
      record = (Vector)itemRecords[index].elementAt(0);
      int type = Integer.valueOf((String)record.elementAt(0)).intValue();
      // Records of any type other than 1 or 2 fetch nothing.
      switch (type)
      {
      // Type 2 fetches its main image even when the id is "-1"; type 1 below skips the whole
      // record in that case.
      case 2: 
        String altImageId = (String)record.elementAt(2);
        String[] altImageParams = { "cn", AppState.instance.clientName, "ca", configValues[0], "ii", altImageId, "w", AppState.instance.screenWidth, "h", AppState.instance.screenHeight };
        
        this.mainImageAlt = (AppState.instance.fetchMode == 1 ? 
          AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.imagePath, altImageParams, false), "") : 
          CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.imagePath, altImageParams, false), ""));
        
        String altAuxId = (String)record.elementAt(3);
        String[] altAuxParams = { "cn", AppState.instance.clientName, "ca", configValues[0], "ai", altAuxId, "w", AppState.instance.screenWidth, "h", AppState.instance.screenHeight };
        // a record without an aux image leaves the previously loaded one in place
        if (!altAuxId.equals("-1")) {
          this.auxImage = (AppState.instance.fetchMode == 1 ? 
            AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.imagePath, altAuxParams, false), "") : 
            CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.imagePath, altAuxParams, false), ""));
        }

        // Main image first, then aux; when the main fetch returned null, the aux bytes become the
        // only element.
        if ((this.mainImageAlt != null) || (this.auxImage != null))
        {
          this.pendingParts = new Vector();
          if (this.mainImageAlt != null) {
            this.pendingParts.addElement(this.mainImageAlt);
          }
          if (this.auxImage != null) {
            this.pendingParts.addElement(this.auxImage);
          }
          if (index == 0) {
            AppState.instance.dataManager.storeImages(save, slot, true, this.pendingParts);
          } else {
            AppState.instance.dataManager.storeImages(save, slot, false, this.pendingParts);
          }
        } 
        break;
      case 1: 
        String imageId = (String)record.elementAt(2);
        if (!imageId.equals("-1"))
        {
          String[] imageParams = { "cn", AppState.instance.clientName, "ca", configValues[0], "ii", imageId, "w", AppState.instance.screenWidth, "h", AppState.instance.screenHeight };
          
          this.mainImage = (AppState.instance.fetchMode == 1 ? 
            AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.imagePath, imageParams, false), "") : 
            CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.imagePath, imageParams, false), ""));
          
          String auxId = (String)record.elementAt(3);
          String[] auxParams = { "cn", AppState.instance.clientName, "ca", configValues[0], "ai", auxId, "w", AppState.instance.screenWidth, "h", AppState.instance.screenHeight };
          if (!auxId.equals("-1")) {
            this.auxImage = (AppState.instance.fetchMode == 1 ? 
              AppState.instance.dataManager.fetch(AppState.instance.buildUrl(CampaignClient.baseUrl + AppState.instance.imagePath, auxParams, false), "") : 
              CampaignClient.httpRequest(AppState.instance.buildUrl(CampaignClient.serverRoot + AppState.instance.imagePath, auxParams, false), ""));
          }

          if ((this.mainImage != null) || (this.auxImage != null))
          {
            this.pendingParts = new Vector();
            if (this.mainImage != null) {
              this.pendingParts.addElement(this.mainImage);
            }
            if (this.auxImage != null) {
              this.pendingParts.addElement(this.auxImage);
            }
            if (index == 0) {
              AppState.instance.dataManager.storeImages(save, slot, true, this.pendingParts);
            } else {
              AppState.instance.dataManager.storeImages(save, slot, false, this.pendingParts);
            }
          }
        }
        break;
      }
    }
  }
  
  /**
   * Returns a flat array of alternating keys and values for buildUrl. The "s" value comes from
   * CampaignClient.configValues, not this class's table, and "v" is a fixed literal.
   */
  private static String[] buildParams(String campaignId, String offerId)
  {
    String[] params = { "cn", AppState.instance.clientName, "s", CampaignClient.configValues[0], "ca", campaignId, "oi", offerId, "v", "1896", "w", AppState.instance.screenWidth, "h", AppState.instance.screenHeight, "ci", AppState.instance.clientId };
    return params;
  }
}
