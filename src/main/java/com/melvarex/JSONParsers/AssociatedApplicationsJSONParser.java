/*
 * Rebuilds the shared holder's list of associated applications from the applications array,
 * creating one AssociatedApplication per element and copying six string fields into it.
 */
package com.melvarex.JSONParsers;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.AssociatedApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociatedApplicationsJSONParser 
{
	public static void parseJson(JSONObject pAssociatedAppsObject)
	{
		GenericMagDataHolder sharedGenericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		try 
		{
			// The array is fetched before the list is cleared, so an object without an
			// applications array leaves the previous list intact.
			JSONArray linkedAppsArray = pAssociatedAppsObject.getJSONArray("applications");
			if(!sharedGenericMagDataHolder.associatedApplicationsList.isEmpty())
			{
				sharedGenericMagDataHolder.associatedApplicationsList.clear();
			}
			for(int currentLinkedAppIndex = 0; currentLinkedAppIndex < linkedAppsArray.length(); currentLinkedAppIndex++)
			{
				JSONObject currentLinkedAppObject = linkedAppsArray.getJSONObject(currentLinkedAppIndex);
				AssociatedApplication curLinkedApplication = new AssociatedApplication();
							
				// All six keys are required. A missing one throws, which ends the loop and leaves
				// only the entries added before the failing element.
				curLinkedApplication.label = currentLinkedAppObject.getString("label");
				curLinkedApplication.description = currentLinkedAppObject.getString("description");
				curLinkedApplication.iconURL = currentLinkedAppObject.getString("iconUrl");
				curLinkedApplication.linkInStore = currentLinkedAppObject.getString("applicationLinkInStore");
				curLinkedApplication.urlScheme = currentLinkedAppObject.getString("urlScheme");
				curLinkedApplication.packageName = currentLinkedAppObject.getString("packageName");
				
				sharedGenericMagDataHolder.associatedApplicationsList.add(curLinkedApplication);	
				
			}
		} catch (JSONException e) 
		{
			
			e.printStackTrace();
		}
	}
}
