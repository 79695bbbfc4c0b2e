/*
 * Fills the issue lists of existing menu entries from a fetched content object, then refreshes the
 * shared subscriptions list. Each category is matched to a MenuEntry through getMenuEntryByAction,
 * so the matching entries must already be in the shared holder before this runs; categories with
 * no match are skipped. For issues already stored on the device, the freshly parsed Issue receives
 * the timestamps and preview duration of the downloaded copy.
 */
package com.melvarex.JSONParsers;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.IssueAccessFacade;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentJSONParser 
{
	public static void parseJson(JSONObject pFetchedContentObject)
	{
		IssueAccessFacade issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
		GenericMagDataHolder sharedMagDataHolder = GenericMagDataHolder.getSharedInstance();
		try 
		{
			
			// A missing Categories array throws here, so the subscription block below is never
			// reached.
			JSONArray magEntriesArray = pFetchedContentObject.getJSONArray("Categories");
			for(int currentMagEntryIndex = 0; currentMagEntryIndex < magEntriesArray.length(); currentMagEntryIndex++)
			{
				JSONObject currentMagEntryObjectJSONObject = magEntriesArray.getJSONObject(currentMagEntryIndex);
				
				String currentMagEntryCategory = currentMagEntryObjectJSONObject.getString("categoryName");
				JSONArray currentMenuEntryContentArray = currentMagEntryObjectJSONObject.getJSONArray("categoryContents");
				
				MenuEntry menuEntry = sharedMagDataHolder.getMenuEntryByAction(currentMagEntryCategory);
				if(menuEntry != null)
				{
					// The entry's previous issues are discarded before refilling, so the list
					// holds only the issues from this response.
					if(!menuEntry.getIssuesArrayList().isEmpty())
					{
						menuEntry.getIssuesArrayList().clear();
					}
					
					for(int currentMagIndex = 0; currentMagIndex < currentMenuEntryContentArray.length(); currentMagIndex++)
					{
						// This inner try lets one malformed issue be skipped while the rest of the
						// category still loads. Errors in a category's name or contents array are
						// caught only by the outer handler, and they stop all later categories.
						try 
						{
							JSONObject currentIssueJSONObject = currentMenuEntryContentArray.getJSONObject(currentMagIndex);
							Issue currentIssue = new Issue();
							currentIssue.fillObjectFromJSON(currentIssueJSONObject);
							
							assignLocalTimestampsToIssueIfDownloaded(currentIssue,issueAccessFacade);
							
							if(currentIssue.supplement != null)
							{
								assignLocalTimestampsToIssueIfDownloaded(currentIssue.supplement,issueAccessFacade);
							}
							
							menuEntry.getIssuesArrayList().add(currentIssue);
							
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
						
					}
				}
			}//-end of categories read
			// The subscriptions list is replaced only when this key is present; otherwise the
			// previous list stays.
			if(pFetchedContentObject.has("Subscription"))
			{
				JSONArray subscriptionsJsonArray = pFetchedContentObject.getJSONArray("Subscription");
				if(!sharedMagDataHolder.subscriptionsList.isEmpty())
				{
					sharedMagDataHolder.subscriptionsList.clear();
				}
				for( int i = 0; i < subscriptionsJsonArray.length(); i++)
				{
					StoreSubscription currentSub = new StoreSubscription();
					currentSub.fillObjectFromJSON(subscriptionsJsonArray.getJSONObject(i));
					sharedMagDataHolder.subscriptionsList.add(currentSub);
				}
			}
		
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites the item's document, enrichments and reflow timestamps and its preview duration
	 * with those of the on-device record stored under its contentId. Items not on the device are
	 * left untouched.
	 */
	private static void assignLocalTimestampsToIssueIfDownloaded(Issue pGenericMagItem, IssueAccessFacade pIssueAccessFacade)
	{
		if(pIssueAccessFacade.isIssueOnDevice(pGenericMagItem))
		{
			pGenericMagItem.documentTimestamp = pIssueAccessFacade.getDownloadedIssuesMap().get(pGenericMagItem.contentId).documentTimestamp;
			pGenericMagItem.enrichmentsTimestamp = pIssueAccessFacade.getDownloadedIssuesMap().get(pGenericMagItem.contentId).enrichmentsTimestamp;
			pGenericMagItem.reflowTimestamp = pIssueAccessFacade.getDownloadedIssuesMap().get(pGenericMagItem.contentId).reflowTimestamp;
			pGenericMagItem.previewDurationInSeconds = pIssueAccessFacade.getDownloadedIssuesMap().get(pGenericMagItem.contentId).previewDurationInSeconds;
		}
	}
}
